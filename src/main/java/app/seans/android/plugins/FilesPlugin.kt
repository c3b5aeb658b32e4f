package app.seans.android.plugins

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.FileNotFoundException

/**
 * Files in a folder the user picked (a document tree), addressed by the tree's uri (`root`) and
 * a relative path inside it.
 */
@CapacitorPlugin(name = "SeansFiles")
class FilesPlugin : Plugin() {

    /**
     * Runs the block on the call's tree and rejects the call with its failure: EINVAL for a bad
     * root or path, ENOENT, ENOSPC for a full drive and EIO for anything else.
     */
    private inline fun tree(call: PluginCall, root: String = call.getString("root") ?: "", block: (Tree) -> Unit) {
        try {
            block(Tree(context, root))
        } catch (e: IllegalArgumentException) {
            call.reject(e.message ?: "bad root or path", "EINVAL")
        } catch (e: FileNotFoundException) {
            call.reject(e.message ?: "not found", "ENOENT")
        } catch (e: Exception) {
            call.reject(e.message ?: "i/o error", if (isNoSpace(e)) "ENOSPC" else "EIO")
        }
    }

    @PluginMethod
    fun pick(call: PluginCall) {
        startActivityForResult(call, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), "picked")
    }

    @ActivityCallback
    private fun picked(call: PluginCall?, result: ActivityResult) {
        call ?: return
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) return call.reject("no folder picked", "ECANCELED")
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Kept across restarts, so the page can come back to the same folder.
        runCatching { context.contentResolver.takePersistableUriPermission(uri, grant) }
        tree(call, uri.toString()) { call.resolve(JSObject().put("root", it.id).put("name", it.name)) }
    }

    @PluginMethod
    fun read(call: PluginCall) = tree(call) {
        val data = it.read(call.getString("path") ?: "", call.data.optLong("offset", 0), call.data.optInt("length", Int.MAX_VALUE))
        // An empty answer, not a failure, when there is no such file.
        call.resolve(if (data == null) JSObject() else JSObject().put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
    }

    @PluginMethod
    fun write(call: PluginCall) = tree(call) {
        val data = Base64.decode(call.getString("data") ?: "", Base64.NO_WRAP)
        it.write(call.getString("path") ?: "", data, call.getBoolean("append", false)!!)
        call.resolve()
    }

    @PluginMethod
    fun rename(call: PluginCall) = tree(call) {
        it.rename(call.getString("from") ?: "", call.getString("to") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun remove(call: PluginCall) = tree(call) {
        it.remove(call.getString("path") ?: "")
        call.resolve()
    }

    /** Free bytes on the tree's volume, or an empty answer when that can't be told. */
    @PluginMethod
    fun free(call: PluginCall) = tree(call) {
        val free = it.free()
        call.resolve(if (free == null) JSObject() else JSObject().put("free", free))
    }
}
