/*
 * Three cases: offline tracks with a start index, an online source, or resume with no data.
 */
package app.seans.android.music

sealed class Play {
    data class Offline(val tracks: List<IndexTrack>, val start: Int) : Play()
    data class Online(val source: Source, val startItemId: String? = null) : Play()
    object Resume : Play()
}
