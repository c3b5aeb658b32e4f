package app.seans.android.music

import app.seans.android.plugins.HttpError
import app.seans.android.plugins.SecretStore
import app.seans.android.plugins.Session
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's music API over HTTPS, as the signed-in session: every call carries the session's
 * access token and the client string. A 401 is retried once with a freshly minted token.
 */
class ServerApi(private val store: SecretStore, private val client: String) : MusicApi {

    override val signedIn: Boolean get() = Session.signedIn(store)

    /** The answer's body, or null for a 404 when [missingIsNull]; any other non-2xx throws. */
    private fun request(method: String, path: String, body: JSONObject? = null, missingIsNull: Boolean = false): ByteArray? {
        var rejected: String? = null
        while (true) {
            val access = Session.credentials(store, client, rejectedToken = rejected)
            val connection = (URL(access.origin + path).openConnection() as HttpURLConnection).apply {
                // A redirect must not carry the token to another host.
                instanceFollowRedirects = false
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer ${access.token}")
                setRequestProperty("X-Seans-Client", client)
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                if (code == 401 && rejected == null) {
                    rejected = access.token
                    continue
                }
                if (code == 404 && missingIsNull) return null
                if (code !in 200..299) throw HttpError(code, "$method $path: HTTP $code")
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun json(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(String(request(method, path, body)!!, Charsets.UTF_8))

    private fun items(path: String): List<Card> = cards(json("GET", path).getJSONArray("items"))

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    override fun musicLibraries(): List<String> {
        return json("GET", "/api/v1/libraries").getJSONArray("items").objects()
            .filter { it.optString("kind") == "music" }
            .map { it.getString("id") }
    }

    override fun libraryPage(libraryId: String, view: String, cursor: String?, limit: Int): Page {
        val query = "limit=$limit" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        val answer = json("GET", "/api/v1/libraries/${enc(libraryId)}/${enc(view)}?$query")
        return Page(cards(answer.getJSONArray("items")), answer.optString("next").takeUnless { answer.isNull("next") })
    }

    override fun search(query: String): List<Card> = items("/api/v1/search?q=${enc(query)}")

    override fun playlists(): List<Playlist> {
        return json("GET", "/api/v1/playlists").getJSONArray("items").objects()
            .map { Playlist(it.getString("id"), it.optString("title"), it.optInt("itemCount")) }
    }

    override fun playlist(id: String): List<Card> = items("/api/v1/playlists/${enc(id)}/items")

    override fun children(itemId: String): List<Card> = items("/api/v1/items/${enc(itemId)}/children")

    override fun queue(): Queue = queue(json("GET", "/api/v1/queue"))

    override fun replaceQueue(source: Source, startItemId: String?): Queue =
        queue(json("PUT", "/api/v1/queue", JSONObject().put("source", source(source)).putOpt("startItemId", startItemId)))

    override fun addToQueue(source: Source, where: String): Queue =
        queue(json("POST", "/api/v1/queue/items", JSONObject().put("source", source(source)).put("where", where)))

    override fun patchQueue(currentId: String?, positionS: Double, playing: Boolean?, shuffle: Boolean?, repeat: String?) {
        request(
            "POST",
            "/api/v1/queue/state",
            JSONObject().putOpt("currentId", currentId).put("positionS", positionS)
                .putOpt("playing", playing).putOpt("shuffle", shuffle).putOpt("repeat", repeat),
        )
    }

    override fun startPlayback(itemId: String, startS: Double): Pair<String, String> {
        val plan = json("POST", "/api/v1/items/${enc(itemId)}/playback", JSONObject().put("startS", startS))
        return plan.getString("url") to plan.getString("playSessionId")
    }

    override fun progress(itemId: String, sessionId: String, positionS: Double, paused: Boolean) {
        request(
            "POST",
            "/api/v1/playback/${enc(sessionId)}/progress",
            JSONObject().put("itemId", itemId).put("positionS", positionS).put("paused", paused),
        )
    }

    override fun stop(itemId: String, sessionId: String, positionS: Double) {
        request("POST", "/api/v1/playback/${enc(sessionId)}/stop", JSONObject().put("itemId", itemId).put("positionS", positionS))
    }

    override fun image(ref: String, width: Int): ByteArray? =
        request("GET", "/api/v1/img/${enc(ref)}?w=$width", missingIsNull = true)

    private fun source(s: Source): JSONObject =
        JSONObject().put("type", s.type).putOpt("id", s.id).apply { if (s.ids.isNotEmpty()) put("ids", JSONArray(s.ids)) }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun cards(items: JSONArray): List<Card> = items.objects().map(::card)

    private fun card(o: JSONObject): Card {
        val artists = o.optJSONArray("artists") ?: JSONArray()
        val album = o.optJSONObject("album")
        fun long(key: String) = if (o.isNull(key)) null else o.getLong(key)
        fun int(key: String) = if (o.isNull(key)) null else o.getInt(key)
        return Card(
            id = o.getString("id"),
            kind = o.getString("kind"),
            name = o.optString("name"),
            artists = (0 until artists.length()).map { artists.getString(it) },
            albumId = album?.optString("id")?.ifEmpty { null },
            albumName = album?.optString("name")?.ifEmpty { null },
            image = o.optString("image").ifEmpty { null }.takeUnless { o.isNull("image") },
            runtimeS = long("runtimeS"),
            discNumber = int("discNumber"),
            trackNumber = int("trackNumber"),
        )
    }

    private fun queue(o: JSONObject): Queue {
        return Queue(
            entries = (o.optJSONArray("entries") ?: JSONArray()).objects()
                .map { QueueEntry(it.getString("id"), card(it.getJSONObject("item"))) },
            currentId = o.optString("currentId").takeUnless { o.isNull("currentId") },
            positionS = o.optDouble("positionS", 0.0),
            shuffle = o.optBoolean("shuffle"),
            repeat = o.optString("repeat", "off"),
            version = o.optLong("version"),
        )
    }
}
