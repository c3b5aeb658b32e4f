package app.seans.android.music

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import app.seans.android.BuildConfig
import app.seans.android.plugins.SecretStore

import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

/**
 * Serves album art as a read-only `content://` image, addressed by an image reference and
 * cached on disk.
 */
class ArtworkProvider : ContentProvider() {
    private val api by lazy {
        // Lazy because context is only available once the provider is attached, not at
        // construction.
        ServerApi(SecretStore.open(context!!), BuildConfig.CLIENT)
    }

    override fun openFile(
        uri: Uri,
        mode: String,
    ): ParcelFileDescriptor {
        // Only exactly "r" is accepted, so "rw", "rwt" and "w" are all refused.
        if (mode != "r") throw SecurityException("artwork is read-only")

        val ref =
            refOf(uri) ?: throw FileNotFoundException("not an image reference")

        val dir = File(context!!.cacheDir, "artwork").apply { mkdirs() }
        // The ref is caller-supplied. It is length-bounded, so hashing makes it a fixed-size,
        // path-safe filename rather than trusting it with a filesystem path.
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 yields 32 bytes, giving a 64-character lowercase hex name for any ref length.
        val key = digest.digest(ref.toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(dir, key)

        // A cached file is served as is.
        if (!file.isFile) {
            // A null image throws before anything is written, so nothing is cached and the next
            // open asks the server again.
            val bytes =
                api.image(ref, WIDTH)
                    ?: throw FileNotFoundException(ref)
            // Written through a temp file of its own and renamed into place.
            val tmp = File.createTempFile(key, ".tmp", dir)
            tmp.writeBytes(bytes)
            // The final name only appears once all bytes are written, so a reader never opens a
            // half-written cache file.
            tmp.renameTo(file)
        }

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * A wildcard type, since the concrete format isn't known until the bytes are fetched.
     */
    override fun getType(uri: Uri): String = "image/*"

    override fun onCreate(): Boolean = true

    /**
     * The provider exposes files only, so table operations do nothing.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        /** Width requested from the server for cached artwork. */
        const val WIDTH = 320

        /** Accepted reference shape: URL-safe base64 characters, 8 to 2048 of them. */
        private val REF = Regex("^[A-Za-z0-9_-]{8,2048}$")

        /** The source ref the client asked for, or null when it asked for nothing usable. */
        fun refOf(uri: Uri): String? {
            // getPathSegments decodes, so a ref arrives the same way it was written.
            val ref = uri.pathSegments.singleOrNull() ?: return null
            // Any query string rejects the URI, so only a bare single-segment ref of the accepted
            // shape gets through.
            if (!REF.matches(ref) || uri.query != null) return null
            return ref
        }

        /** Builds the artwork URI for an image reference. */
        fun uri(packageName: String, ref: String): Uri =
            Uri.Builder()
                .scheme("content")
                .authority("$packageName.artwork")
                .appendPath(ref)
                .build()
    }
}
