/*
 * Describes one track: mediaId and title are non-null, other fields are nullable, and the last
 * five default to null.
 */
package app.seans.android.music

import java.io.File

data class Track(
    val mediaId: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val trackNumber: Int?,
    val durationMs: Long? = null,
    val image: String? = null,
    val itemId: String? = null,
    val file: File? = null,
    val mimeType: String? = null,
)
