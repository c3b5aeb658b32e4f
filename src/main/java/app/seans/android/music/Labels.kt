package app.seans.android.music

/**
 * Display strings for the music browse tree.
 */
data class Labels(
    val signIn: String,
    val recent: String = "Recently played",
    val artists: String = "Artists",
    val albums: String = "Albums",
    val playlists: String = "Playlists",
    val downloads: String = "Downloads",
    val more: String = "More",
    val continueWith: (String) -> String = { "Continue: $it" },
    val none: String = "No music on this server",
    val otherTracks: String = "Other tracks",
)
