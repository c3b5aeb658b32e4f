package app.seans.android.plugins

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

internal class Tree(private val context: Context, val id: String) {

  private val root: DocumentFile = DocumentFile.fromTreeUri(context, Uri.parse(id))
    ?: throw IllegalArgumentException("not a document tree")

  val name: String get() = root.name ?: ""

  /** Existing entry at `path`, or null. Path `""` is the tree itself. */
  fun find(path: String): DocumentFile? {
    var node: DocumentFile = root
    for (segment in segments(path)) node = node.findFile(segment) ?: return null
    return node
  }

  /** The folder at `path`, creating any missing folders along the way. */
  fun folder(path: String): DocumentFile {
    var node: DocumentFile = root
    for (segment in segments(path)) {
      val existing = node.findFile(segment)
      node = if (existing == null) {
        node.createDirectory(segment) ?: throw IOException("cannot create $segment")
      } else {
        if (!existing.isDirectory) throw IOException("$segment is a file")
        existing
      }
    }
    return node
  }

  /** The file at `path` for writing, creating it; parents created too. */
  fun fileForWrite(path: String): DocumentFile {
    val parts = segments(path)
    if (parts.isEmpty()) throw IllegalArgumentException("no file name")
    val dir = folder(parts.dropLast(1).joinToString("/"))
    val name = parts.last()
    // An existing file is reused as it is, but a folder with that name is an error.
    return dir.findFile(name)?.also {
      if (it.isDirectory) throw IOException("$name is a folder")
    } ?: dir.createFile("application/octet-stream", name)
    ?: throw IOException("cannot create $name")
  }

  fun open(path: String): InputStream? {
    val file = find(path)?.takeIf { it.isFile } ?: return null
    return context.contentResolver.openInputStream(file.uri)
  }

  /** Up to `length` bytes at `offset`; empty past the end of the file. */
  fun read(path: String, offset: Long, length: Int): ByteArray? {
    val file = find(path)?.takeIf { it.isFile } ?: return null
    val pfd = context.contentResolver.openFileDescriptor(file.uri, "r") ?: return null
    pfd.use {
      FileInputStream(it.fileDescriptor).channel.use { channel ->
        var position = offset
        // An offset at or past the end gives an empty array, while null means there is no such
        // file.
        if (position >= channel.size()) return ByteArray(0)
        // Caps the buffer at the bytes left, so it can be filled exactly: size 100, offset 90,
        // length 50 gives 10 bytes.
        val buffer = ByteBuffer.allocate(minOf(length.toLong(), channel.size() - offset).toInt())
        while (buffer.hasRemaining()) {
          val read = channel.read(buffer, position)
          if (read < 0) break
          position += read
        }
        // Trims the array if the channel hits end of file before the buffer is full.
        return buffer.array().copyOf(buffer.position())
      }
    }
  }

  fun write(path: String, data: ByteArray, append: Boolean) {
    val file = fileForWrite(path)
    // "wt" truncates the file, "wa" appends to it.
    val mode = if (append) "wa" else "wt"
    (context.contentResolver.openOutputStream(file.uri, mode)
      ?: throw IOException("cannot open $path"))
      .use { it.write(data) }
  }

  fun rename(from: String, to: String) {
    var node = find(from) ?: throw FileNotFoundException(from)
    val target = segments(to)
    if (target.isEmpty()) throw IllegalArgumentException("no file name")
    val fromParent = segments(from).dropLast(1)
    // The old entry at the target is deleted first so the move or rename does not clash with it;
    // the same path is skipped so the source is not deleted.
    if (from != to) find(to)?.delete() // overwrite semantics
    if (fromParent != target.dropLast(1)) {
      // Different parent folder: move the document there first.
      val targetDir = folder(target.dropLast(1).joinToString("/"))
      val sourceParentUri = (find(fromParent.joinToString("/")) ?: throw FileNotFoundException(from)).uri
      val moved = DocumentsContract.moveDocument(
        context.contentResolver, node.uri, sourceParentUri, targetDir.uri,
      ) ?: throw IOException("cannot move $from")
      // The move returns a new URI, and the old node no longer points at the document, so later
      // steps use the moved one.
      node = DocumentFile.fromSingleUri(context, moved) ?: throw IOException("cannot move $from")
    }
    // After a move the name may already match, so it is only renamed when it differs, through the
    // document's uri, since a moved document's single-uri DocumentFile can't rename.
    if (node.name != target.last() && DocumentsContract.renameDocument(context.contentResolver, node.uri, target.last()) == null) {
      throw IOException("cannot rename $from")
    }
  }

  fun remove(path: String) {
    val node = find(path) ?: return
    if (!node.delete()) throw IOException("cannot remove $path")
  }

  fun free(): Long? = runCatching {
    // Tree document ids look like "primary:Docs"; the part before ':' names the volume.
    val treeDocId = DocumentsContract.getTreeDocumentId(Uri.parse(id))!!
    val volume = treeDocId.substringBefore(':')
    val dir = if (volume == "primary") {
      Environment.getExternalStorageDirectory()!!
    } else {
      val storageManager = context.getSystemService(StorageManager::class.java)
      storageManager.storageVolumes.firstOrNull { it.uuid == volume }
        ?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.directory else null }
        ?: File("/storage/$volume")
    }
    // Any failure above, including the !! checks, makes free() return null.
    StatFs(dir.path).availableBytes
  }.getOrNull()

  companion object {
    fun segments(path: String): List<String> {
      if (path.isEmpty()) return emptyList()
      if (path.startsWith("/") || path.contains('\\') || path.contains('\u0000')) {
        throw IllegalArgumentException("bad path")
      }
      val parts = path.split('/')
      // Reject escapes before any SAF lookup.
      if (parts.any { it.isEmpty() || it == "." || it == ".." }) {
        throw IllegalArgumentException("bad path")
      }
      return parts
    }
  }
}
