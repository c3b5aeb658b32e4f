package app.seans.android.music

import java.text.Collator

import kotlin.collections.ArrayDeque

/**
 * Merges any number of cursor-paged sources into one list ordered by name with the given
 * collator, fetching further pages on demand.
 *
 * A source that returns an empty cursor is done and stops being asked.
 */
class MergedPager(
    private val sources: List<(cursor: String?) -> Page>,
    private val collator: Collator,
) {
    private class State(
        val fetch: (cursor: String?) -> Page,
    ) {
        val buffer = ArrayDeque<Card>()
        var cursor: String? = null
        var done = false
        var started = false

        fun fill() {
            // Loops because a page can come back empty yet still carry a cursor for more.
            while (buffer.isEmpty() && !done) {
                val page = fetch(cursor)
                started = true
                buffer += page.items
                cursor = page.next
                // A null and an empty cursor both mark the source finished.
                if (page.next.isNullOrEmpty()) done = true
            }
        }
    }

    private val states: List<State> =
        sources.map {
            State(it)
        }
    private val merged = mutableListOf<Card>()

    /** The next card in order, or null once every source is exhausted. */
    private fun next(): Card? {
        // Every source's head has to be known before the smallest is knowable.
        states.forEach { it.fill() }
        // On equal names the earlier source wins, since minWithOrNull keeps the first minimum.
        return states.filter { it.buffer.isNotEmpty() }
            .minWithOrNull { a, b -> collator.compare(a.buffer.first().name, b.buffer.first().name) }
            ?.buffer
            ?.removeFirst()
    }

    /** The `page`th slice of `size` cards, fetching as far as it takes to cut that many. */
    @Synchronized
    fun page(
        page: Int,
        size: Int,
    ): List<Card> {
        // For page 2 with size 10, want is 30 and the slice is cards 20 to 29; earlier pages stay
        // in merged and are not refetched.
        val want = (page + 1) * size
        while (merged.size < want) merged += next() ?: break

        val start = page * size
        if (start >= merged.size) return emptyList()
        // Copied so the caller's list is unaffected when later calls append to merged.
        return merged.subList(start, minOf(want, merged.size)).toList()
    }
}
