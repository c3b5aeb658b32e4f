package app.seans.android.music

// What to start: the queue of `tracks`, the `index` to begin at, and the position
// within that track in milliseconds.
data class Start(val tracks: List<Track>, val index: Int, val positionMs: Long)
