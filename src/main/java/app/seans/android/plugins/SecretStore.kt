package app.seans.android.plugins

import android.content.Context
import android.content.SharedPreferences

/**
 * The session's secrets (the server origin and the refresh token), kept in app-private storage.
 * Every instance opened on the same context shares one preferences file, so a change made
 * through any of them reaches every watcher.
 */
class SecretStore private constructor(private val prefs: SharedPreferences) {

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    fun delete(vararg keys: String) {
        val edit = prefs.edit()
        keys.forEach { edit.remove(it) }
        edit.commit()
    }

    /** Moves a refresh token stored under the legacy `refresh:current` key to `refresh`. */
    fun migrateRefresh() {
        val legacy = get(LEGACY) ?: return
        val edit = prefs.edit().remove(LEGACY)
        // A token already under the current key is the newer one and stays.
        if (get(REFRESH) == null) edit.putString(REFRESH, legacy)
        edit.commit()
    }

    /**
     * Calls [listener] (on the main thread) whenever the server or the refresh token changes.
     * The returned function stops it.
     */
    fun watchSession(listener: () -> Unit): () -> Unit {
        val watcher = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key in SESSION_KEYS) listener()
        }
        prefs.registerOnSharedPreferenceChangeListener(watcher)
        // The preferences hold their listeners weakly: the returned function keeps this one alive.
        return { prefs.unregisterOnSharedPreferenceChangeListener(watcher) }
    }

    companion object {
        private const val REFRESH = "refresh"
        private const val LEGACY = "refresh:current"
        private val SESSION_KEYS = setOf("server", REFRESH, LEGACY)

        fun open(context: Context): SecretStore =
            SecretStore(context.applicationContext.getSharedPreferences("seans.secrets", Context.MODE_PRIVATE))
    }
}
