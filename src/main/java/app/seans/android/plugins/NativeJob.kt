/*
 * Holds a persisted download request and turns it into and out of a JSONObject. toJson and
 * fromJson are meant as a round trip, with null size and sha256 kept as null.
 */
package app.seans.android.plugins

import org.json.JSONObject

// One native offline download, as persisted: a snapshot of the request that enqueued it.
data class NativeJob(
    val key: String,
    val url: String,
    val location: String,      // a Location id
    val name: String,
    val offset: Long,
    val size: Long?,
    val sha256: String?,
    val title: String,
    val wifiOnly: Boolean,
    val requestedAt: Long,
) {
    /**
     * Null size or sha256 is written as JSONObject.NULL, so the key is still present with an
     * explicit null value.
     */
    fun toJson(): JSONObject = JSONObject().put("key", key).put("url", url)
        .put("location", location).put("name", name).put("offset", offset)
        .put("size", size ?: JSONObject.NULL).put("sha256", sha256 ?: JSONObject.NULL)
        .put("title", title).put("wifiOnly", wifiOnly).put("requestedAt", requestedAt)

    companion object {
        // A missing key, url, location or name makes getString throw JSONException. Missing offset
        // and requestedAt become 0, and wifiOnly becomes false.
        fun fromJson(o: JSONObject) = NativeJob(
            key = o.getString("key"), url = o.getString("url"),
            location = o.getString("location"), name = o.getString("name"),
            offset = o.optLong("offset", 0),
            size = if (o.isNull("size") || !o.has("size")) null else o.getLong("size"),
            sha256 = if (o.isNull("sha256") || !o.has("sha256")) null else o.getString("sha256"),
            title = o.optString("title"), wifiOnly = o.optBoolean("wifiOnly"),
            requestedAt = o.optLong("requestedAt"),
        )
    }
}
