package app.seans.android

import android.webkit.WebView
import app.seans.android.music.SeansMusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {
    @Test
    fun startsWithTheSixPluginsTheImageClientAndTheBundledPage() {
        val page = Page()
        val bridge = page.activity.bridge
        for (name in listOf("SeansStorage", "SeansDownloads", "SeansFiles", "SeansNetwork", "SeansSecrets", "SeansUpdate")) {
            assertTrue(name, bridge.getPlugin(name) != null)
        }
        val webView: WebView = bridge.webView
        assertTrue(shadowOf(webView).webViewClient is ImageAuth)
        assertEquals("https://localhost", shadowOf(webView).lastLoadedUrl)
        val index = page.load(page.request("https://localhost/"))!!
        assertTrue(String(index.data.readBytes()).contains("<title>Seans</title>"))
        // A plugin answers a call the page makes.
        assertEquals(false, page.call("SeansSecrets", "status").getJSONObject("data").getBoolean("signedIn"))

        Robolectric.buildService(SeansMusicService::class.java).create().destroy()
    }
}
