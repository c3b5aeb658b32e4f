/*
 * Holds a type string with an optional single id or id list.
 */
package app.seans.android.music

data class Source(
    val type: String,
    val id: String? = null,
    val ids: List<String> = emptyList(),
)
