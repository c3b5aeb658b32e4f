/*
 * Declares the server calls that music browsing and playback use: paged library listings, search,
 * playlists and item children, queue replacement, additions and patches, playback start, progress
 * and stop reports, and image bytes. Most calls declare the JSON and encoding exceptions that
 * implementations may throw.
 */
package app.seans.android.music

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

import org.json.JSONException

/**
 * The server calls the music browser and player need.
 */
interface MusicApi {
    val signedIn: Boolean

    @Throws(JSONException::class)
    fun musicLibraries(): List<String>

    /**
     * Fixing libraryId, view and limit leaves a (cursor) -> Page function of the shape MergedPager
     * merges, where a null cursor asks for the first page and a null or empty next ends that
     * source.
     */
    fun libraryPage(
        libraryId: String,
        view: String,
        cursor: String?,
        limit: Int,
    ): Page

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun search(query: String): List<Card>

    @Throws(JSONException::class)
    fun playlists(): List<Playlist>

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun playlist(id: String): List<Card>

    /** Replaces the queue, optionally starting at one item. */
    @Throws(JSONException::class)
    fun replaceQueue(
        source: Source,
        startItemId: String?,
    ): Queue

    @Throws(JSONException::class)
    fun addToQueue(
        source: Source,
        where: String,
    ): Queue

    /** The current queue. */
    fun queue(): Queue

    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    fun startPlayback(
        itemId: String,
        startS: Double,
    ): Pair<String, String>

    @Throws(JSONException::class)
    fun patchQueue(
        currentId: String?,
        positionS: Double,
        playing: Boolean?,
        shuffle: Boolean?,
        repeat: String?,
    )

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun progress(
        itemId: String,
        sessionId: String,
        positionS: Double,
        paused: Boolean,
    )

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun stop(
        itemId: String,
        sessionId: String,
        positionS: Double,
    )

    /**
     * The result is nullable, so every caller must handle a missing image.
     */
    fun image(
        ref: String,
        width: Int,
    ): ByteArray?

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun children(itemId: String): List<Card>
}
