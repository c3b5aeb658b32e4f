package app.seans.android.plugins

import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/** Whether [error], or any cause of it, is a full drive (ENOSPC). */
fun isNoSpace(error: Throwable): Boolean = generateSequence(error) { it.cause }.any {
    (it is ErrnoException && it.errno == OsConstants.ENOSPC) ||
        it.message?.let { m -> "ENOSPC" in m || "No space left on device" in m } == true
}

/** Copies [input] to [output] and answers the lowercase hex SHA-256 of the bytes, telling
 *  [onCopied] the running total after each chunk. */
fun copyHashing(input: InputStream, output: OutputStream, onCopied: (Long) -> Unit): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        digest.update(buffer, 0, read)
        copied += read
        onCopied(copied)
    }
    return hex(digest.digest())
}

/** The lowercase hex SHA-256 of [file]'s bytes. */
fun sha256(file: File): String = file.inputStream().use { copyHashing(it, OutputStream.nullOutputStream()) {} }

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
