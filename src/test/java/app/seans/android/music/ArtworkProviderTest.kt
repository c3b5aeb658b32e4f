/*
 * Checks that the artwork content provider fetches an image from the StandIn server once, at width
 * 320, and serves every later read of the same ref from a file in the app's cache directory. The
 * test signs in through SecretStore and Session first, then registers the provider under its
 * authority and reads through the ContentResolver. It also checks three refusals: write access is
 * refused, a ref that climbs out of the cache is refused, and a ref the server lacks is refused.
 */
package app.seans.android.music

import app.seans.android.login
import app.seans.android.plugins.SecretStore
import app.seans.android.plugins.Session
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ArtworkProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.shared

    @Test
    fun artworkIsFetchedOnceThenServedFromTheCacheReadOnly() {
        val store = SecretStore.open(app)
        Session.setOrigin(store, server.origin)
        val pair = login(server)
        Session.signIn(store, pair.getString("access_token"), pair.getString("refresh_token"), 300)
        Robolectric.setupContentProvider(ArtworkProvider::class.java, "app.seans.android.artwork")
        val resolver = app.contentResolver
        fun uri(ref: String) = ArtworkProvider.uri(app.packageName, ref)

        // Requests are counted from this point so that the login traffic on the shared server does
        // not count toward the provider's calls.
        val before = server.requests.size
        val bytes = resolver.openInputStream(uri("img-album-yeti"))!!.use { it.readBytes() }
        assertEquals(listOf("/api/v1/img/img-album-yeti?w=320"), server.requests.drop(before).map { it.second })
        assertArrayEquals(bytes, resolver.openInputStream(uri("img-album-yeti"))!!.use { it.readBytes() })
        // The second read returned the same bytes, yet the request count rose by one only, so it
        // came from the cache.
        assertEquals(before + 1, server.requests.size)

        assertThrows(SecurityException::class.java) { resolver.openFileDescriptor(uri("img-album-yeti"), "w") }
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri("img/../../x"), "r") }
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri("img-not-on-the-server"), "r") }
        // After the rejected and missing refs, the cache still holds only the one fetched image.
        assertEquals(1, File(app.cacheDir, "artwork").list()!!.size)
    }
}
