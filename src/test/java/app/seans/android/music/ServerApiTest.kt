/*
 * Checks how ServerApi handles an expired token. Once the server has dropped every access token, a
 * library request is refused, a refresh is made and the request is sent once more with a new
 * authorization header. It also checks that a missing playlist throws HttpError carrying 404,
 * while a missing image returns null instead of throwing.
 */
package app.seans.android.music

import app.seans.android.login
import app.seans.android.plugins.HttpError
import app.seans.android.plugins.SecretStore
import app.seans.android.plugins.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private val server = StandIn.shared

    @Test
    fun anExpiredTokenIsRetriedOnceWithAFreshOne() {
        val store = SecretStore.open(RuntimeEnvironment.getApplication())
        Session.setOrigin(store, server.origin)
        val pair = login(server)
        Session.signIn(store, pair.getString("access_token"), pair.getString("refresh_token"), 300)
        val api = ServerApi(store, "android/test")
        // Emptying the server's token set makes the stored access token fail on its next use.
        server.accessTokens.clear()
        val before = server.requests.size
        assertEquals(listOf("lib-a", "lib-b"), api.musicLibraries())
        val sent = server.requests.drop(before)
        assertEquals(listOf("/api/v1/libraries", "/api/v1/auth/refresh", "/api/v1/libraries"), sent.map { it.second })
        // The retry must not reuse the rejected header.
        assertNotEquals(sent[0].third["authorization"], sent[2].third["authorization"])
        assertEquals(404, assertThrows(HttpError::class.java) { api.playlist("pl-none") }.status)
        assertEquals(null, api.image("img-none", 320))
    }
}
