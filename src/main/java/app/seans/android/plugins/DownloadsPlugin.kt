package app.seans.android.plugins

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject

/**
 * Native offline downloads: each job runs as unique WorkManager work ([DownloadWorker]) that
 * outlives the page; its `progress` and `finished` events reach the page while it is loaded,
 * and its outcome is kept for [outcome] across restarts.
 */
@CapacitorPlugin(name = "SeansDownloads")
class DownloadsPlugin : Plugin() {
    private val work: WorkManager get() = WorkManager.getInstance(context)

    override fun load() {
        DownloadJobs.sink = { event, data -> notifyListeners(event, JSObject.fromJSONObject(data)) }
    }

    override fun handleOnDestroy() {
        DownloadJobs.sink = null
    }

    /** Stores the job the page describes and enqueues it; a job already queued or running under
     *  the same key goes on as it is. */
    @PluginMethod
    fun start(call: PluginCall) {
        val job = try {
            NativeJob.fromJson(JSONObject(call.data.toString()).put("requestedAt", System.currentTimeMillis()))
        } catch (e: JSONException) {
            call.reject(e.message, "EINVAL")
            return
        }
        DownloadJobs.save(context, job)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (job.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(DownloadWorker.KEY to job.key))
            .addTag(DownloadWorker.TAG)
            .setConstraints(constraints)
            .build()
        work.enqueueUniqueWork(job.key, ExistingWorkPolicy.KEEP, request)
        call.resolve()
    }

    /** Stops a job; the worker records it as paused with the given reason. */
    @PluginMethod
    fun pause(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("no key", "EINVAL")
        DownloadJobs.cancelled[key] = call.getString("reason") ?: "user"
        work.cancelUniqueWork(key)
        call.resolve()
    }

    /** The stored unfinished jobs, each with whether it is running now. */
    @PluginMethod
    fun jobs(call: PluginCall) {
        val out = JSArray()
        DownloadJobs.jobs(context).forEach { out.put(it.toJson().put("active", it.key in DownloadJobs.active)) }
        call.resolve(JSObject().put("jobs", out))
    }

    /** The job's final outcome, or an empty answer while it has none. */
    @PluginMethod
    fun outcome(call: PluginCall) {
        val outcome = DownloadJobs.outcome(context, call.getString("key") ?: "")
        call.resolve(if (outcome == null) JSObject() else JSObject().put("outcome", outcome))
    }

    @PluginMethod
    fun forget(call: PluginCall) {
        DownloadJobs.forget(context, call.getString("key") ?: return call.reject("no key", "EINVAL"))
        call.resolve()
    }
}
