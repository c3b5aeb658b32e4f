package app.seans.android.plugins

import android.util.Base64
import app.seans.android.music.MusicIndex
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors

/**
 * The files plugin.
 */
@CapacitorPlugin(name = "SeansStorage")
class StoragePlugin : Plugin() {
    /** Hashing runs here so the native bridge is never blocked on it. */
    private val slow = Executors.newSingleThreadExecutor()

    private fun location(call: PluginCall): Location? {
        val id = call.getString("location") ?: ""
        val found = Locations.find(context, id)
        // Already rejected here, so callers just return on null.
        if (found == null) call.reject("no storage location $id", "ENOENT")
        return found
    }

    private fun file(call: PluginCall): File? {
        val loc = location(call) ?: return null
        return try {
            Locations.file(loc, call.getString("name") ?: "")
        } catch (e: IllegalArgumentException) {
            call.reject("bad file name", "EINVAL")
            null
        }
    }

    /**
     * Runs the block and rejects the call with its failure, ENOSPC for a full
     * drive and EIO for anything else.
     */
    private inline fun io(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            call.reject(e.message ?: "i/o error", if (isNoSpace(e)) "ENOSPC" else "EIO")
        }
    }

    @PluginMethod
    fun locations(call: PluginCall) {
        val out = JSArray()
        Locations.all(context).forEach {
            out.put(JSObject()
                .put("id", it.id)
                .put("kind", it.kind)
                .put("label", it.label)
                .put("removable", it.removable))
        }
        call.resolve(JSObject().put("locations", out))
    }

    @PluginMethod
    fun free(call: PluginCall) {
        val loc = location(call) ?: return
        val (free, total) = loc.free()
        call.resolve(JSObject().put("free", free).put("total", total))
    }

    @PluginMethod
    fun size(call: PluginCall) {
        val f = file(call) ?: return
        // An empty object when there is no such file.
        call.resolve(if (f.isFile) JSObject().put("size", f.length()) else JSObject())
    }

    @PluginMethod
    fun writeAt(call: PluginCall) {
        val f = file(call) ?: return
        io(call) {
            val offset = call.data.optLong("offset", 0)
            // Missing data writes nothing but still creates the file.
            val data = Base64.decode(call.getString("data") ?: "", Base64.NO_WRAP)
            writeAt(f, offset, data)
            call.resolve()
        }
    }

    @PluginMethod
    fun readAt(call: PluginCall) {
        val f = file(call) ?: return
        io(call) {
            val chunk = readAt(f, call.data.optLong("offset", 0), call.data.optInt("length", 0))
            // An empty object, not a failure, when the file is not there.
            call.resolve(if (chunk == null) JSObject() else JSObject().put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)))
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val f = file(call) ?: return
        io(call) {
            // A file that is already gone counts as removed.
            if (f.exists() && !f.delete()) throw IOException("cannot remove ${f.name}")
            call.resolve()
        }
    }

    /**
     * Import a picked file from a document tree: copy it into place while hashing
     * it, and report whether the hash matched the expected one.
     */
    @PluginMethod
    fun adopt(call: PluginCall) {
        val f = file(call) ?: return
        // Any failure to open the root is reported as EINVAL.
        val root = try {
            Tree(context, call.getString("root") ?: "")
        } catch (e: Exception) {
            call.reject("bad root", "EINVAL")
            return
        }
        val path = call.getString("path") ?: ""
        val expected = (call.getString("sha256") ?: "").lowercase()

        // The executor has one thread, so adopts run one at a time, and the call is answered from
        // that thread.
        slow.execute {
            io(call) {
                // Zero when the size cannot be looked up; the copy still goes ahead.
                val total = root.find(path)?.length() ?: 0L
                val stream = root.open(path) ?: throw FileNotFoundException(path)
                val (ok, actual) = adopt(stream, f, expected) { copied ->
                    notifyListeners("adoptProgress", JSObject()
                        .put("name", f.name)
                        .put("bytes", copied)
                        .put("size", total))
                }
                call.resolve(JSObject().put("ok", ok).put("sha256", actual))
            }
        }
    }

    /**
     * Stores the list of playable tracks the page sends.
     */
    @PluginMethod
    fun setMusicIndex(call: PluginCall) = io(call) {
        // Missing tracks store an empty index.
        val tracks = call.getArray("tracks", JSArray())!!
        MusicIndex.write(context, tracks)
        call.resolve()
    }

    companion object {

        fun writeAt(f: File, offset: Long, data: ByteArray) {
            f.parentFile?.mkdirs()
            RandomAccessFile(f, "rw").use {
                it.seek(offset)
                it.write(data)
            }
        }

        /**
         * Null for a file that is not there, and an empty array for an offset at
         * or past the end. A read that runs off the end gives back what there was
         * to give.
         */
        fun readAt(f: File, offset: Long, length: Int): ByteArray? {
            if (!f.isFile) return null
            return RandomAccessFile(f, "r").use {
                // This return leaves readAt itself, and use still closes the file on the way out.
                if (offset >= it.length()) return ByteArray(0)
                // Clamped to what is left past offset: length 100 at offset 90 of a 95-byte file
                // reads 5 bytes. A negative length reads nothing.
                val out = ByteArray(minOf(length.toLong(), it.length() - offset).toInt().coerceAtLeast(0))
                it.seek(offset)
                it.readFully(out)
                out
            }
        }

        /** The replaced file goes only once its hash checks. */
        fun adopt(input: InputStream, target: File, expected: String, onBytes: (Long) -> Unit): Pair<Boolean, String> {
            target.parentFile?.mkdirs()
            // Staged beside the target, so the rename below stays on one drive.
            val staging = File(target.parentFile, "${target.name}.adopting")
            var lastReported = 0L
            try {
                val actual = input.use { source ->
                    staging.outputStream().use { out ->
                        copyHashing(source, out) { copied ->
                            // Report progress at most every 8 MiB.
                            if (copied - lastReported >= 8L * 1024 * 1024) {
                                lastReported = copied
                                onBytes(copied)
                            }
                        }
                    }
                }
                // A mismatch is an answer, not a failure: the staged copy goes and the actual hash
                // is returned.
                if (actual != expected) {
                    staging.delete()
                    return false to actual
                }
                // The old file is removed only after the hash has matched, so a mismatch leaves it
                // untouched.
                target.delete()
                if (!staging.renameTo(target)) {
                    staging.delete()
                    throw IOException("cannot rename the import of ${target.name}")
                }
                // A final report with the full size is always sent, since the 8 MiB steps skip the
                // tail: a 20 MiB file reports 8, 16, then 20 MiB.
                onBytes(target.length())
                return true to actual
            } catch (e: Exception) {
                // Any failure, including one thrown by onBytes, drops the staged copy and rethrows
                // so io can map it.
                staging.delete()
                throw e
            }
        }
    }
}
