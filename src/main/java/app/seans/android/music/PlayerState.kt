/*
 * Holds two nullable ids, a Double position and a playing flag.
 */
package app.seans.android.music

data class PlayerState(
    val mediaId: String?,
    val itemId: String?,
    val positionS: Double,
    val playing: Boolean,
)
