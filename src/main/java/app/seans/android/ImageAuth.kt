package app.seans.android

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import app.seans.android.plugins.SecretStore
import app.seans.android.plugins.Session

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

import java.net.HttpURLConnection
import java.net.URL

/**
 *  Loads the server's `/api/v1/img/` images itself so the session's Bearer token
 *  can be sent, which a plain `<img src=...>` load cannot do. Every other request
 *  goes to the bridge untouched.
 */
class ImageAuth(bridge: Bridge, private val store: SecretStore) : BridgeWebViewClient(bridge) {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Without an origin nothing counts as ours, so every request goes to the bridge.
        val origin = Session.origin(store)
        val url = request.url.toString()
        val ours =
            origin != null &&
                request.method == "GET" &&
                url.startsWith("$origin/api/v1/img/")
        // A request that already carries its own Authorization header is left alone.
        if (!ours || request.requestHeaders.keys.any { it.equals("Authorization", ignoreCase = true) }) {
            return super.shouldInterceptRequest(view, request)
        }
        // Any failure here is answered with a 502 response instead of an exception.
        return runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Redirects are not followed.
            connection.instanceFollowRedirects = false
            // The same client string goes into the token lookup and the X-Seans-Client header
            // below.
            connection.setRequestProperty("Authorization", "Bearer ${Session.access(store, BuildConfig.CLIENT)}")
            connection.setRequestProperty("X-Seans-Client", BuildConfig.CLIENT)

            val status = connection.responseCode
            // A missing content type falls back to image/jpeg, and parameters are cut off, so
            // "image/png; charset=x" becomes "image/png".
            val mime = (connection.contentType ?: "image/jpeg").substringBefore(';').trim()
            // A non-2xx status passes through with the server's own error body and status, not the
            // 502 used for exceptions.
            val body = if (status in 200..299) connection.inputStream else connection.errorStream
            // Only these caching headers are forwarded to the WebView, and a header absent from
            // the response is omitted.
            val headers =
                listOf("Cache-Control", "ETag", "Last-Modified", "Expires").mapNotNull { name ->
                    connection.getHeaderField(name)?.let { name to it }
                }.toMap()
            WebResourceResponse(mime, null, status, connection.responseMessage ?: "OK", headers, body)
        }.getOrElse {
            WebResourceResponse("text/plain", null, 502, "Bad Gateway", emptyMap(), null)
        }
    }
}
