/*
 * Runs SeansMusicService under Robolectric and talks to it through a real MediaBrowser, checking
 * browsing, playback, search, custom commands, controller trust and voice search against the
 * StandIn server. Each test builds the service, binds its binder to its component, connects a
 * browser and requests the library root, optionally with a root tab limit. Page drives the app's
 * plugins, which the tests use to sign in, sign out, write download files and index them. Player
 * progress and server reports advance on the main looper, so until() idles that looper in 50 ms
 * steps while polling, and get() waits for futures through page.await. A listener collects
 * children-changed parent ids and the latest search count for the assertions.
 */
package app.seans.android.music

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import app.seans.android.Page
import app.seans.android.ShadowServiceWorkerController
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MusicServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.shared
    /**
     * Set in start() before each test, since Page is created only after the network and storage
     * state are prepared.
     */
    private lateinit var page: Page
    /**
     * Parent ids from onChildrenChanged, in the order they arrive; tests clear it before waiting
     * for a new notice.
     */
    private val changed = mutableListOf<String>()
    /**
     * -1 until the first onSearchResultChanged arrives, so a wait for a real count cannot pass
     * early.
     */
    private var searchCount = -1
    /**
     * Holds the controller of every service built during a test, so that each one is destroyed
     * before the next is built and after the test.
     */
    private val services = mutableListOf<ServiceController<SeansMusicService>>()

    @Before
    fun start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Page.network(NetworkCapabilities.TRANSPORT_WIFI)
        page = Page()
    }

    @After
    fun stop() = services.forEach { it.destroy() }

    /**
     * page.await keeps polling while the block returns null, so this returns the future's value
     * once it is done.
     */
    private fun <T> get(future: ListenableFuture<T>): T = page.await { if (future.isDone) future.get() else null }

    /** Waits while the clock runs, so the player and its reports move on. */
    private fun until(ready: () -> Boolean) =
        page.await { if (ready()) true else null.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }

    /** The service as the system starts it, and a browser connected to it from [context]. */
    private fun browser(limit: Int = 0, context: Context = app): MediaBrowser {
        // The media session's id is unique a process: one service at a time.
        services.forEach { it.destroy() }
        services.clear()
        // create() runs the service's onCreate; the controller is kept for destruction.
        val service = Robolectric.buildService(SeansMusicService::class.java).create().also { services += it }.get()
        val component = ComponentName(app, SeansMusicService::class.java)
        // Registers the service's binder for its component, so that the browser's bind reaches
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val listener = object : MediaBrowser.Listener {
            override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) { changed += parentId }
            override fun onSearchResultChanged(browser: MediaBrowser, query: String, itemCount: Int, params: LibraryParams?) { searchCount = itemCount }
        }
        val browser = get(MediaBrowser.Builder(context, SessionToken(app, component)).setListener(listener).buildAsync())
        val extras = Bundle().apply { putInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", limit) }
        get(browser.getLibraryRoot(LibraryParams.Builder().setExtras(extras).build()))
        return browser
    }

    /**
     * value!! holds only for a successful result; a refused request fails here.
     */
    private fun MediaBrowser.children(id: String, index: Int = 0, size: Int = 50): List<MediaItem> = get(getChildren(id, index, size, null)).value!!
    private fun List<MediaItem>.ids() = map { it.mediaId }
    private fun List<MediaItem>.titles() = map { it.mediaMetadata.title.toString() }
    /**
     * Reads the player's current playlist as the browser sees it.
     */
    private fun MediaBrowser.items() = (0 until mediaItemCount).map { getMediaItemAt(it) }

    /**
     * Only one id is set, and the service expands it into a full queue; tests wait on
     * mediaItemCount to see that happen.
     */
    private fun MediaBrowser.playId(mediaId: String) {
        setMediaItem(MediaItem.Builder().setMediaId(mediaId).build())
        prepare()
        play()
    }

    /** Downloads two tracks of Yeti as the page does and indexes them with one that is missing. */
    private fun download() {
        // Builds each entry in the shape that setMusicIndex takes: the track key, the server item
        // id, album, disc and track numbers, location and file name.
        fun track(key: String, title: String, trackNo: Int, name: String) = JSONObject().put("key", key).put("itemId", "tr-$key")
            .put("title", title).put("artist", "Ámon Düül").put("album", JSONObject().put("id", "al-yeti").put("name", "Yeti"))
            .put("discNumber", 1).put("trackNumber", trackNo).put("durationS", 1).put("location", "internal").put("name", name)
            .put("contentType", "audio/wav")
        for (name in listOf("cerberus.wav", "soap.wav")) {
            // Both files hold the same StandIn WAV, sent as base64 without line breaks.
            val data = android.util.Base64.encodeToString(StandIn.wav(), android.util.Base64.NO_WRAP)
            assertTrue(page.call("SeansStorage", "writeAt", JSONObject().put("location", "internal").put("name", name).put("data", data)).getBoolean("success"))
        }
        val tracks = JSONArray().put(track("k2", "Cerberus", 2, "cerberus.wav")).put(track("k1", "Soap Shop Rock", 1, "soap.wav"))
            .put(track("k3", "Yeti Talks to Yogi", 3, "missing.wav"))
        assertTrue(page.call("SeansStorage", "setMusicIndex", JSONObject().put("tracks", tracks)).getBoolean("success"))
    }

    @Test
    fun browsesAndPlaysTheServerLibrary() {
        page.signIn(server)
        val browser = browser(limit = 3)
        assertEquals(listOf("recent", "artists", "more"), browser.children("root").ids())
        assertEquals(listOf("albums", "playlists", "downloads"), browser.children("more").ids())
        assertEquals(listOf("Ámon Düül", "Beta Band", "Can"), browser.children("artists", 0, 3).titles())
        // With pages of three, page 1 holds just the fourth artist.
        assertEquals(listOf("Dead Can Dance"), browser.children("artists", 1, 3).titles())
        assertEquals(listOf("Aion", "Future Days", "Hot Shots II", "Yeti"), browser.children("albums").titles())
        assertEquals(listOf("album:al-yeti"), browser.children("artist:ar-amon").ids())
        assertEquals(listOf("Soap Shop Rock", "Cerberus", "Yeti Talks to Yogi"), browser.children("album:al-yeti").titles())
        assertEquals(listOf("playlist:pl-road"), browser.children("playlists").ids())

        // A track id followed by its album id plays the track within that album. The queue gets
        // all three tracks, with this one at index 1.
        browser.playId("track:tr-yeti-1-2/album:al-yeti")
        until { browser.mediaItemCount == 3 && browser.currentMediaItemIndex == 1 }
        // The player resolves the track's stream through a playback plan on the server.
        until { "tr-yeti-1-2" in server.plans.values && server.requests.any { it.second.startsWith("/stream/") } }
        val queue = server.currentQueue
        // The server queue's current id matches its second entry, in step with local index 1.
        assertEquals(queue.getJSONArray("entries").getJSONObject(1).getString("id"), queue.getString("currentId"))
        assertEquals(listOf("Continue: Cerberus", "Yeti"), browser.children("recent").titles())

        browser.addMediaItem(MediaItem.Builder().setMediaId("track:tr-hot-1").build())
        // The added item reaches the server queue, and the local copy takes a "qe:" id once it is
        // synced.
        until { server.currentQueue.getJSONArray("entries").length() == 4 && browser.items().last().mediaId.startsWith("qe:") }
        assertEquals(4, browser.mediaItemCount)
    }

    @Test
    fun signInAndOutRefreshTheRootAndSignOutDropsOnlineEntries() {
        page.signIn(server)
        val browser = browser()
        get(browser.subscribe("root", null))
        browser.playId("album:al-future")
        until { browser.mediaItemCount == 2 }
        page.call("SeansSecrets", "signOut")
        // Signing out empties the player's queue and sends a root change.
        until { browser.mediaItemCount == 0 && "root" in changed }
        assertEquals(listOf("downloads", "sign-in"), browser.children("root").ids())
        changed.clear()
        page.signIn(server)
        until { "root" in changed }
        // Signing in again sends another root change and restores all five tabs, since the limit
        // is 0.
        assertEquals(5, browser.children("root").size)
    }

    @Test
    fun signedOutTheDownloadsBrowseAndPlay() {
        download()
        val browser = browser()
        // No one signed in, so only the downloads are offered.
        assertEquals(listOf("downloads", "sign-in"), browser.children("root").ids())
        assertEquals(listOf("Yeti"), browser.children("downloads").titles())
        assertEquals(listOf("Soap Shop Rock", "Cerberus"), browser.children("dlalbum:al-yeti").titles())
        browser.playId("dl:k2/dlalbum:al-yeti")
        until { browser.mediaItemCount == 2 }
        // Playing k2 within its downloaded album queues both files on disk, with k2 at index 1;
        // the missing k3 is left out.
        assertEquals(listOf("dl:k1", "dl:k2"), browser.items().ids())
        assertEquals(1, browser.currentMediaItemIndex)
    }

    @Test
    fun searchCountsThenPagesOnlineAndOfflineHits() {
        download()
        page.signIn(server)
        val browser = browser()
        get(browser.search("cerberus", null))
        // search() only announces the hit count, which arrives through the listener; the two hits
        // are one online and one downloaded.
        until { searchCount == 2 }
        assertEquals(listOf("track:tr-yeti-1-2"), get(browser.getSearchResult("cerberus", 0, 1, null)).value!!.ids())
        // Paged by one, the online hit comes first and the downloaded hit second.
        assertEquals(listOf("dl:k2/dlalbum:al-yeti"), get(browser.getSearchResult("cerberus", 1, 1, null)).value!!.ids())
        assertEquals("Cerberus", get(browser.getItem("track:tr-yeti-1-2")).value!!.mediaMetadata.title.toString())
    }

    @Test
    fun shuffleRepeatAndReportsReachTheServerQueue() {
        page.signIn(server)
        val browser = browser()
        browser.playId("album:al-yeti")
        until { browser.mediaItemCount == 3 }
        get(browser.sendCustomCommand(SessionCommand("seans.repeat", Bundle.EMPTY), Bundle.EMPTY))
        // One repeat command moves from off to all, and the wait covers both the player and the
        // server queue.
        until { browser.repeatMode == Player.REPEAT_MODE_ALL && server.currentQueue.optString("repeat") == "all" }
        get(browser.sendCustomCommand(SessionCommand("seans.shuffle", Bundle.EMPTY), Bundle.EMPTY))
        until { browser.shuffleModeEnabled && server.currentQueue.optBoolean("shuffle") }

        val first = server.currentQueue.getJSONArray("entries").getJSONObject(0).getJSONObject("item").getString("id")
        // A progress report for the first entry must reach the server before skipping, and the
        // skip then sends a stop report for that entry.
        until { server.reports.any { it.getString("report") == "progress" && it.getString("itemId") == first } }
        browser.seekToNextMediaItem()
        until { server.reports.any { it.getString("report") == "stop" && it.getString("itemId") == first } }
    }

    @Test
    fun playbackResumesTheServerQueue() {
        page.signIn(server)
        browser().apply { playId("playlist:pl-road"); until { mediaItemCount == 3 } }
        // Rebuilding the service starts it with an empty player, and play() then restores the
        // three tracks from the server queue.
        val browser = browser()
        assertEquals(0, browser.mediaItemCount)
        browser.play()
        until { browser.mediaItemCount == 3 }
        assertEquals(listOf("Spray", "Squares", "Soap Shop Rock"), browser.items().titles())
    }

    @Test
    fun aControllerThatIsNotTrustedGetsNoLibrary() {
        page.signIn(server)
        val other = object : ContextWrapper(app) {
            // A package other than the app's own and not listed makes the controller untrusted, so
            // it is refused the library.
            override fun getPackageName() = "com.example.other"
        }
        val browser = browser(context = other)
        assertEquals(LibraryResult.RESULT_ERROR_PERMISSION_DENIED, get(browser.getChildren("root", 0, 10, null)).resultCode)
    }

    @Test
    fun voiceSearchQueuesTheFirstMatchAndPlays() {
        page.signIn(server)
        val browser = browser()
        val search = Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(android.app.SearchManager.QUERY, "future")
        // Creating a Page from the voice search intent makes the service queue the first match for
        // "future" and start playing.
        Page(search)
        until { browser.mediaItemCount == 2 && browser.playWhenReady }
        assertEquals(listOf("Future Days", "Spray"), browser.items().titles())
        // A new search intent to the same page replaces the queue with the single match.
        page.controller.newIntent(Intent(search).putExtra(android.app.SearchManager.QUERY, "squares"))
        until { browser.mediaItemCount == 1 }
        assertEquals("Squares", browser.items().single().mediaMetadata.title.toString())
    }
}
