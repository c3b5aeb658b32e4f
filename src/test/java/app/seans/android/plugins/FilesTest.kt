/*
 * Robolectric tests for the SeansFiles, SeansStorage and SeansNetwork page plugins, and for the
 * path, name, read, network-type and music-index rules behind them. FolderDocuments serves a
 * document tree from a temporary folder: a document id is a path under its base, and it answers
 * the queries and documents-protocol calls made against a picked tree. start() registers it under
 * test.documents and makes the music folder whose tree URI every SeansFiles call carries as root.
 * Each test drives plugins through a Page, checks the data or error code of each answer, and then
 * checks the files directly on disk.
 */
package app.seans.android.plugins

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.util.Base64
import app.seans.android.Page
import app.seans.android.ShadowServiceWorkerController
import app.seans.android.code
import app.seans.android.data
import app.seans.android.music.MusicIndex
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.StandIn

/**
 * Tests only: a document tree over a temporary folder, as the device's storage provider serves one. It speaks
 * the documents protocol as a plain provider, since Robolectric's resolver can't reach a DocumentsProvider's queries.
 */
class FolderDocuments : ContentProvider() {
    /**
     * Root of the served tree. Every document id is a path relative to it, so the tree id music
     * names base/music, and a/b/notes.txt under that tree is the file music/a/b/notes.txt.
     */
    val base: File = Files.createTempDirectory("documents").toFile()

    /**
     * Resolves a document or tree-document URI by reading its document id and using it as a path
     * relative to base.
     */
    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    /**
     * Answers both a single-document query and a children listing. Each existing file gets one row
     * holding only the projected columns, or just the document id when no projection is given.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID))
        // A URI ending in children lists the folder's entries in name order. Listing a folder that
        // does not exist makes listFiles return null, and the !! then throws.
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.sorted() else listOf(file(uri))
        // Files that are gone are skipped, so a query for a removed document gives an empty cursor
        // and no row.
        for (f in files.filter { it.exists() }) {
            val values = mapOf(
                Document.COLUMN_DOCUMENT_ID to f.relativeTo(base).path, Document.COLUMN_DISPLAY_NAME to f.name,
                Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
                Document.COLUMN_SIZE to f.length(), Document.COLUMN_LAST_MODIFIED to f.lastModified(), Document.COLUMN_FLAGS to 0x7f,
            )
            // Values are filled in the cursor's column order, and a projected column missing from
            // the map gets null.
            cursor.addRow(cursor.columnNames.map { values[it] })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Handles the provider calls that DocumentsContract's create, rename, move and delete helpers
     * make. Each helper passes the document it acts on under the uri extra.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable<Uri>("uri")!!
        val f = file(uri)
        // The move helper passes no display name, so a moved file keeps its name. Create and
        // rename supply the new name.
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME) ?: f.name
        // made is the new file for create, rename and move. Every other method,
        // android:deleteDocument among them, deletes the document with everything under it and
        // yields null.
        val made = when (method) {
            "android:createDocument" -> File(f, name).also {
                if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) it.mkdir() else it.createNewFile()
            }
            "android:renameDocument" -> File(f.parentFile, name).also { f.renameTo(it) }
            "android:moveDocument" -> File(file(extras.getParcelable("android.content.extra.TARGET_URI")!!), name).also { f.renameTo(it) }
            else -> null.also { f.deleteRecursively() }
        }
        // The helpers read the resulting document's URI back from the uri key. It is built on the
        // same tree URI, with the new file's path relative to base as its id. Delete returns an
        // empty Bundle.
        return Bundle().apply { made?.let { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, it.relativeTo(base).path)) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var documents: FolderDocuments
    private lateinit var root: String

    @Before
    fun start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The authority is test.documents, the same one the root tree URI names, so resolver calls
        // on that URI reach this provider.
        documents = Robolectric.buildContentProvider(FolderDocuments::class.java).create("test.documents").get()
        File(documents.base, "music").mkdir()
        root = DocumentsContract.buildTreeDocumentUri("test.documents", "music").toString()
    }

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    /**
     * Decodes an answer's base64 data field as text, the reverse of b64.
     */
    private fun text(answer: JSONObject) = String(Base64.decode(answer.data().getString("data"), Base64.NO_WRAP))

    @Test
    fun filesInAPickedFolderAreWrittenReadMovedAndRemoved() {
        val page = Page()
        // Adds root to the options of a SeansFiles call. JSONObject.put returns the same object,
        // so the caller's options object is changed in place.
        val files = { method: String, options: JSONObject -> page.call("SeansFiles", method, options.put("root", root)) }
        // Starts a pick without waiting and waits for the activity the plugin launches. It then
        // answers that activity with the given result and only after that collects the pick's
        // answer, which cannot come before the activity result.
        fun pick(result: Int, data: Intent?): JSONObject {
            val call = page.send("SeansFiles", "pick")
            val asked = page.await { shadowOf(page.activity).nextStartedActivityForResult }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
            shadowOf(page.activity).receiveResult(asked.intent, result, data)
            return page.answer(call)
        }
        // A successful pick answers with the picked tree URI and its display name, here the folder
        // name music.
        assertEquals(listOf(root, "music"), pick(Activity.RESULT_OK, Intent().setData(Uri.parse(root))).data().let { listOf(it.getString("root"), it.getString("name")) })
        // A cancelled picker gives the ECANCELED code instead of data.
        assertEquals("ECANCELED", pick(Activity.RESULT_CANCELED, null).code())
        // The folders a and b do not exist yet; the check below shows the write creates them.
        files("write", JSONObject().put("path", "a/b/notes.txt").put("data", b64("hello"))).data()
        // With append the second write adds to the end instead of replacing the file, giving hello
        // world.
        files("write", JSONObject().put("path", "a/b/notes.txt").put("data", b64(" world")).put("append", true)).data()
        assertEquals("hello world", File(documents.base, "music/a/b/notes.txt").readText())
        // Offset 6 in the 11 bytes leaves 5 bytes, so a length of 50 running past the end yields
        // just world.
        assertEquals("world", text(files("read", JSONObject().put("path", "a/b/notes.txt").put("offset", 6).put("length", 50))))
        files("rename", JSONObject().put("from", "a/b/notes.txt").put("to", "a/b/letter.txt")).data()
        // Renaming into c, which does not exist yet, moves the file there. The checks below find
        // it in c and find that it is the only entry.
        files("rename", JSONObject().put("from", "a/b/letter.txt").put("to", "c/monday.txt")).data()
        assertEquals("hello world", File(documents.base, "music/c/monday.txt").readText())
        assertEquals(listOf("monday.txt"), File(documents.base, "music/c").list()!!.toList())
        files("remove", JSONObject().put("path", "c/monday.txt")).data()
        // Reading a removed file is no error: the answer has data but no data field.
        assertFalse(files("read", JSONObject().put("path", "c/monday.txt")).data().has("data"))
        // Paths that climb out, start with a slash or use a backslash are refused with EINVAL.
        for (bad in listOf("../x", "/x", "a\\x")) assertEquals("EINVAL", files("read", JSONObject().put("path", bad)).code())
        files("free", JSONObject()).data()
        // Called without the files wrapper, so its root is a string that is not a tree URI, and
        // the call is refused with EINVAL.
        assertEquals("EINVAL", page.call("SeansFiles", "free", JSONObject().put("root", "not a tree")).code())
    }


    @Test
    fun storageLocationsHoldFilesAndAdoptPickedOnes() {
        val page = Page()
        // Adds the internal location, the first one the locations call lists, to a SeansStorage
        // call.
        val storage = { method: String, options: JSONObject -> page.call("SeansStorage", method, options.put("location", "internal")) }
        val name = { n: String -> JSONObject().put("name", n) }
        assertEquals("internal", page.call("SeansStorage", "locations").data().getJSONArray("locations").getJSONObject(0).getString("id"))
        // Registers 100 blocks in all, 50 free and 40 available for the internal folder.
        // Robolectric's StatFs shadow counts 4096-byte blocks.
        ShadowStatFs.registerStats(Locations.find(app, "internal")!!.dir, 100, 50, 40)
        val free = storage("free", JSONObject()).data()
        // free is the available count, not the free one: 40 × 4096 = 163840 bytes. total is 100 ×
        // 4096 = 409600 bytes.
        assertEquals(listOf(40L * 4096, 100L * 4096), listOf(free.getLong("free"), free.getLong("total")))
        storage("writeAt", name("a.bin").put("data", b64("hello world"))).data()
        // Writing five bytes at offset 6 of the 11-byte hello world overwrites in place. The
        // result is hello there, still 11 bytes, as the size check below confirms.
        storage("writeAt", name("a.bin").put("offset", 6).put("data", b64("there"))).data()
        assertEquals("there", text(storage("readAt", name("a.bin").put("offset", 6).put("length", 100))))
        // An offset past the end reads as empty data, not as an error.
        assertEquals("", text(storage("readAt", name("a.bin").put("offset", 50).put("length", 5))))
        assertEquals(11, storage("size", name("a.bin")).data().getLong("size"))
        storage("remove", name("a.bin")).data()
        assertFalse(storage("size", name("a.bin")).data().has("size"))
        // A name that leaves the location is refused with EINVAL. A location that is not known,
        // such as sd:gone below, is refused with ENOENT.
        assertEquals("EINVAL", storage("size", name("../a.bin")).code())
        assertEquals("ENOENT", page.call("SeansStorage", "size", name("a.bin").put("location", "sd:gone")).code())

        File(documents.base, "music/song.wav").writeText("la la la")
        // The listener is attached before adopting, so the copy's adoptProgress events are caught.
        val progress = page.listen("SeansStorage", "adoptProgress")
        // Copies song.wav from the picked tree into the internal location under name, along with
        // the SHA-256 of the content just written.
        val adopt = name("song.wav").put("root", root).put("path", "song.wav").put("sha256", StandIn.sha256("la la la".toByteArray()))
        assertEquals(true, storage("adopt", adopt).data().getBoolean("ok"))
        // The last progress event reports all 8 bytes of la la la.
        assertEquals(8, page.await { progress().lastOrNull() }.getLong("bytes"))
        File(documents.base, "music/song.wav").writeText("do re mi")
        // The source now holds other bytes, so the same call with the old hash is refused. ok is
        // false, and sha256 carries the hash of what was read.
        val refused = storage("adopt", adopt).data()
        assertEquals(listOf(false, StandIn.sha256("do re mi".toByteArray())), listOf(refused.getBoolean("ok"), refused.getString("sha256")))
        val kept = File(Locations.find(app, "internal")!!.dir, "song.wav")
        // The refused copy leaves the file adopted earlier unchanged.
        assertEquals("la la la", kept.readText())

        val row = { key: String, file: String -> JSONObject().put("key", key).put("title", key).put("location", "internal").put("name", file) }
        // Of the two rows, only k1's file exists in the location.
        storage("setMusicIndex", JSONObject().put("tracks", JSONArray().put(row("k1", "song.wav")).put(row("k2", "absent.wav")))).data()
        // Only the track whose file exists is read back, as a File in the internal location.
        assertEquals(listOf(kept), MusicIndex.read(app).map { it.file })
    }

    @Test
    fun theNetworkStatusAndEachActualChangeReachThePage() {
        // Sets the network that Robolectric reports before the Page starts, so the first status is
        // wifi.
        Page.network(NetworkCapabilities.TRANSPORT_WIFI)
        val page = Page()
        val changes = page.listen("SeansNetwork", "change")
        assertEquals("wifi", page.call("SeansNetwork", "status").data().getString("type"))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // The same cellular change is delivered twice. Each time every registered callback gets
        // onAvailable and then the new capabilities.
        for (transport in listOf(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_CELLULAR)) {
            Page.network(transport)
            shadowOf(connectivity).networkCallbacks.forEach {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
            }
        }
        // Only actual changes reach the page: the starting wifi status is not reported, and the
        // repeated cellular one arrives once.
        assertEquals(listOf("cellular"), changes().map { it.getString("type") })
    }

    @Test
    fun pathsNamesReadsAndNetworkTypesFollowTheirRules() {
        // Refused paths: a leading slash, a backslash, an empty, . or .. segment, and a NUL
        // character. Each bad path also serves as the assertion message.
        for (bad in listOf("/a", "a\\b", "a//b", "a/./b", "a/../b", "a\u0000")) assertThrows(bad, IllegalArgumentException::class.java) { Tree.segments(bad) }
        assertEquals(listOf("a", "b.txt"), Tree.segments("a/b.txt"))
        // A bare name may not be empty, . or .., and may not hold a slash or a backslash.
        for (bad in listOf("", ".", "..", "a/b", "a\\b")) assertFalse(bad, Locations.isBareName(bad))
        // A 95-byte file holding the bytes 0 to 94.
        val f = File.createTempFile("read", ".bin").apply { writeBytes(ByteArray(95) { it.toByte() }) }
        // Reading 100 bytes from offset 90 of 95 is cut to the 5 bytes that remain.
        assertEquals(5, StoragePlugin.readAt(f, 90, 100)!!.size)
        // A negative length reads nothing instead of failing, and a missing file reads as null.
        assertEquals(0, StoragePlugin.readAt(f, 10, -1)!!.size)
        assertEquals(null, StoragePlugin.readAt(File(f.path + ".none"), 0, 1))
        // Builds NetworkCapabilities with only the given transports and capabilities, through the
        // Robolectric shadow.
        val caps = { transports: List<Int>, capabilities: List<Int> -> ShadowNetworkCapabilities.newInstance().also { c ->
            transports.forEach { shadowOf(c).addTransportType(it) }
            capabilities.forEach { shadowOf(c).addCapability(it) }
        } }
        val wifi = NetworkCapabilities.TRANSPORT_WIFI
        // Ethernet wins over wifi when a network has both.
        assertEquals("ethernet", NetworkPlugin.typeOf(caps(listOf(wifi, NetworkCapabilities.TRANSPORT_ETHERNET), emptyList())))
        // A VPN alone counts as wifi when it is unmetered and as unknown otherwise. Null
        // capabilities give none.
        assertEquals("wifi", NetworkPlugin.typeOf(caps(listOf(NetworkCapabilities.TRANSPORT_VPN), listOf(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))))
        assertEquals("unknown", NetworkPlugin.typeOf(caps(listOf(NetworkCapabilities.TRANSPORT_VPN), emptyList())))
        assertEquals("none", NetworkPlugin.typeOf(null))
        // Only the first row is usable. The second has an empty key, the third lacks a name, and 7
        // and s are not objects.
        val rows = """[{"key":"k","name":"n.wav","album":{"id":"","name":"A"}},{"key":"","name":"x"},{"key":"k2"},7,"s"]"""
        // An album id given as an empty string comes back as null, while the album name is kept.
        assertEquals(listOf(Triple("k", null, "A")), MusicIndex.parse(rows).map { Triple(it.key, it.albumId, it.albumName) })
        // Text that is not JSON parses to an empty list instead of throwing.
        assertEquals(emptyList<Any>(), MusicIndex.parse("not json"))
    }
}
