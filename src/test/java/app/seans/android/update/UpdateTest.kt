/*
 * Robolectric tests of the SeansUpdate plugin against StandIn's registry and files. page() points
 * the plugin's feed at StandIn's registry and trusts StandIn's signing key. Tests then republish
 * the manifest or swap a served file. restore() puts the asset back and republishes after each
 * test, so the next test starts from data.json's release.
 */
package app.seans.android.update

import android.content.Intent
import android.os.Build
import app.seans.android.Page
import app.seans.android.ShadowServiceWorkerController
import app.seans.android.code
import app.seans.android.data
import app.seans.android.plugins.UpdatePlugin
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class UpdateTest {
    private val server = StandIn.shared
    private val asset = "seans-1.6.0.apk"
    /**
     * The asset's original bytes; the published manifest's size and hash come from these.
     */
    private val bytes = server.files.getValue(asset)

    @After
    fun restore() {
        server.files[asset] = bytes
        server.publish()
    }

    private fun page(): Pair<Page, UpdatePlugin> {
        val page = Page()
        val plugin = page.activity.bridge.getPlugin("SeansUpdate").instance as UpdatePlugin
        plugin.feed = { Feed(server.feed) }
        plugin.trustKeys = server.publicKeyPem
        return page to plugin
    }


    @Test
    fun theNewerReleaseIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        val (page, _) = page()
        val offer = page.call("SeansUpdate", "check").data()
        // StandIn publishes each release for four ABIs, so the offer names the device's first
        // supported ABI.
        assertEquals(listOf("1.6.0", "android-${Build.SUPPORTED_ABIS[0]}"), listOf(offer.getString("version"), offer.getString("platform")))
        page.call("SeansUpdate", "install").data()
        val installer = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("app.seans.android.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download is kept in the cache as updates/update.apk, byte for byte what was served.
        assertArrayEquals(bytes, File(page.activity.cacheDir, "updates/update.apk").readBytes())

        // Changes one byte of the served file without republishing, so the manifest still holds
        // the old hash.
        server.files[asset] = bytes.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertEquals("REFUSED", page.call("SeansUpdate", "install").code())
        assertNull(shadowOf(page.activity).nextStartedActivity)
        // A download that fails its hash is refused: no installer starts and the cached file is
        // removed.
        assertFalse(File(page.activity.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun releasesThisDeviceMayNotTakeAreNotOfferedAndBadManifestsAreRefused() {
        val (page, plugin) = page()
        val releases = server.defaultReleases().getJSONObject(0)
        // Copies the default release through its text, so each edit stays in its own copy.
        fun release(version: String, change: JSONObject.() -> Unit) = JSONObject(releases.toString()).put("version", version).apply(change)
        val platforms = releases.getJSONObject("platforms")
        // Three newer releases this device may not take: one on the beta channel, one needing SDK
        // 99 on every platform, and one with a minimum running version.
        server.publish(JSONArray()
            .put(release("1.7.0") { put("channel", "beta") })
            .put(release("1.8.0") { platforms.keys().forEach { getJSONObject("platforms").getJSONObject(it).put("min_sdk", 99) } })
            .put(release("1.9.0") { put("min_from_version", "1.5.1") }))
        // No offer means data without a version, not an error.
        assertFalse(page.call("SeansUpdate", "check").data().has("version"))

        // A manifest published before the one this plugin took above is expected to be refused.
        server.publish(published = "2020-01-01T00:00:00Z")
        assertEquals("REFUSED", page.call("SeansUpdate", "check").code())
        // Under the app's own trust key, StandIn's signature does not verify.
        plugin.trustKeys = app.seans.android.BuildConfig.NATIVE_TRUST_KEY
        server.publish()
        assertEquals("REFUSED", page.call("SeansUpdate", "check").code())
        plugin.enabled = false
        assertEquals("UNAVAILABLE", page.call("SeansUpdate", "check").code())
    }
}
