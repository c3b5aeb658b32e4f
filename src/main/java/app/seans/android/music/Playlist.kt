/*
 * Holds a playlist's id, title and item count; no field is nullable.
 */
package app.seans.android.music

data class Playlist(val id: String, val title: String, val itemCount: Int)
