package app.seans.android.plugins

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

object Locations {
    private const val SUB = "offline"

    // Index 0 is the primary app-specific external dir; it counts as "internal"
    // unless it is removable. Every other mounted volume is an SD card, or an
    // external drive when its description mentions USB.
    fun all(context: Context): List<Location> {
        val sm = context.getSystemService(StorageManager::class.java)
        val out = mutableListOf<Location>()
        // Null entries (volumes not available now) are dropped before indexing, so i counts only
        // the remaining dirs.
        for ((i, d) in context.getExternalFilesDirs(null).filterNotNull().withIndex()) {
            val st = if (i == 0) Environment.getExternalStorageState() else Environment.getExternalStorageState(d)
            if (st != Environment.MEDIA_MOUNTED) continue            // not in the mounted set (read-only cards stay out)
            val def = File(d, SUB)
            // If the removable check throws, the first dir is treated as not removable and listed
            // as internal.
            if (i == 0 && !runCatching { Environment.isExternalStorageRemovable(d) }.getOrDefault(false)) {
                out += Location("internal", "internal", "", false, def)
                continue
            }
            // With no volume found, the id falls back to "vol<i>" and the label is empty.
            val vol = runCatching { sm?.getStorageVolume(d) }.getOrNull()
            val uuid = vol?.uuid ?: "vol$i"
            val desc = vol?.getDescription(context) ?: ""
            // Case-insensitive, so "usb" in a description also marks an external drive.
            val ext = desc.contains("USB", true)
            out += Location(if (ext) "disk:$uuid" else "sd:$uuid", if (ext) "external" else "sd", desc, true, def)
        }
        return out
    }

    /**
     * Volumes are listed afresh on each call, so an id whose volume was unplugged yields null.
     */
    fun find(context: Context, id: String): Location? = all(context).firstOrNull { it.id == id }

    // Confine `name` to a bare filename inside <volume>/offline; anything else is refused.
    fun file(location: Location, name: String): File {
        require(isBareName(name)) { "bad file name" }
        location.dir.mkdirs()
        return File(location.dir, name)
    }

    /**
     * Rejects empty names, "." and "..", both separator styles and NUL.
     */
    fun isBareName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && '/' !in name && '\\' !in name && '\u0000' !in name
}
