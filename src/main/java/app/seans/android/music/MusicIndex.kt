package app.seans.android.music

import android.content.Context
import app.seans.android.plugins.Locations
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-device music index: a local JSON snapshot of the known tracks, stored in the app's files
 * directory.
 */
object MusicIndex {
    private fun file(c: Context): File = File(c.filesDir, "music-index.json")

    /** Replace the index with [tracks] (a JSON array), writing a temp file and renaming it into
     * place; if the rename fails the index is written directly. */
    @Throws(IOException::class)
    fun write(c: Context, tracks: JSONArray) {
        val tmp = File(c.filesDir, "music-index.json.tmp")
        tmp.writeText(tracks.toString())
        // If the rename fails, the index is overwritten in place, so a crash mid-write can leave
        // it partial. The temp file is removed either way.
        if (!tmp.renameTo(file(c))) {
            file(c).writeText(tracks.toString())
            tmp.delete()
        }
    }

    /** Parse the index, dropping malformed rows; unparseable text gives an empty list. File
     * existence is resolved separately in [read]. */
    fun parse(text: String): List<IndexTrack> {
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        // Non-object entries come back null from optJSONObject and are skipped.
        return (0 until arr.length()).mapNotNull { track(arr.optJSONObject(it)) }
    }

    private fun track(o: JSONObject?): IndexTrack? {
        // Rows without a non-empty key or name are dropped: the ifEmpty blocks return null from
        // track. Missing numbers default to 0, and empty artist or album fields become null.
        o ?: return null
        val album = o.optJSONObject("album")
        return IndexTrack(
            key = o.optString("key").ifEmpty { return null },
            itemId = o.optString("itemId"),
            title = o.optString("title"),
            artist = o.optString("artist").ifEmpty { null },
            albumId = album?.optString("id")?.ifEmpty { null },
            albumName = album?.optString("name")?.ifEmpty { null },
            discNumber = o.optInt("discNumber", 0),
            trackNumber = o.optInt("trackNumber", 0),
            durationS = o.optLong("durationS", 0L),
            location = o.optString("location"),
            name = o.optString("name").ifEmpty { return null },
            contentType = o.optString("contentType"),
        )
    }

    /** The index with each track's downloaded file resolved; tracks whose file isn't present are
     * left out. Reads [Locations] once, then resolves each track's file. */
    fun read(c: Context): List<IndexTrack> {
        val f = file(c)
        if (!f.isFile) return emptyList()
        // associateBy keeps the last location for a repeated id.
        val locations = Locations.all(c).associateBy { it.id }
        return resolve(parse(f.readText())) { location, name ->
            locations[location]?.let { runCatching { Locations.file(it, name) }.getOrNull() }
        }
    }

    /** Resolve each track's on-disk [IndexTrack.file] via [fileOf], dropping tracks that have no
     * existing file. Works without a [Context]. */
    fun resolve(tracks: List<IndexTrack>, fileOf: (location: String, name: String) -> File?): List<IndexTrack> =
        tracks.mapNotNull { t -> fileOf(t.location, t.name)?.takeIf { it.isFile }?.let { t.copy(file = it) } }
}
