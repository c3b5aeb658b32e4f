/*
 * Stand-in for the Seans server and for the OCI registry that holds the app's update feed, for the
 * tests and for tries on this machine (the real server is not part of this repository). It does the
 * work of SERVER.md's contract for real on its own data file (data.json beside it):
 *   - over HTTPS on localhost, with a certificate it makes at start (keytool): sign-in with rotating
 *     refresh tokens, the music API (libraries paged by cursor, search, playlists, children, a queue
 *     kept in memory, playback plans and their streams, progress and stop), images, and files served
 *     with ranges;
 *   - over plain HTTP on localhost: the registry's manifests and blobs behind the anonymous Bearer
 *     handshake, with tag `native` built at start and signed with an EC P-256 key it makes.
 * Its key store is written where javax.net.ssl.trustStore points, so the JVM that starts it trusts it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.text.Collator
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandIn private constructor(private val data: JSONObject) {
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    private val http: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    /** `https://localhost:<port>`, the origin the app is pointed at. */
    val origin: String get() = "https://localhost:${https.address.port}"

    /** `localhost:<port>/seans/app-feed`, the feed repository for the app's Feed. */
    val feed: String get() = "localhost:${http.address.port}/$REPO"

    private val collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.PRIMARY }
    private val items: Map<String, JSONObject> = data.getJSONArray("items").objects().associateBy { it.getString("id") }

    /** Refresh tokens that may still be spent once, and those already spent. */
    val refreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val spentRefreshTokens: MutableList<String> = CopyOnWriteArrayList()

    /** Access tokens the server accepts; clearing it makes every token expire. */
    val accessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every request: method, path with query, and its headers (lowercase names). */
    val requests: MutableList<Triple<String, String, Map<String, String>>> = CopyOnWriteArrayList()

    /** Files served under /files/, by name; tests may replace one. */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()

    /** Playback plans (playSessionId to item id), and the progress and stop reports received. */
    val plans: MutableMap<String, String> = ConcurrentHashMap()
    val reports: MutableList<JSONObject> = CopyOnWriteArrayList()

    private var queue = JSONObject().put("entries", JSONArray()).put("positionS", 0.0)
        .put("shuffle", false).put("repeat", "off").put("version", 0)
    private var entrySeq = 0

    /** The queue as the server holds it now. */
    val currentQueue: JSONObject @Synchronized get() = JSONObject(queue.toString())

    private val signingKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The PEM public key the feed's manifests are signed with. */
    val publicKeyPem: String = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(signingKeys.public.encoded) + "\n-----END PUBLIC KEY-----"
    private val blobs = ConcurrentHashMap<String, ByteArray>()
    @Volatile private var manifest: ByteArray = ByteArray(0)

    init {
        data.getJSONObject("files").let { f -> f.keys().forEach { files[it] = pattern(f.getInt(it), it.hashCode()) } }
        https.createContext("/") { exchange -> serve(exchange, ::api) }
        http.createContext("/") { exchange -> serve(exchange, ::registry) }
        https.executor = Executors.newCachedThreadPool()
        http.executor = Executors.newCachedThreadPool()
    }

    /** An answer: status, content type, body and extra headers. */
    class Answer(val status: Int, val type: String? = null, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    private fun json(o: Any, status: Int = 200) = Answer(status, "application/json", o.toString().toByteArray())
    private fun error(status: Int, code: String) =
        json(JSONObject().put("code", code).put("message_key", "error.$code").put("request_id", UUID.randomUUID().toString()), status)

    private fun serve(exchange: HttpExchange, route: (String, String, Map<String, String>, ByteArray) -> Answer) {
        try {
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(", ") }
            val path = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
            requests += Triple(exchange.requestMethod, path, headers)
            val answer = runCatching { route(exchange.requestMethod, path, headers, exchange.requestBody.readBytes()) }
                .getOrElse { error(500, "internal") }
            answer.type?.let { exchange.responseHeaders.add("Content-Type", it) }
            answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val empty = answer.body.isEmpty() || exchange.requestMethod == "HEAD"
            exchange.sendResponseHeaders(answer.status, if (empty) -1 else answer.body.size.toLong())
            if (!empty) exchange.responseBody.write(answer.body)
        } finally {
            exchange.close()
        }
    }

    private fun query(path: String): Map<String, String> = path.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun api(method: String, fullPath: String, headers: Map<String, String>, body: ByteArray): Answer {
        val path = fullPath.substringBefore('?')
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val input = if (body.isEmpty()) JSONObject() else JSONObject(String(body))
        if (parts[0] == "files") return file(parts.getOrElse(1) { "" }, headers)
        if (parts[0] == "stream") {
            if (parts.getOrElse(1) { "" } !in plans) return Answer(404)
            return Answer(200, "audio/wav", wav())
        }
        if (path == "/api/v1/auth/login") {
            val user = input.optString("username")
            if (!data.getJSONObject("users").has(user) || data.getJSONObject("users").getString(user) != input.optString("password")) {
                return error(401, "bad_credentials")
            }
            return json(mint())
        }
        if (path == "/api/v1/auth/refresh") {
            val refresh = input.optString("refresh_token")
            if (!refreshTokens.remove(refresh)) return error(401, "invalid_refresh")
            spentRefreshTokens += refresh
            return json(mint())
        }
        if (headers["authorization"]?.removePrefix("Bearer ") !in accessTokens) return error(401, "unauthorized")
        val p = parts.drop(2)
        return when {
            method == "GET" && p == listOf("libraries") -> json(JSONObject().put("items", JSONArray(data.getJSONArray("libraries").objects())))
            method == "GET" && p.size == 3 && p[0] == "libraries" -> libraryPage(p[1], p[2].removeSuffix("s"), query(fullPath))
            method == "GET" && p == listOf("search") -> query(fullPath)["q"].orEmpty().lowercase().let { q ->
                items(items.values.filter { q.isNotEmpty() && q in it.getString("name").lowercase() })
            }
            method == "GET" && p == listOf("playlists") -> json(JSONObject().put("items", JSONArray(playlists().map {
                JSONObject().put("id", it.getString("id")).put("title", it.getString("title")).put("itemCount", it.getJSONArray("items").length())
            })))
            method == "GET" && p.size == 3 && p[0] == "playlists" && p[2] == "items" ->
                playlists().firstOrNull { it.getString("id") == p[1] }?.let { items(playlistTracks(it)) } ?: error(404, "not_found")
            method == "GET" && p.size == 3 && p[0] == "items" && p[2] == "children" -> items(children(p[1]))
            method == "GET" && p == listOf("queue") -> json(currentQueue)
            method == "PUT" && p == listOf("queue") -> json(replaceQueue(input))
            method == "POST" && p == listOf("queue", "items") -> json(appendQueue(input))
            method == "POST" && p == listOf("queue", "state") -> { patchQueue(input); Answer(204) }
            method == "POST" && p.size == 3 && p[0] == "items" && p[2] == "playback" -> {
                if (items[p[1]]?.getString("kind") != "track") return error(404, "not_found")
                val id = UUID.randomUUID().toString()
                plans[id] = p[1]
                json(JSONObject().put("url", "$origin/stream/$id").put("playSessionId", id))
            }
            method == "POST" && p.size == 3 && p[0] == "playback" && p[1] in plans -> {
                reports += JSONObject(input.toString()).put("report", p[2]).put("playSessionId", p[1])
                Answer(204)
            }
            method == "GET" && p.size == 2 && p[0] == "img" -> data.getJSONObject("images").optString(p[1]).let { image ->
                if (image.isEmpty()) error(404, "not_found")
                else Answer(200, "image/png", Base64.getDecoder().decode(image),
                    mapOf("Cache-Control" to "private, max-age=3600", "ETag" to "\"${p[1]}\"", "X-Request-Id" to UUID.randomUUID().toString()))
            }
            else -> error(404, "not_found")
        }
    }

    private fun mint(): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens += access
        refreshTokens += refresh
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("expires_in_s", 300).put("image_grant", "grant-$access")
    }

    private fun card(item: JSONObject): JSONObject {
        val card = JSONObject().put("id", item.getString("id")).put("kind", item.getString("kind")).put("name", item.getString("name"))
        val album = if (item.getString("kind") == "track") items[item.getString("parent")] else null
        val artist = items[(album ?: item).optString("parent")]
        card.put("artists", JSONArray(listOfNotNull(artist?.getString("name"))))
        album?.let { card.put("album", JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))) }
        listOf("image", "runtimeS", "discNumber", "trackNumber").forEach { key -> item.opt(key)?.let { card.put(key, it) } }
        if (album != null && !item.has("image")) album.opt("image")?.let { card.put("image", it) }
        return card
    }

    private fun items(list: List<JSONObject>) = json(JSONObject().put("items", JSONArray(list.map(::card))))

    private fun children(id: String): List<JSONObject> = items.values.filter { it.optString("parent") == id }
        .sortedWith(compareBy({ it.optInt("discNumber") }, { it.optInt("trackNumber") }, { it.getString("name") }))

    private fun playlists() = data.getJSONArray("playlists").objects()

    private fun playlistTracks(playlist: JSONObject) = playlist.getJSONArray("items").strings().mapNotNull { items[it] }

    private fun libraryPage(library: String, kind: String, query: Map<String, String>): Answer {
        val all = items.values.filter { it.optString("library") == library && it.getString("kind") == kind }
            .sortedWith { a, b -> collator.compare(a.getString("name"), b.getString("name")) }
        val from = query["cursor"]?.toIntOrNull() ?: 0
        val to = minOf(all.size, from + (query["limit"]?.toIntOrNull() ?: 50))
        return json(JSONObject().put("items", JSONArray(all.subList(minOf(from, to), to).map(::card)))
            .put("next", if (to < all.size) to.toString() else JSONObject.NULL))
    }

    /** The tracks a queue source names, in play order. */
    private fun tracks(source: JSONObject): List<JSONObject> = when (source.optString("type")) {
        "track" -> listOfNotNull(items[source.optString("id")])
        "album" -> children(source.optString("id"))
        "artist" -> children(source.optString("id")).flatMap { children(it.getString("id")) }
        "tracks" -> source.optJSONArray("ids")?.strings()?.mapNotNull { items[it] }.orEmpty()
        else -> emptyList()
    }.filter { it.getString("kind") == "track" }

    private fun entries(source: JSONObject) = tracks(source).map { JSONObject().put("id", "e${++entrySeq}").put("item", card(it)) }

    @Synchronized
    private fun replaceQueue(input: JSONObject): JSONObject {
        val entries = entries(input.getJSONObject("source"))
        val start = entries.firstOrNull { it.getJSONObject("item").getString("id") == input.optString("startItemId") } ?: entries.firstOrNull()
        queue.put("entries", JSONArray(entries)).put("currentId", start?.getString("id") ?: JSONObject.NULL)
            .put("positionS", 0.0).put("version", queue.getLong("version") + 1)
        return currentQueue
    }

    @Synchronized
    private fun appendQueue(input: JSONObject): JSONObject {
        val entries = queue.getJSONArray("entries")
        entries(input.getJSONObject("source")).forEach { entries.put(it) }
        if (queue.isNull("currentId") && entries.length() > 0) queue.put("currentId", entries.getJSONObject(0).getString("id"))
        queue.put("version", queue.getLong("version") + 1)
        return currentQueue
    }

    @Synchronized
    private fun patchQueue(input: JSONObject) {
        listOf("currentId", "positionS", "playing", "shuffle", "repeat").forEach { key -> input.opt(key)?.let { queue.put(key, it) } }
        queue.put("version", queue.getLong("version") + 1)
    }

    /** A file with Content-Length, ranges (206 and Content-Range), If-Range on the quoted SHA-256
     *  ETag, and 416 past its end. */
    private fun file(name: String, headers: Map<String, String>): Answer {
        val bytes = files[name] ?: return Answer(404)
        val etag = "\"${sha256(bytes)}\""
        // Only an open-ended bytes=N- range is read. A bounded bytes=a-b is served from a to the
        // end of the file, and a suffix range bytes=-n gets the whole file with 200. Common HTTP
        // servers return just the bytes asked for.
        val range = headers["range"]?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLong() }
        val ifRange = headers["if-range"]
        if (range == null || (ifRange != null && ifRange != etag)) return Answer(200, "application/octet-stream", bytes, mapOf("ETag" to etag))
        if (range >= bytes.size) return Answer(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Answer(
            206, "application/octet-stream", bytes.copyOfRange(range.toInt(), bytes.size),
            mapOf("ETag" to etag, "Content-Range" to "bytes $range-${bytes.size - 1}/${bytes.size}"),
        )
    }

    /** The registry: the Bearer handshake's token realm, then manifests and blobs with a token. */
    private fun registry(method: String, fullPath: String, headers: Map<String, String>, body: ByteArray): Answer {
        val path = fullPath.substringBefore('?')
        if (path == "/token") return json(JSONObject().put("token", "pull-${query(fullPath)["scope"]}"))
        val match = Regex("/v2/(.+)/(manifests|blobs)/([^/]+)").matchEntire(path) ?: return Answer(404)
        val (repo, kind, ref) = match.destructured
        if (headers["authorization"] != "Bearer pull-repository:$repo:pull") {
            return Answer(401, headers = mapOf("WWW-Authenticate" to
                "Bearer realm=\"http://localhost:${http.address.port}/token\",service=\"stand-in\",scope=\"repository:$repo:pull\""))
        }
        if (repo != REPO) return Answer(404)
        return when {
            // Only the native tag is served, so a manifest asked for by its digest gets 404 here.
            // An OCI registry also serves manifests by digest.
            kind == "manifests" && ref == "native" -> Answer(200, "application/vnd.oci.image.manifest.v1+json", manifest)
            kind == "blobs" -> blobs[ref]?.let { Answer(200, "application/octet-stream", it) } ?: Answer(404)
            else -> Answer(404)
        }
    }

    /**
     * Builds tag `native` anew: a gzip tar layer with `native-manifest.json` and its signature.
     * [releases] defaults to data.json's release, for every common ABI, served under /files/.
     */
    fun publish(releases: JSONArray = defaultReleases(), published: String = Instant.now().toString(), signWith: java.security.PrivateKey = signingKeys.private) {
        val json = JSONObject().put("schema", 1).put("published", published).put("releases", releases).toString().toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(signWith); update(json); sign() }
        val layer = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { gz ->
                tarEntry(gz, "native-manifest.json", json)
                tarEntry(gz, "native-manifest.json.sig", Base64.getEncoder().encode(sig))
                gz.write(ByteArray(1024))
            }
        }.toByteArray()
        val digest = "sha256:" + sha256(layer)
        blobs[digest] = layer
        manifest = JSONObject().put("schemaVersion", 2).put("mediaType", "application/vnd.oci.image.manifest.v1+json")
            .put("layers", JSONArray().put(JSONObject().put("mediaType", "application/vnd.oci.image.layer.v1.tar+gzip")
                .put("digest", digest).put("size", layer.size))).toString().toByteArray()
    }

    /** data.json's release as a manifest's releases: its asset is served under /files/. */
    fun defaultReleases(): JSONArray {
        val r = data.getJSONObject("release")
        val asset = files.getOrPut(r.getString("asset")) { pattern(r.getInt("size"), 11) }
        val install = JSONObject().put("asset", r.getString("asset")).put("url", "$origin/files/${r.getString("asset")}")
            .put("size", asset.size).put("sha256", sha256(asset))
        val platforms = JSONObject()
        listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86").forEach {
            platforms.put("android-$it", JSONObject().put("min_sdk", r.getInt("min_sdk")).put("install", install))
        }
        return JSONArray().put(JSONObject().put("version", r.getString("version")).put("channel", r.getString("channel"))
            .put("published", Instant.now().toString()).put("platforms", platforms))
    }

    private fun tarEntry(out: java.io.OutputStream, name: String, bytes: ByteArray) {
        val header = ByteArray(512)
        fun field(at: Int, text: String) = text.toByteArray().copyInto(header, at)
        field(0, name)
        field(100, "0000644\u0000")
        field(124, String.format("%011o\u0000", bytes.size))
        field(136, String.format("%011o\u0000", Instant.now().epochSecond))
        header[156] = '0'.code.toByte()
        field(257, "ustar\u000000")
        field(148, "        ")
        field(148, String.format("%06o\u0000 ", header.sumOf { it.toInt() and 0xff }))
        out.write(header)
        out.write(bytes)
        out.write(ByteArray((512 - bytes.size % 512) % 512))
    }

    fun stop() {
        https.stop(0)
        http.stop(0)
    }

    companion object {
        const val REPO = "seans/app-feed"

        /** One stand-in a JVM: its certificate is what the JVM's trust store holds. */
        val shared: StandIn by lazy { start(File(System.getProperty("standin.data", "stubs/server/data.json"))) }

        fun start(dataFile: File): StandIn {
            val store = File(System.getProperty("javax.net.ssl.trustStore") ?: File.createTempFile("stand-in", ".p12").path)
            val password = System.getProperty("javax.net.ssl.trustStorePassword", "stand-in")
            // Made once a JVM, so a second stand-in (another class loader's) serves the trusted key.
            if (System.getProperty("standin.keystore") != store.path) makeKeyStore(store, password)
            System.setProperty("standin.keystore", store.path)
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password.toCharArray()) } }
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
            }
            return StandIn(JSONObject(dataFile.readText())).apply {
                https.httpsConfigurator = HttpsConfigurator(tls)
                https.start()
                http.start()
                publish()
            }
        }

        private fun makeKeyStore(store: File, password: String) {
            store.delete()
            store.parentFile?.mkdirs()
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
                "-storetype", "PKCS12", "-storepass", password, "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30",
            ).redirectErrorStream(true).start()
            check(keytool.waitFor() == 0) { String(keytool.inputStream.readBytes()) }
        }

        /** Bytes that tell their positions apart. */
        fun pattern(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed).toByte() }

        /** A short silent WAV file standing in for a track's audio. */
        fun wav(): ByteArray {
            val samples = 8000
            val out = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(samples)
            repeat(samples) { out.put(128.toByte()) }
            return out.array()
        }

        /** The lowercase hex SHA-256 of [bytes]. */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = start(File(args.firstOrNull() ?: "stubs/server/data.json"))
            println("Seans stand-in: ${standIn.origin}  feed: ${standIn.feed}  (Ctrl-C stops it)")
            Thread.currentThread().join()
        }
    }
}
