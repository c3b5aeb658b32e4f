package app.seans.android.plugins

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The session, held in the secret store.
 *
 * The phone signs in once and keeps a refresh token; every short-lived
 * access token is minted on demand from the server
 * (`POST /api/v1/auth/refresh`).
 */
object Session {

    /** The stored https origin we are signed into, without a trailing slash. */
    fun origin(store: SecretStore): String? =
        store.get("server")?.trimEnd('/')?.takeIf { it.startsWith("https://") }

    /**
     * The current access credential and the refresh token it was minted
     * with; dropped together whenever the session changes.
     */
    private var access: SessionAccess? = null
    private var accessFor: String? = null

    /** Time (ms) at which the current access token expires. */
    private var expiresAt: Long = 0

    /** Whether an origin is set and a refresh token is stored. */
    fun signedIn(store: SecretStore): Boolean =
        origin(store) != null && !(store.get("refresh") ?: store.get("refresh:current")).isNullOrEmpty()

    /** Sets the server origin; switching to a different one signs out first. */
    @Synchronized
    fun setOrigin(store: SecretStore, origin: String) {
        val normalized = origin.trim().trimEnd('/')
        if (normalized.startsWith("http://", ignoreCase = true)) throw NeedsHttps(normalized)
        require(normalized.startsWith("https://") && normalized.length > 8) { "not an https origin" }
        if (this.origin(store) != normalized) signOut(store)
        store.set("server", normalized)
    }

    /**
     * Moves the session from [from] to [to], keeping the refresh token but
     * dropping the cached access credential.
     */
    @Synchronized
    fun moveOrigin(store: SecretStore, from: String, to: String) {
        val next = to.trim().trimEnd('/')
        if (next.startsWith("http://", ignoreCase = true)) throw NeedsHttps(next)
        require(next.startsWith("https://") && next.length > 8) { "not an https origin" }
        require(origin(store) == from.trim().trimEnd('/')) { "the server changed" }
        store.set("server", next)
        access = null
        accessFor = null
        expiresAt = 0
    }

    /** Sign in from a freshly-minted token pair. */
    @Synchronized
    fun signIn(
        store: SecretStore,
        accessToken: String,
        refreshToken: String,
        expiresInS: Long,
        now: Long = System.currentTimeMillis(),
        imageGrant: String? = null,
    ) {
        val host = origin(store) ?: throw HttpError(401, "no server")
        store.migrateRefresh()
        store.set("refresh", refreshToken)
        access = SessionAccess(host, accessToken, imageGrant)
        accessFor = refreshToken
        expiresAt = now + expiresInS * 1000
    }

    @Synchronized
    fun signOut(store: SecretStore) {
        // Forget the active refresh token and the legacy key it may still live under.
        store.delete("refresh", "refresh:current")
        access = null
        accessFor = null
        expiresAt = 0
    }

    /** Signs out and forgets the server as well. */
    @Synchronized
    fun forget(store: SecretStore) {
        signOut(store)
        store.delete("server")
    }

    /**
     * The live access token, refreshing first if there isn't one.
     * Never expose this toward untrusted page script.
     */
    fun access(store: SecretStore, client: String, force: Boolean = false, now: Long = System.currentTimeMillis()): String =
        credentials(store, client, force, now).token

    /**
     * Returns the cached credential, or refreshes it when it is missing,
     * stale, forced, or the one the caller saw rejected. Synchronized so that
     * two refreshes never spend the same refresh token.
     */
    @Synchronized
    fun credentials(store: SecretStore, client: String, force: Boolean = false, now: Long = System.currentTimeMillis(), rejectedToken: String? = null, expectedOrigin: String? = null): SessionAccess {
        val server = origin(store) ?: throw HttpError(401, "no server")
        // A caller bound to another origin fails without touching the network.
        if (expectedOrigin != null && expectedOrigin != server) throw HttpError(401, "server changed")
        store.migrateRefresh()
        val refresh = store.get("refresh") ?: throw HttpError(401, "signed out")
        access?.takeIf {
            // Reuse only a token minted for this origin and this refresh token.
            val reuse = !(force && rejectedToken == null) && it.token != rejectedToken
            reuse && it.origin == server && accessFor == refresh && now < expiresAt - 30_000
        }?.let { return it }

        val body = try {
            exchange(server, refresh, client)
        } catch (e: HttpError) {
            // The server refused the refresh token: drop the session.
            if (e.status == 401 || e.status == 403) signOut(store)
            throw e
        }
        // The reply carries the successor refresh token; persist it before answering.
        val nextRefresh = body.getString("refresh_token")
        val next = body.getString("access_token")
        val nextGrant = body.optString("image_grant").ifEmpty { null }
        store.set("refresh", nextRefresh)
        access = SessionAccess(server, next, nextGrant)
        accessFor = nextRefresh
        // The server's stated lifetime, or five minutes when it gives none.
        val lifetimeMs = body.optLong("expires_in_s", 300L) * 1000
        expiresAt = now + lifetimeMs
        return access!!
    }

    /**
     * The refresh exchange, overridable: returns the parsed 2xx body, or
     * throws a status-carrying `HttpError`.
     */
    var exchange: (origin: String, refresh: String, client: String) -> JSONObject = ::refreshOver

    internal fun refreshOver(origin: String, refresh: String, client: String): JSONObject {
        val conn = open(URL("$origin/api/v1/auth/refresh")).apply {
            instanceFollowRedirects = false // a 3xx must not carry the secret to another host
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Seans-Client", client)
        }
        try {
            conn.outputStream.use {
                it.write(JSONObject().put("refresh_token", refresh).toString().toByteArray(Charsets.UTF_8))
            }

            val code = conn.responseCode

            // A 401/403 whose body is not recognisably the server's is treated as a
            // transport failure, so it does not sign out.
            if ((code == 401 || code == 403) && !conn.isServerError) throw IOException("refresh: HTTP $code, not the server's")

            if (code !in 200..299) throw HttpError(code, "refresh: HTTP $code")

            return conn.inputStream.use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
        } finally {
            conn.disconnect()
        }

    }

    /** Overridable connection factory. */
    internal var open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }

    /** Whether the error body carries the server's string `code`, `message_key` and `request_id`. */
    private val HttpURLConnection.isServerError: Boolean get() = runCatching {
        val body = errorStream.use { String(it.readBytes(), Charsets.UTF_8) }
        val json = JSONObject(body)
        listOf("code", "message_key", "request_id").all { key -> json.opt(key) is String }
    }.getOrDefault(false)

}
