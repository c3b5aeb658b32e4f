package app.seans.android

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import com.getcapacitor.MessageHandler
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.StandIn

/** The token pair the stand-in's login gives, as the page asks for it. */
fun login(server: StandIn): JSONObject {
    val connection = URL("${server.origin}/api/v1/auth/login").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(JSONObject().put("username", "ana").put("password", "correct horse").toString().toByteArray()) }
    return JSONObject(connection.inputStream.use { String(it.readBytes()) })
}

/** A call's answer data, asserting that the call succeeded (an empty object when it has none). */
fun JSONObject.data(): JSONObject = also { assertTrue(toString(), getBoolean("success")) }.optJSONObject("data") ?: JSONObject()

/** A rejected call's error code. */
fun JSONObject.code(): String = getJSONObject("error").getString("code")

/** Robolectric has no WebView provider: the bridge's service-worker hook gets a do-nothing one. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/**
 * MainActivity started as its launcher starts it, and its plugins called as the page calls them:
 * JSON through the bridge's message handler, answers read back from the WebView.
 * Tests using it run with `@Config(shadows = [ShadowServiceWorkerController::class])`.
 */
class Page(intent: Intent? = null) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val handler: MessageHandler
    private var next = 0
    private val seen = mutableListOf<String>()

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0" })
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    }

    /** Sends one call and waits for its answer: `{"success": ..., "data"|"error": ...}`. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        return answer(send(plugin, method, options))
    }

    /** Waits for the first answer to the call sent as [id]. */
    fun answer(id: String): JSONObject = await { answers(id).firstOrNull() }

    /** Sends a call whose answers come later (a listener), answering its callback id. */
    fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "test${next++}"
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString(),
        )
        return id
    }

    /** Registers a listener and answers the function that lists the events it received. */
    fun listen(plugin: String, event: String): () -> List<JSONObject> {
        val id = send(plugin, "addListener", JSONObject().put("eventName", event))
        return { idle(); answers(id).map { it.getJSONObject("data") } }
    }

    fun <T> await(seconds: Int = 20, ready: () -> T?): T {
        val until = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            ready()?.let { return it }
            check(System.currentTimeMillis() < until) { "no answer in time" }
            Thread.sleep(10)
        }
    }

    /** Runs the main thread's due tasks one at a time, keeping every script they hand the WebView. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            shadowOf(activity.bridge.webView).lastEvaluatedJavascript?.let { if (seen.lastOrNull() !== it) seen += it }
        }
    }

    /** A request as the WebView hands it to its client. */
    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    /** What the app's WebView client answers for [request]. */
    fun load(request: WebResourceRequest): WebResourceResponse? =
        shadowOf(activity.bridge.webView).webViewClient.shouldInterceptRequest(activity.bridge.webView, request)

    /** Signs in as the page does: the stand-in's login gives the token pair, SeansSecrets keeps it. */
    fun signIn(server: StandIn): JSONObject {
        check(call("SeansSecrets", "setOrigin", JSONObject().put("origin", server.origin)).getBoolean("success"))
        val pair = login(server)
        val options = JSONObject().put("accessToken", pair.getString("access_token"))
            .put("refreshToken", pair.getString("refresh_token")).put("expiresInS", pair.getLong("expires_in_s"))
        check(call("SeansSecrets", "signIn", options).getBoolean("success"))
        return pair
    }

    companion object {
        /** Gives the device a default network with internet over [transport]; null takes it away. */
        fun network(transport: Int?) {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = transport?.let { t -> ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(t)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        }
    }

    private fun answers(id: String): List<JSONObject> = seen
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.optString("callbackId") == id }
}
