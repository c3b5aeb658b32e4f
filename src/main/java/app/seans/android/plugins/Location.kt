package app.seans.android.plugins

import android.os.StatFs
import java.io.File

// One place a download can land: the app's own area or a removable volume
// (an SD card or an external drive).
data class Location(
    val id: String,            // "internal" | "sd:<volumeUuid>" | "disk:<volumeUuid>" ("vol<i>" if a volume has no uuid)
    val kind: String,          // "internal" | "sd" | "external"
    val label: String,         // volume description; empty for the internal area
    val removable: Boolean,    // gone when it's unplugged
    val dir: File,             // <volume>/offline
) {
    /**
     * Any failure, such as a volume unplugged since it was listed, reports 0 to 0 (available,
     * total) rather than throwing.
     */
    fun free(): Pair<Long, Long> = try {
        val s = StatFs(dir.path); s.availableBytes to s.totalBytes
    } catch (e: Throwable) { 0L to 0L }
}
