/*
 * Pairs an id, which Queue matches against currentId, with its card.
 */
package app.seans.android.music

data class QueueEntry(val id: String, val item: Card)
