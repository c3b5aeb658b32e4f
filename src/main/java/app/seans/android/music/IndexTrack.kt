package app.seans.android.music

import java.io.File

/**
 * A track as passed to the UI. [file] is optional and defaults to null.
 */
data class IndexTrack(
    val key: String,
    val itemId: String,
    val title: String,
    val artist: String?,
    val albumId: String?,
    val albumName: String?,
    val discNumber: Int,
    val trackNumber: Int,
    val durationS: Long,
    val location: String,
    val name: String,
    val contentType: String,
    val file: File? = null,
)
