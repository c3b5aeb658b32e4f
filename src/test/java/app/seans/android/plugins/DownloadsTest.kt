/*
 * Tests the background download path. The SeansDownloads plugin saves a NativeJob and enqueues
 * unique work named by the job's key, with a network constraint. DownloadWorker then writes the
 * file, sends progress and finished events through DownloadJobs.sink to the page and records an
 * outcome that outlives the job. WorkManager runs on a synchronous executor, and run() skips the
 * plugin: it saves a job with an offset, puts chosen bytes on disk and calls doWork directly. The
 * outcomes covered are ready, paused with a reason, integrity and gone with a status, plus the
 * check that tells a full drive apart.
 */
package app.seans.android.plugins

import android.app.NotificationManager
import android.os.Environment
import android.system.ErrnoException
import android.system.OsConstants
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.seans.android.Page
import app.seans.android.ShadowServiceWorkerController
import app.seans.android.code
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.shared
    /**
     * Tests that replace this server file restore it from here in restore().
     */
    private val bytes = server.files.getValue("yeti.flac")
    private val sha = StandIn.sha256(bytes)
    /**
     * A getter, so each use resolves the internal location again rather than keeping one File.
     */
    private val file get() = Locations.file(Locations.find(app, "internal")!!, "yeti.flac")

    @Before
    fun start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // SynchronousExecutor runs the enqueued work on the calling thread once its constraints
        // are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun restore() {
        server.files["yeti.flac"] = bytes
    }

    private fun job(key: String = "yeti", url: String = "${server.origin}/files/yeti.flac", location: String = "internal", sha256: String? = sha) =
        JSONObject().put("key", key).put("url", url).put("location", location).put("name", "yeti.flac")
            .put("size", bytes.size).put("sha256", sha256).put("title", "Yeti")

    /** Runs the worker for a job stored as the plugin stores it, after [offset] bytes are on disk. */
    private fun run(job: JSONObject, onDisk: ByteArray = ByteArray(0), offset: Long = onDisk.size.toLong()): JSONObject {
        // The offset is passed separately from the bytes on disk, so a job can claim more bytes
        // than the file holds.
        DownloadJobs.save(app, NativeJob.fromJson(job.put("offset", offset)))
        file.writeBytes(onDisk)
        runBlocking { TestListenableWorkerBuilder<DownloadWorker>(app).setInputData(workDataOf("key" to job.getString("key"))).build().doWork() }
        // The outcome is read back from DownloadJobs; !! assumes the worker recorded one.
        return DownloadJobs.outcome(app, job.getString("key"))!!
    }

    @Test
    fun aJobDownloadsInTheBackgroundAndReportsToThePage() {
        val page = Page()
        val progress = page.listen("SeansDownloads", "progress")
        val finished = page.listen("SeansDownloads", "finished")
        // The job without a url is refused with EINVAL and enqueues nothing, as single() on the
        // next line relies on.
        assertEquals("EINVAL", page.call("SeansDownloads", "start", job().apply { remove("url") }).code())
        page.call("SeansDownloads", "start", job())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("yeti").get().single()
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // The work stays queued until its constraints are marked met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val outcome = page.await { finished().firstOrNull() }
        assertEquals("ready", outcome.getString("outcome"))
        assertEquals(sha, outcome.getString("sha256"))
        // The last progress event reports the full file size.
        assertEquals(bytes.size.toLong(), progress().last().getLong("bytes"))
        assertArrayEquals(bytes, file.readBytes())
        // A finished job leaves the job list, while its outcome stays readable until it is
        // forgotten.
        assertEquals(0, page.call("SeansDownloads", "jobs").getJSONObject("data").getJSONArray("jobs").length())
        assertEquals("ready", page.call("SeansDownloads", "outcome", JSONObject().put("key", "yeti")).getJSONObject("data").getJSONObject("outcome").getString("outcome"))
        assertEquals("Downloads", app.getSystemService(NotificationManager::class.java).getNotificationChannel("downloads").name)

        page.call("SeansDownloads", "forget", JSONObject().put("key", "yeti"))
        assertNull(DownloadJobs.outcome(app, "yeti"))
        page.call("SeansDownloads", "start", job("wifi").put("wifiOnly", true))
        // Setting wifiOnly changes the required network from CONNECTED to UNMETERED.
        assertEquals(NetworkType.UNMETERED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wifi").get().single().constraints.requiredNetworkType)
    }

    @Test
    fun aPauseWhileRunningKeepsTheReasonAndTheBytes() {
        val page = Page()
        val finished = page.listen("SeansDownloads", "finished")
        val reported = CountDownLatch(1)
        val paused = CountDownLatch(1)
        page.call("SeansDownloads", "start", job())
        val forward = DownloadJobs.sink
        // The wrapped sink blocks the worker at its first progress event until the pause has been
        // sent, so the pause lands mid-download, and only then passes the event on.
        DownloadJobs.sink = { event, data ->
            if (event == "progress") { reported.countDown(); paused.await() }
            forward?.invoke(event, data)
        }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("yeti").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        reported.await()
        page.call("SeansDownloads", "pause", JSONObject().put("key", "yeti").put("reason", "metered"))
        paused.countDown()
        val outcome = page.await { finished().firstOrNull() }
        // The paused outcome keeps the reason given to pause and the byte count it reached.
        assertEquals(listOf("paused", "metered", bytes.size.toLong()), listOf(outcome.getString("outcome"), outcome.getString("reason"), outcome.getLong("bytes")))
    }

    @Test
    fun aPartialFileResumesFromTheBytesOnDisk() {
        // The job claims 5000 bytes but only 1000 are on disk, and the Range header starts at
        // 1000, so the file's length wins.
        val outcome = run(job(), bytes.copyOf(1000), offset = 5000)
        assertEquals("bytes=1000-", server.requests.last().third["range"])
        assertEquals("ready", outcome.getString("outcome"))
        assertArrayEquals(bytes, file.readBytes())
        // Complete already: the server's 416 is answered by checking the file as it stands.
        assertEquals("ready", run(job(), bytes).getString("outcome"))
        // With the whole file on disk, the range starts at the file's size.
        assertEquals("bytes=${bytes.size}-", server.requests.last().third["range"])
    }

    @Test
    fun aChangedFileRestartsFromZeroAndFailsItsHash() {
        // The server's file is now 10 bytes longer, with different content.
        val changed = StandIn.pattern(bytes.size + 10, 99)
        server.files["yeti.flac"] = changed
        val outcome = run(job(), bytes.copyOf(1000))
        assertEquals("integrity", outcome.getString("outcome"))
        assertEquals(StandIn.sha256(changed), outcome.getString("sha256"))
        // The hash of the new content does not match the job's, so the outcome is integrity with
        // the hash that was reached, and the file is left empty.
        assertEquals(0, file.length())
    }

    @Test
    fun missingFilesAndLocationsEndTheJob() {
        val gone = run(job(url = "${server.origin}/files/nothing.flac"))
        // A 404 ends the job as gone and keeps the status.
        assertEquals(listOf("gone", 404), listOf(gone.getString("outcome"), gone.getInt("status")))
        val nowhere = run(job(location = "sd:unplugged"))
        // A location that cannot be found pauses the job with reason "user".
        assertEquals(listOf("paused", "user"), listOf(nowhere.getString("outcome"), nowhere.getString("reason")))
    }

    @Test
    fun aFullDriveIsToldApartFromOtherFailures() {
        // An ENOSPC ErrnoException as the cause marks a full drive, while a socket failure does
        // not.
        assertTrue(isNoSpace(java.io.IOException("write failed", ErrnoException("write", OsConstants.ENOSPC))))
        assertFalse(isNoSpace(java.io.IOException("connection reset", java.net.SocketException("reset"))))
    }

    @Test
    fun jobsAndOutcomesAreKeptApart() {
        val job = NativeJob.fromJson(job(sha256 = null).put("offset", 0).apply { remove("size") })
        // A job without sha256 or size still comes back equal after toJson and fromJson.
        assertEquals(job, NativeJob.fromJson(JSONObject(job.toJson().toString())))
        DownloadJobs.save(app, job)
        DownloadJobs.finish(app, "yeti", JSONObject().put("key", "yeti").put("outcome", "ready"))
        assertEquals(emptyList<NativeJob>(), DownloadJobs.jobs(app))
        DownloadJobs.save(app, job)
        assertEquals(listOf(job), DownloadJobs.jobs(app))
        // Saving the job again under the same key brings it back to the job list and clears the
        // outcome that finish recorded.
        assertNull(DownloadJobs.outcome(app, "yeti"))
    }
}
