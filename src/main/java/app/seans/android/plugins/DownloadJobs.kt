package app.seans.android.plugins

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Persistent store for native download jobs and their outcomes, plus a live
 * event sink.
 *
 * A pending job is stored under `job:<key>`. Its terminal outcome is stored
 * under `done:<key>`, which also clears `job:<key>`. [finish] additionally
 * pushes an event through [sink] when one is registered; otherwise the event
 * is dropped and only the stored outcome remains.
 */
object DownloadJobs {

    /** (eventName, data) listener for live events; null when nobody listens. */
    @Volatile
    var sink: ((String, JSONObject) -> Unit)? = null

    /** Job keys marked as cancelled. */
    val cancelled: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /** Keys of jobs currently running. Held in memory only, so empty on a cold start. */
    val active: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * All keys share this one private file, told apart only by the job: and done: prefixes.
     */
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("seans.downloads", Context.MODE_PRIVATE)

    /** Persist a job and clear any previous outcome stored for its key. */
    fun save(c: Context, job: NativeJob) {
        // Dropping the old outcome keeps a re-saved key from reporting a stale result.
        prefs(c).edit()
            .putString("job:${job.key}", job.toJson().toString())
            .remove("done:${job.key}")
            .apply()
    }

    /**
     * Unlike jobs(), a malformed stored entry throws JSONException here instead of being skipped.
     */
    fun job(c: Context, key: String): NativeJob? =
        prefs(c).getString("job:$key", null)?.let { NativeJob.fromJson(JSONObject(it)) }

    /** Every stored unfinished job; entries that fail to parse are skipped. */
    fun jobs(c: Context): List<NativeJob> =
        prefs(c).all
            .filterKeys { it.startsWith("job:") }
            .values
            .mapNotNull { it as? String }
            .mapNotNull { runCatching { NativeJob.fromJson(JSONObject(it)) }.getOrNull() }

    /** Terminal outcome replaces the in-flight entry; notify the sink if one is set. */
    fun finish(c: Context, key: String, outcome: JSONObject) {
        // One editor, so the job removal and the stored outcome become visible together.
        prefs(c).edit()
            .remove("job:$key")
            .putString("done:$key", outcome.toString())
            .apply()
        // Fires after apply() has updated the in-memory preferences, so a sink that calls
        // outcome() already sees this result.
        sink?.invoke("finished", outcome)
    }

    fun outcome(c: Context, key: String): JSONObject? =
        prefs(c).getString("done:$key", null)?.let { JSONObject(it) }

    /** Removes both the stored job and its outcome. */
    fun forget(c: Context, key: String) {
        // Clears both in one edit and sends no sink event.
        prefs(c).edit().remove("job:$key").remove("done:$key").apply()
    }
}
