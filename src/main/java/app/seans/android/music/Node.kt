/*
 * Holds one item's display text, image, flags and optional track details; only id and title must
 * be supplied.
 */
package app.seans.android.music

data class Node(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val image: String? = null,
    val browsable: Boolean = false,
    val playable: Boolean = false,
    val grid: Boolean = false,
    val durationMs: Long? = null,
    val artist: String? = null,
    val album: String? = null,
    val trackNumber: Int? = null,
    val downloaded: Boolean = false,
)
