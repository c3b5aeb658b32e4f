/*
 * Pairs a list of cards with a next string that may be null.
 */
package app.seans.android.music

data class Page(val items: List<Card>, val next: String?)
