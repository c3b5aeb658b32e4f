package app.seans.android.plugins

import app.seans.android.BuildConfig
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's handle on the [Session]: the server origin, sign-in with a token pair, and the
 * short-lived access tokens minted from the stored refresh token. The refresh token itself
 * never reaches the page.
 */
@CapacitorPlugin(name = "SeansSecrets")
class SecretsPlugin : Plugin() {
    private val store by lazy { SecretStore.open(context) }

    /**
     * Runs the block and rejects the call with its failure: NEEDS_HTTPS for a plain http origin,
     * EINVAL for other bad arguments, the server's status for an HttpError and EIO for the rest.
     */
    private inline fun session(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } catch (e: NeedsHttps) {
            call.reject(e.message, "NEEDS_HTTPS")
        } catch (e: IllegalArgumentException) {
            call.reject(e.message, "EINVAL")
        } catch (e: HttpError) {
            call.reject(e.message, "HTTP_${e.status}", null, JSObject().put("status", e.status))
        } catch (e: Exception) {
            call.reject(e.message ?: "i/o error", "EIO")
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(JSObject().put("origin", Session.origin(store)).put("signedIn", Session.signedIn(store)))
    }

    @PluginMethod
    fun setOrigin(call: PluginCall) = session(call) {
        Session.setOrigin(store, call.getString("origin") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun moveOrigin(call: PluginCall) = session(call) {
        Session.moveOrigin(store, call.getString("from") ?: "", call.getString("to") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun signIn(call: PluginCall) = session(call) {
        val access = call.getString("accessToken")
        val refresh = call.getString("refreshToken")
        require(!access.isNullOrEmpty() && !refresh.isNullOrEmpty()) { "a token pair is required" }
        Session.signIn(
            store,
            access,
            refresh,
            call.data.optLong("expiresInS", 300),
            imageGrant = call.getString("imageGrant")?.ifEmpty { null },
        )
        call.resolve()
    }

    @PluginMethod
    fun signOut(call: PluginCall) {
        Session.signOut(store)
        call.resolve()
    }

    @PluginMethod
    fun forget(call: PluginCall) {
        Session.forget(store)
        call.resolve()
    }

    /** An access token for the page's own API calls; `force` mints a new one, and `rejected`
     *  names a token the server refused, which is then never answered again. */
    @PluginMethod
    fun access(call: PluginCall) = session(call) {
        val access = Session.credentials(
            store,
            BuildConfig.CLIENT,
            force = call.getBoolean("force", false)!!,
            rejectedToken = call.getString("rejected"),
        )
        call.resolve(JSObject().put("origin", access.origin).put("token", access.token).put("imageGrant", access.imageGrant))
    }
}
