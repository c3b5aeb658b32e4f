/*
 * Runs one stored download job per WorkManager run. doWork looks up the job by its key and
 * resolves the target folder. It then hands fetch a progress callback that feeds both the event
 * sink and the foreground notification. fetch streams the response into the file at the resume
 * offset and passes the complete file to finished, which hashes it and builds the outcome JSON.
 * Once the job is found, every exit, including pauses on cancellation or error, goes through done
 * to DownloadJobs.finish, and the key stays in DownloadJobs.active only while the work runs.
 */
package app.seans.android.plugins

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.seans.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * Resumable HTTP download as a foreground CoroutineWorker: continues a partial file with
 * HTTP Range and If-Range and verifies the result against its SHA-256.
 */
class DownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing key or an unknown job ends the work as success, so WorkManager does not run it
        // again.
        val key = inputData.getString(KEY) ?: return Result.success()
        val job = DownloadJobs.job(applicationContext, key) ?: return Result.success()
        DownloadJobs.active.add(key)
        // Seeded with the stored offset, so a pause before any progress still reports the bytes
        // known from earlier; the progress callback raises it as data lands.
        var lastBytes = job.offset
        return try {
            // A failure to go foreground is swallowed, and the download proceeds anyway.
            runCatching { setForeground(foreground(job.title, 0)) }
            val root = Locations.find(applicationContext, job.location)
            if (root == null) {
                // An unresolvable storage location is reported as a user pause; the finally block
                // still clears the active key.
                return done(paused(job, "user", lastBytes))
            }
            val dest = Locations.file(root, job.name)
            val outcome = withContext(Dispatchers.IO) {
                // The callback runs on the IO dispatcher inside fetch, and lastBytes is shared
                // with the catch blocks below.
                fetch(job, dest) { bytes, size ->
                    lastBytes = bytes
                    DownloadJobs.sink?.invoke(
                        "progress",
                        JSONObject().put(KEY, key).put("bytes", bytes).put("size", size),
                    )
                    runCatching {
                        setForegroundAsync(
                            foreground(
                                job.title,
                                if (size > 0) (bytes * 100 / size).toInt() else 0,
                            ),
                        )
                    }
                }
            }
            done(outcome)
        } catch (cancel: CancellationException) {
            // Report the pause with the reason recorded at cancellation, then rethrow.
            done(paused(job, DownloadJobs.cancelled.remove(key) ?: "user", lastBytes))
            throw cancel
        } catch (error: Exception) {
            // Every other exception becomes a pause, and isNoSpace chooses between the no_space
            // and network reasons.
            done(paused(job, if (isNoSpace(error)) "no_space" else "network", lastBytes))
        } finally {
            DownloadJobs.active.remove(key)
        }
    }

    /**
     * Always returns success, because outcomes travel through DownloadJobs.finish rather than
     * through the WorkManager result.
     */
    private fun done(outcome: JSONObject): Result {
        DownloadJobs.finish(applicationContext, outcome.getString(KEY), outcome)
        return Result.success()
    }

    /**
     * Writes the transfer into [file], resuming from the bytes already present. A refused range
     * is retried once from the start.
     */
    private suspend fun fetch(
        job: NativeJob,
        file: File,
        onProgress: (bytes: Long, size: Long) -> Unit,
    ): JSONObject {
        // Never resume past the bytes actually on disk.
        var offset = minOf(job.offset, if (file.isFile) file.length() else 0)
        // Allows one restart from zero after a refused range.
        var retried = false
        while (true) {
            // A new connection is opened on each loop pass, and the finally block disconnects each
            // one.
            val connection = (URL(job.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 60_000
                if (offset > 0) {
                    setRequestProperty("Range", "bytes=$offset-")
                    // A changed artifact under an old range is a 200, never a splice.
                    job.sha256?.let { setRequestProperty("If-Range", "\"$it\"") }
                }
            }
            try {
                val code = connection.responseCode
                // These statuses end the job as gone without touching the file.
                if (code == 404 || code == 410 || code == 403 || code == 401) {
                    return JSONObject().put(KEY, job.key).put("outcome", "gone").put("status", code)
                }
                // A 416 counts as a refused range only when a Range header was sent.
                if (code == 416 && offset > 0) {
                    // The file is already complete, or the range no longer fits: retry once
                    // from the start.
                    if (job.size != null && file.length() == job.size) {
                        return finished(job, file)
                    }
                    if (retried) throw IOException("range refused")
                    retried = true
                    offset = 0
                    continue
                }
                if (code != 200 && code != 206) throw IOException("HTTP $code")
                // A 200 means the server sent the whole body, for example after an If-Range
                // mismatch, so writing restarts at byte zero.
                val full = code == 200
                if (full) offset = 0
                // A 206 carries the full length in Content-Range, a 200 in Content-Length;
                // the store's size is the fallback.
                val total = if (full) {
                    // contentLengthLong is -1 when the length is unknown, so takeIf turns that
                    // into null for the fallback.
                    connection.contentLengthLong.takeIf { it >= 0 }
                } else {
                    // For example, "bytes 1000-4999/5000" yields 5000, while "*" after the slash
                    // fails to parse and falls back to job.size, then to -1.
                    connection.getHeaderField("Content-Range")
                        ?.substringAfter('/')?.toLongOrNull()
                } ?: job.size ?: -1L
                val bytes = RandomAccessFile(file, "rw")
                bytes.use {
                    // Truncating to offset drops any bytes past the resume point, so a 206 body
                    // lands directly after the kept prefix.
                    if (full) bytes.setLength(0) else bytes.setLength(offset)
                    bytes.seek(offset)
                    val buffer = ByteArray(BUFFER)
                    var lastReport = 0L
                    connection.inputStream.use { stream ->
                        while (true) {
                            // Cancellation is checked between buffer writes; the thrown
                            // CancellationException reaches doWork, which records the pause.
                            currentCoroutineContext().ensureActive()
                            // Fill the whole buffer before writing it.
                            var filled = 0
                            while (filled < BUFFER) {
                                val read = stream.read(buffer, filled, BUFFER - filled)
                                if (read < 0) break
                                filled += read
                            }
                            if (filled == 0) break
                            bytes.write(buffer, 0, filled)
                            offset += filled
                            // Report progress at most every 500 ms.
                            val now = System.currentTimeMillis()
                            // lastReport starts at 0, so the first chunk always reports.
                            if (now - lastReport > 500) {
                                onProgress(offset, total)
                                lastReport = now
                            }
                            // A partly filled buffer only happens at end of stream, so the loop
                            // stops without another read.
                            if (filled < BUFFER) break
                        }
                    }
                    // This final report sends the exact end offset, whatever the throttle allowed
                    // before.
                    onProgress(offset, total)
                }
                // The length is checked only when the total is known; with -1, any length goes on
                // to hashing.
                if (total > 0 && file.length() != total) {
                    // The file must reach the announced length.
                    throw IOException("short read")
                }
                return finished(job, file)
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun finished(job: NativeJob, file: File): JSONObject {
        // The whole file is hashed, including a resumed prefix, so a mismatched splice shows up
        // here.
        val digest = sha256(file)
        val expected = job.sha256?.lowercase()
        // The stored hash is lowercased before comparing, and without a stored hash the file is
        // accepted as ready.
        if (expected != null && expected != digest) {
            // A failed verification resets the file.
            RandomAccessFile(file, "rw").use { it.setLength(0) }
            return JSONObject()
                .put(KEY, job.key)
                .put("outcome", "integrity")
                .put("sha256", digest)
        }
        return JSONObject()
            .put(KEY, job.key)
            .put("outcome", "ready")
            .put("size", file.length())
            .put("sha256", digest)
    }

    private fun foreground(title: String, percent: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // The channel is created only when it does not exist yet, so repeated progress updates
        // reuse it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    applicationContext.getString(R.string.downloads_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifEmpty { applicationContext.getString(R.string.downloads_title) })
            .setProgress(100, percent, percent == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // The fixed notification id makes each update replace the same notification.
        return ForegroundInfo(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    companion object {
        const val TAG: String = "seans-download"

        const val KEY = "key"
        private const val CHANNEL = "downloads"
        private const val NOTIFICATION = 7001

        /** 8 MiB read buffer. */
        private const val BUFFER = 8 * 1024 * 1024

        /**
         * The size is added only when the job knows it.
         */
        fun paused(job: NativeJob, reason: String, bytes: Long): JSONObject {
            return JSONObject()
                .put(KEY, job.key)
                .put("outcome", "paused")
                .put("reason", reason)
                .put("bytes", bytes).also { json -> job.size?.let { json.put("size", it) } }
        }
    }
}
