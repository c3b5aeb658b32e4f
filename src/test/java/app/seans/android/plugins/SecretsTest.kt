/*
 * Robolectric tests of sign-in, access tokens and origins, driven through the SeansSecrets page
 * plugin and through Session and SecretStore directly. The shared StandIn server mints rotating
 * refresh tokens and serves images. It also records every request and every spent refresh token,
 * so the tests can check what the app sent and which tokens are still accepted. Some tests swap
 * Session.exchange and Session.open for lambdas or a local proxy, and restore() puts the originals
 * back after each test.
 */
package app.seans.android.plugins

import app.seans.android.Page
import app.seans.android.ShadowServiceWorkerController
import app.seans.android.code
import app.seans.android.data
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class SecretsTest {
    private val server = StandIn.shared
    private val store = SecretStore.open(RuntimeEnvironment.getApplication())
    /**
     * The real exchange and open functions, saved so restore() can undo the swaps the tests make.
     */
    private val exchange = Session.exchange
    private val open = Session.open

    @After
    fun restore() {
        Session.exchange = exchange
        Session.open = open
    }


    @Test
    fun pageSignsInAndGetsTokensMintedFromTheRotatingRefreshToken() {
        val page = Page()
        // pair holds the access and refresh tokens StandIn minted at sign-in.
        val pair = page.signIn(server)
        assertEquals(true, page.call("SeansSecrets", "status").data().getBoolean("signedIn"))
        // While the token is fresh, access returns the one from sign-in without refreshing.
        val first = page.call("SeansSecrets", "access").data().getString("token")
        assertEquals(pair.getString("access_token"), first)
        // force refreshes anyway. StandIn then lists the sign-in refresh token as spent, since
        // each refresh token works once.
        val forced = page.call("SeansSecrets", "access", JSONObject().put("force", true)).data().getString("token")
        assertNotEquals(first, forced)
        assertTrue(pair.getString("refresh_token") in server.spentRefreshTokens)
        // Naming the current token as rejected yields a new token that StandIn accepts.
        val rejected = page.call("SeansSecrets", "access", JSONObject().put("rejected", forced)).data().getString("token")
        assertNotEquals(forced, rejected)
        assertTrue(rejected in server.accessTokens)

        // An http origin is refused with NEEDS_HTTPS. Another scheme, or a moveOrigin whose from
        // is not the stored origin, gives EINVAL.
        val http = page.call("SeansSecrets", "setOrigin", JSONObject().put("origin", "http://localhost"))
        assertEquals("NEEDS_HTTPS", http.code())
        assertEquals("EINVAL", page.call("SeansSecrets", "moveOrigin", JSONObject().put("from", "https://elsewhere").put("to", server.origin))
            .code())
        assertEquals("EINVAL", page.call("SeansSecrets", "setOrigin", JSONObject().put("origin", "ftp://x")).code())
        page.call("SeansSecrets", "signOut").data()
        assertEquals(false, page.call("SeansSecrets", "status").data().getBoolean("signedIn"))
        // signOut only ends the session; forget also drops the origin.
        page.call("SeansSecrets", "forget").data()
        assertTrue(page.call("SeansSecrets", "status").data().isNull("origin"))
    }

    @Test
    fun imagesOfTheOriginAreLoadedWithTheSessionToken() {
        val page = Page()
        page.signIn(server)
        val url = "${server.origin}/api/v1/img/img-album-yeti"
        val image = page.load(page.request(url))!!
        assertEquals(200, image.statusCode)
        assertEquals("image/png", image.mimeType)
        // StandIn also sends X-Request-Id and Content-Type, but only Cache-Control and ETag are
        // expected among the response headers.
        assertEquals(setOf("Cache-Control", "ETag"), image.responseHeaders.keys)
        assertTrue(image.data.readBytes().isNotEmpty())
        // The last image request StandIn saw carried a Bearer token it accepts, plus the client
        // header.
        val sent = server.requests.last { it.second.startsWith("/api/v1/img/") }.third
        assertTrue(sent["authorization"]!!.removePrefix("Bearer ") in server.accessTokens)
        assertEquals("android/1.5.0+2a4a22df", sent["x-seans-client"])

        // A request that already has an authorization header, is not a GET, or is not an image
        // path makes no request reach StandIn, so its count stays at seen.
        val seen = server.requests.size
        page.load(page.request(url, headers = mapOf("authorization" to "Bearer mine")))
        page.load(page.request(url, method = "POST"))
        page.load(page.request("${server.origin}/api/v1/queue"))
        assertEquals(seen, server.requests.size)

        // An unknown image passes StandIn's 404 through.
        assertEquals(404, page.load(page.request("${server.origin}/api/v1/img/img-unknown-ref"))!!.statusCode)
        page.call("SeansSecrets", "setOrigin", JSONObject().put("origin", "https://localhost:1")).data()
        // Nothing is expected to answer on port 1 of localhost, so the fetch fails and the page
        // gets 502.
        assertEquals(502, page.load(page.request("https://localhost:1/api/v1/img/img-album-yeti"))!!.statusCode)
    }

    @Test
    fun originsAreNormalisedAndOnlyHttpsIsTaken() {
        // Surrounding spaces and a trailing slash are dropped.
        Session.setOrigin(store, "  https://music.example/ ")
        assertEquals("https://music.example", Session.origin(store))
        assertThrows(NeedsHttps::class.java) { Session.setOrigin(store, "http://music.example") }
        assertThrows(IllegalArgumentException::class.java) { Session.setOrigin(store, "ftp://music.example") }
        Session.signIn(store, "a", "r", 300)
        // Setting the same origin again, even with a trailing slash, keeps the session. moveOrigin
        // keeps it too, but a different origin ends it.
        Session.setOrigin(store, "https://music.example/")
        assertTrue(Session.signedIn(store))
        Session.moveOrigin(store, "https://music.example", "https://new.example")
        assertTrue(Session.signedIn(store))
        Session.setOrigin(store, "https://other.example")
        assertFalse(Session.signedIn(store))
    }

    @Test
    fun theAccessTokenIsReusedWhileFreshAndRefreshedOtherwise() {
        var minted = 0
        // Counts refreshes and answers the nth refresh with tn and rn, each valid for 60 s.
        Session.exchange = { _, _, _ -> minted++; JSONObject().put("access_token", "t$minted").put("refresh_token", "r$minted").put("expires_in_s", 60) }
        Session.setOrigin(store, "https://music.example")
        // Signed in at 0 ms with t0, valid for 60 s. Times are in milliseconds.
        Session.signIn(store, "t0", "r0", 60, now = 0)
        // One second in, t0 is still fresh, and no refresh happens.
        assertEquals("t0", Session.access(store, "c", now = 1_000))
        assertEquals(0, minted)
        // At 40 s, short of the 60 s expiry, the token already counts as stale and is refreshed to
        // t1. The rotated r1 replaces r0 in the store.
        assertEquals("t1", Session.access(store, "c", now = 40_000))
        assertEquals("r1", store.get("refresh"))
        assertEquals("t2", Session.access(store, "c", force = true, now = 40_000))
        // A rejected token that is no longer current (t1) gets back the current t2 without a
        // refresh. Rejecting the current t2 mints t3.
        assertEquals("t2", Session.credentials(store, "c", now = 40_000, rejectedToken = "t1").token)
        assertEquals("t3", Session.credentials(store, "c", now = 40_000, rejectedToken = "t2").token)
    }

    @Test
    fun onlyTheServersOwnRefusalSignsOut() {
        Session.setOrigin(store, "https://music.example")
        // An expiry of 0 makes every access refresh first.
        Session.signIn(store, "a", "r", 0)
        // A 503 from the refresh fails the call but keeps the session.
        Session.exchange = { _, _, _ -> throw HttpError(503, "busy") }
        assertThrows(HttpError::class.java) { Session.access(store, "c") }
        assertTrue(Session.signedIn(store))

        // A 401 without the server's error body (a proxy's, say) is no refusal.
        val proxy = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        proxy.createContext("/") { it.sendResponseHeaders(401, 4); it.responseBody.write("nope".toByteArray()); it.close() }
        proxy.start()
        try {
            // Uses the real refresh over HTTP, while open sends each request, with its path kept,
            // to the proxy on plain HTTP.
            Session.exchange = Session::refreshOver
            Session.open = { URL("http://localhost:${proxy.address.port}${it.path}").openConnection() as java.net.HttpURLConnection }
            // The proxy's 401 with a plain-text body surfaces as an IOException, and the session
            // stays.
            assertThrows(java.io.IOException::class.java) { Session.access(store, "c") }
            assertTrue(Session.signedIn(store))
        } finally {
            proxy.stop(0)
        }
        Session.open = open
        Session.setOrigin(store, server.origin)
        // A refresh token StandIn never minted draws its 401 with a JSON error body. That is a
        // real refusal: HttpError with status 401, and the session ends.
        Session.signIn(store, "a", "spent-or-unknown", 0)
        assertEquals(401, assertThrows(HttpError::class.java) { Session.access(store, "c") }.status)
        assertFalse(Session.signedIn(store))
    }

    @Test
    fun theLegacyRefreshKeyMovesAndWatchersStop() {
        var changes = 0
        val stop = store.watchSession { changes++ }
        store.set("refresh:current", "old")
        // migrateRefresh moves a value from the refresh:current key to refresh and removes the old
        // key.
        store.migrateRefresh()
        assertEquals("old", store.get("refresh"))
        assertNull(store.get("refresh:current"))
        // A later value under the old key does not overwrite refresh once refresh is set.
        store.set("refresh:current", "older")
        store.migrateRefresh()
        assertEquals("old", store.get("refresh"))
        // A change made through a separately opened store still reaches this watcher.
        SecretStore.open(RuntimeEnvironment.getApplication()).set("server", "https://music.example")
        val seen = changes
        // The session key writes, the migrations and the server change add up to at least four
        // calls.
        assertTrue(seen >= 4)
        // A key outside the session does not call the watcher.
        store.set("unrelated", "x")
        assertEquals(seen, changes)
        // After the returned stop function runs, changes no longer reach the watcher.
        stop()
        SecretStore.open(RuntimeEnvironment.getApplication()).set("server", "https://music.example")
        assertEquals(seen, changes)
    }
}
