package app.seans.android.music

/**
 * current is null only when entries is empty, even when currentId matches no entry.
 */
data class Queue(
    val entries: List<QueueEntry>,
    val currentId: String?,
    val positionS: Double,
    val shuffle: Boolean,
    val repeat: String,
    val version: Long,
) {
    /** The entry matching [currentId], or the first entry if none matches. */
    val current: QueueEntry? get() = entries.firstOrNull { it.id == currentId } ?: entries.firstOrNull()
}
