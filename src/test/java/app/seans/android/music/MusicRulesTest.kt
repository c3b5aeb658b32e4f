/*
 * Tests the rules behind the music browser on plain JVM objects: merging sorted pages from several
 * sources, folding root tabs under "more", deciding which controllers are trusted, caching search
 * results, mapping an offline start and cycling repeat modes. FakeApi returns a fixed search list
 * and counts searches, and NoRecent keeps no history. session() wires a MusicTree and a
 * MusicSession around them with an executor that runs each task inline on the calling thread, so
 * search and set have finished when they return.
 */
package app.seans.android.music

import java.text.Collator
import java.util.Locale
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A server with a fixed library: searches are counted. */
private class FakeApi(override var signedIn: Boolean = true) : MusicApi {
    /**
     * Tests read this count to tell a cached page from a fresh server call.
     */
    var searches = 0
    var found = listOf<Card>()
    override fun musicLibraries() = emptyList<String>()
    override fun libraryPage(libraryId: String, view: String, cursor: String?, limit: Int) = Page(emptyList(), null)
    override fun search(query: String): List<Card> { searches++; return found }
    override fun playlists() = emptyList<Playlist>()
    override fun playlist(id: String) = emptyList<Card>()
    /**
     * The queue and playback calls throw, so any use of them by these rules would fail the test at
     * once.
     */
    override fun replaceQueue(source: Source, startItemId: String?) = throw UnsupportedOperationException()
    override fun addToQueue(source: Source, where: String) = throw UnsupportedOperationException()
    override fun queue() = throw UnsupportedOperationException()
    override fun startPlayback(itemId: String, startS: Double) = throw UnsupportedOperationException()
    override fun patchQueue(currentId: String?, positionS: Double, playing: Boolean?, shuffle: Boolean?, repeat: String?) {}
    override fun progress(itemId: String, sessionId: String, positionS: Double, paused: Boolean) {}
    override fun stop(itemId: String, sessionId: String, positionS: Double) {}
    override fun image(ref: String, width: Int): ByteArray? = null
    override fun children(itemId: String) = emptyList<Card>()
}

private object NoRecent : Recent {
    override fun add(node: Node) {}
    override fun list() = emptyList<Node>()
}

class MusicRulesTest {
    private fun card(name: String) = Card(id = name, kind = "track", name = name)

    private fun session(api: FakeApi, offline: List<IndexTrack> = emptyList()): MusicSession {
        val tree = MusicTree(api, { offline }, NoRecent, Labels("Sign in"))
        // Executor { it.run() } runs each submitted task immediately on the caller's thread.
        return MusicSession(api, tree, { offline }, NoRecent, { true }, Executor { it.run() })
    }

    @Test
    fun mergedPagesFollowTheCollatorAndFetchOnlyWhatIsAsked() {
        val fetched = mutableListOf<String?>()
        // Every fetch is logged with its source letter and cursor. This source yields two cards,
        // then an empty page whose cursor is "3", then Zappa with a null cursor.
        val first = { cursor: String? ->
            fetched += "a$cursor"
            when (cursor) {
                null -> Page(listOf(card("Ábba"), card("Can")), "2")
                "2" -> Page(emptyList(), "3")
                else -> Page(listOf(card("Zappa")), null)
            }
        }
        val second = { cursor: String? -> fetched += "b$cursor"; Page(listOf(card("abba"), card("Beta")), "") }
        // PRIMARY strength ignores case and accents, so "Ábba" and "abba" compare equal; the
        // merged page keeps "Ábba", from the first source, ahead.
        val collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.PRIMARY }
        val pager = MergedPager(listOf(first, second), collator)
        assertEquals(listOf("Ábba", "abba"), pager.page(0, 2).map { it.name })
        // Page 0 of size 2 needs only the first page of each source.
        assertEquals(listOf("anull", "bnull"), fetched)
        assertEquals(listOf("Beta", "Can"), pager.page(1, 2).map { it.name })
        assertEquals(listOf("Zappa"), pager.page(2, 2).map { it.name })
        assertEquals(emptyList<Card>(), pager.page(3, 2))
        // Pages 1 and 2 pulled the empty page a2 and then a3 to reach Zappa, and page 3, past the
        // end, fetched nothing more.
        assertEquals(listOf("anull", "bnull", "a2", "a3"), fetched)
    }

    @Test
    fun tabsPastTheLimitFoldUnderMore() {
        val api = FakeApi()
        val tree = MusicTree(api, { emptyList() }, NoRecent, Labels("Sign in"))
        // With a limit of 3, the root shows two tabs plus "more", which holds the other three.
        // With a limit of 5, all five tabs fit and "more" is empty.
        assertEquals(listOf("recent", "artists", "more"), tree.children("root", 0, 50, 3).map { it.id })
        assertEquals(listOf("albums", "playlists", "downloads"), tree.children("more", 0, 50, 3).map { it.id })
        assertEquals(5, tree.children("root", 0, 50, 5).size)
        assertEquals(emptyList<Node>(), tree.children("more", 0, 50, 5))
        api.signedIn = false
        // Signed out, the root offers only downloads and a sign-in entry, and an online tab such
        // as "artists" has no children.
        assertEquals(listOf("downloads", "sign-in"), tree.children("root", 0, 50, 3).map { it.id })
        assertEquals(emptyList<Node>(), tree.children("artists", 0, 50))
    }

    @Test
    fun onlyTheSystemThisAppAndListedSignaturesAreTrusted() {
        val gearhead = "com.google.android.projection.gearhead"
        val digest = "1ca0f9b2d2bf534f4e1b6015da3737d801bcfd691af55c9537f58f9bd960201d"
        // The check lambda gets a package name and a byte array; this one renders the bytes as
        // lowercase hex and compares them with the listed digest.
        val signedWithTheListedKey = { _: String, sha: ByteArray -> sha.joinToString("") { "%02x".format(it) } == digest }
        // A true second argument trusts any package, and the app's own package is trusted whatever
        // the check says.
        assertTrue(MusicSession.trusted("any", true, "app.seans.android") { _, _ -> false })
        assertTrue(MusicSession.trusted("app.seans.android", false, "app.seans.android") { _, _ -> false })
        assertTrue(MusicSession.trusted(gearhead, false, "app.seans.android", signedWithTheListedKey))
        assertFalse(MusicSession.trusted(gearhead, false, "app.seans.android") { _, _ -> false })
        // A check that throws SecurityException counts as untrusted rather than failing the call.
        assertFalse(MusicSession.trusted(gearhead, false, "app.seans.android") { _, _ -> throw SecurityException() })
        // A matching digest is not enough for a package that is not listed.
        assertFalse(MusicSession.trusted("com.example.car", false, "app.seans.android", signedWithTheListedKey))
    }

    @Test
    fun searchPagesReuseTheResultsUntilTheSessionChanges() {
        val api = FakeApi().apply { found = listOf("Cerberus", "Ceres", "Cello").map { Card(it, "track", it) } }
        val music = session(api)
        // The count makes the one server search. Pages 0 and 1 of size 2 slice the three cached
        // cards, and page 5 lies past the end, so the total stays at one search.
        assertEquals(3, music.searchCount("ce"))
        assertEquals(listOf("track:Cerberus", "track:Ceres"), music.search("ce", 0, 2).map { it.id })
        assertEquals(listOf("track:Cello"), music.search("ce", 1, 2).map { it.id })
        assertEquals(emptyList<Node>(), music.search("ce", 5, 2))
        assertEquals(1, api.searches)
        // After sessionChanged(true), the next page and the next count each call the server again,
        // raising the total to 2 and then 3.
        music.sessionChanged(true)
        music.search("ce", 0, 2)
        assertEquals(2, api.searches)
        assertEquals(3, music.searchCount("ce"))
        assertEquals(3, api.searches)
    }

    @Test
    fun anOfflineStartIsMappedPastTracksWithoutAFile() {
        // The track number is the key's last digit, and a File is attached only when file is true.
        fun track(key: String, file: Boolean) = IndexTrack(key, "tr-$key", key, null, "al", "Album", 1, key.last() - '0', 60, "internal", "$key.wav", "",
            if (file) java.io.File("$key.wav") else null)
        val music = session(FakeApi(signedIn = false), listOf(track("t1", false), track("t2", true), track("t3", true)))
        // t1 has no file, so it is dropped. Starting at t3 within album "al" leaves [t2, t3] with
        // index 1.
        val start = music.set("dl:t3/dlalbum:al", null)
        assertEquals(listOf("dl:t2", "dl:t3"), start.tracks.map { it.mediaId })
        assertEquals(1, start.index)
        // A server track id while signed out maps to an empty Start.
        assertEquals(Start(emptyList(), 0, 0), music.set("track:x", null))
    }

    @Test
    fun repeatCyclesOffAllOne() {
        // nextRepeat maps 0 to 2, 2 to 1 and 1 to 0. With repeatName's 0 off, 1 one and 2 all,
        // that gives the cycle off, all, one, off.
        assertEquals(listOf(2, 1, 0), listOf(0, 2, 1).map(MusicSession::nextRepeat))
        assertEquals(listOf("off", "one", "all"), listOf(0, 1, 2).map(MusicSession::repeatName))
    }
}
