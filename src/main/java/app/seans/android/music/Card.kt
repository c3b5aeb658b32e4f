package app.seans.android.music

/**
 * A library item with the fields the library and art need.
 */
data class Card(
    val id: String,
    val kind: String,
    val name: String,
    val artists: List<String> = emptyList(),
    val albumId: String? = null,
    val albumName: String? = null,
    val image: String? = null,
    val runtimeS: Long? = null,
    val discNumber: Int? = null,
    val trackNumber: Int? = null,
)
