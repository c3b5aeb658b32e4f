/*
 * Fetches the files stored as OCI artifacts under one tag of one registry repository. `read` takes
 * the tag's manifest, fetches each layer blob it lists, checks the blob's SHA-256 against the
 * layer digest and unpacks its tar into one map from base name to bytes. Every request goes
 * through the injected `get` function, and `fetch` calls it a second time with a bearer token from
 * `anonymousToken` when the first answer is 401. Answers of 401, 403 or 404 surface as null from
 * `read`, while other failures throw.
 */
package app.seans.android.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/// Reads metadata an OCI distribution registry holds as OCI artifacts: the manifest, then
/// every layer, each checked against its digest and untarred.
///
/// Everything network-facing goes through [get]; the default opens an HttpURLConnection
/// and follows redirects.
class Feed(
    repository: String,
    private val get: (url: String, headers: Map<String, String>, cap: Int) -> HttpAnswer = Companion::httpGet,
) {
    /// Parsed `host/repository`.
    private val host: String
    private val repo: String

    /**
     * The split with limit 2 keeps any further slashes in the repository and leaves a port on the
     * host, so "localhost:5000/team/app" gives host "localhost:5000" and repo "team/app". Inputs
     * with a scheme, an '@' digest or a ':' tag in the repository are rejected.
     */
    init {
        val trimmed = repository.trim()
        val parts = trimmed.split('/', limit = 2)
        require(
            !trimmed.contains("://") && !trimmed.contains('@') &&
                parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty() && !parts[1].contains(':')
        ) { "feed is not host/repository: $trimmed" }
        host = parts[0]
        repo = parts[1]
    }

    /**
     * The port is dropped before the loopback check, so "localhost:5000" uses http and every other
     * host uses https.
     */
    private val scheme: String = if (host.substringBefore(':') in LOOPBACK) "http" else "https"

    /// File name -> content for the tag, or null when the registry answers 401, 403 or 404
    /// for the manifest or a layer. Digest mismatches throw.
    fun read(tag: String): Map<String, ByteArray>? {
        // A null here means the manifest was refused or missing, and that null is returned
        // unchanged to the caller.
        val body = fetch("manifests/$tag", ACCEPT, MANIFEST_LIMIT) ?: return null
        val layers = JSONObject(String(body, Charsets.UTF_8)).optJSONArray("layers")
        if (layers == null || layers.length() == 0) {
            throw IOException("$host/$repo:$tag has no layer")
        }
        // Layers are read in manifest order, so a later layer holding the same base name replaces
        // an earlier one.
        val files = HashMap<String, ByteArray>()
        for (i in 0 until layers.length()) {
            val layer = layers.getJSONObject(i)
            val digest = layer.getString("digest")
            if (!digest.startsWith("sha256:")) {
                throw IOException("layer digest $digest is not sha256")
            }
            // A single refused blob makes the whole read null and discards the files from earlier
            // layers.
            val blob = fetch("blobs/$digest", "*/*", LAYER_LIMIT) ?: return null
            val got = "sha256:" + MessageDigest.getInstance("SHA-256").digest(blob).joinToString("") { "%02x".format(it) }
            // Bytes fetched under a digest must hash to that digest before any path is read
            // out of them.
            if (got != digest) throw ManifestRefused("layer $digest: digest $got")
            val media = layer.optString("mediaType")
            val stream = blob.inputStream()
            // A media type ending in "gzip", such as one ending "tar+gzip", is gunzipped first;
            // any other media type is read as a plain tar.
            untar(if (media.endsWith("gzip")) GZIPInputStream(stream) else stream, files)
        }
        return files
    }

    /// One GET against the repository path, performing the bearer anonymous-pull handshake a
    /// 401 asks for.
    private fun fetch(path: String, accept: String, cap: Int): ByteArray? {
        val url = "$scheme://$host/v2/$repo/$path"
        var answer = get(url, mapOf("Accept" to accept), cap)
        if (answer.status == 401) {
            // When the challenge header is missing, the empty string fails the Bearer test in
            // `anonymousToken`, so `fetch` returns null.
            val token = anonymousToken(answer.headers["www-authenticate"].orEmpty()) ?: return null
            // Only one retry is made, and a second 401 maps to null below.
            answer = get(url, mapOf("Accept" to accept, "Authorization" to "Bearer $token"), cap)
        }
        return when {
            answer.status in 200..299 -> answer.body
            answer.status == 401 || answer.status == 403 || answer.status == 404 -> null
            else -> throw IOException("$url: HTTP ${answer.status}")
        }
    }

    private fun anonymousToken(challenge: String): String? {
        if (!challenge.startsWith("Bearer ", ignoreCase = true)) return null
        val params = Regex("(\\w+)=\"([^\"]*)\"").findAll(challenge.substring(7))
            .associate { it.groupValues[1] to it.groupValues[2] }
        val realm = params["realm"] ?: return null
        // An https realm is always accepted, and an http realm only when the registry itself is
        // reached over loopback http.
        if (!realm.startsWith("https://") && !(scheme == "http" && realm.startsWith("http://"))) {
            return null // never send a registry credential to a plaintext realm
        }
        // When the challenge names no scope, a pull scope on this repository is requested; service
        // is sent only if the challenge gave one.
        val query = listOfNotNull(
            params["service"]?.let { "service" to it },
            "scope" to (params["scope"] ?: "repository:$repo:pull"),
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        // If the realm already carries a query string, the parameters are appended with '&'.
        val separator = if ('?' !in realm) "?" else "&"
        val answer = get("$realm$separator$query", emptyMap(), 64 * 1024)
        if (answer.status != 200) return null
        val json = JSONObject(String(answer.body, Charsets.UTF_8))
        // "token" is preferred over "access_token", and a null is returned when both are empty.
        return json.optString("token").ifEmpty { json.optString("access_token") }.ifEmpty { null }
    }

    companion object {
        const val MANIFEST_LIMIT = 1024 * 1024
        const val LAYER_LIMIT = 8 * 1024 * 1024
        const val ACCEPT =
            "application/vnd.oci.image.manifest.v1+json, " +
                "application/vnd.docker.distribution.manifest.v2+json"
        private val LOOPBACK = setOf("localhost", "127.0.0.1")

        /// Reads the regular-file entries of a plain tar into [into], keyed by base name.
        fun untar(input: InputStream, into: MutableMap<String, ByteArray>) {
            val header = ByteArray(512)
            while (readFully(input, header)) {
                // A zero block ends the archive; a stream that simply runs out ends the loop
                // through `readFully` returning false.
                if (header.all { it == 0.toByte() }) return // end-of-archive records
                val name = String(header, 0, 100, Charsets.UTF_8).substringBefore('\u0000')
                // The size field is octal ASCII, so "00000001750" gives 1000.
                val size = String(header, 124, 12, Charsets.US_ASCII).trim(' ', '\u0000').ifEmpty { "0" }.toLong(8)
                val type = header[156].toInt().toChar()
                if (size > LAYER_LIMIT) throw IOException("tar entry $name is too large")
                val bytes = ByteArray(size.toInt())
                if (!readFully(input, bytes)) throw IOException("tar entry $name is cut short")
                val block = 512L
                // Entries are padded to 512-byte blocks, so size 1000 leaves 24 bytes of padding
                // and size 1024 leaves none.
                val padding = (block - size % block) % block
                // When the padding is cut short, reading stops before this entry is stored.
                if (padding > 0 && !readFully(input, ByteArray(padding.toInt()))) return
                // Only regular files are kept, under the part of the name after the last '/'.
                if (type == '0' || type == '\u0000') into[name.substringAfterLast('/')] = bytes
            }
        }

        private fun readFully(input: InputStream, buf: ByteArray): Boolean {
            var at = 0
            while (at < buf.size) {
                val n = input.read(buf, at, buf.size - at)
                // The buffer is filled or false is returned, and false is what ends `untar`'s loop
                // or marks an entry as cut short.
                if (n < 0) return at == buf.size // EOF is allowed only at a block boundary
                at += n
            }
            return true
        }

        fun httpGet(url: String, headers: Map<String, String>, limit: Int): HttpAnswer {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = true
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            try {
                val status = conn.responseCode
                val got = LinkedHashMap<String, String>()
                // Header lines with a null key are skipped, and repeated values are joined. The
                // keys are then lowercased so that `fetch` can look up "www-authenticate".
                conn.headerFields.forEach { (k, v) -> if (k != null) got[k] = v.joinToString(", ") }
                val lower = got.mapKeys { it.key.lowercase() }
                // Error answers still have their body read, under the same cap. A missing stream
                // yields an empty body.
                val stream: InputStream? = if (status in 200..299) conn.inputStream else conn.errorStream
                return HttpAnswer(status, lower, stream?.use { limited(it, limit) } ?: ByteArray(0))
            } finally {
                // The connection is disconnected even when reading the status or body throws.
                conn.disconnect()
            }
        }

        fun limited(input: InputStream, limit: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) return out.toByteArray()
                // The check runs before each write, so a body of exactly `limit` bytes passes and
                // the first byte beyond it throws.
                if (out.size() + n > limit) throw IOException("answer is larger than $limit bytes")
                out.write(buf, 0, n)
            }
        }
    }
}
