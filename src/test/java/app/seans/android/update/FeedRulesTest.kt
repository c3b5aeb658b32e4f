/*
 * Plain JUnit tests of reading the update feed from an OCI registry and of the signed release
 * manifests it holds. Registry is handed to Feed as its HTTP getter. It demands the anonymous
 * Bearer handshake, then serves manifests and blobs by their last path segment, and records each
 * request so the order Feed asks in can be checked. The manifest tests sign JSON with a fresh EC
 * key, then check how Manifests verifies and parses it, dates it, orders versions and picks a
 * release for a device.
 */
package app.seans.android.update

import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandIn

class FeedRulesTest {

    /** A registry answering from [blobs] after the anonymous handshake; every URL asked is kept. */
    private class Registry(val blobs: Map<String, ByteArray>, val realm: String = "https://auth.example/token") {
        /**
         * Every URL asked with its headers, in order, token requests included.
         */
        val asked = mutableListOf<Pair<String, Map<String, String>>>()
        fun get(url: String, headers: Map<String, String>, cap: Int): HttpAnswer {
            asked += url to headers
            // Any URL under the realm is the token endpoint and always grants the token t.
            if (url.startsWith(realm)) return HttpAnswer(200, emptyMap(), """{"token":"t"}""".toByteArray())
            // Without that token every other request gets a 401 naming the realm, service and
            // scope that Feed must ask for.
            if (headers["Authorization"] != "Bearer t") {
                return HttpAnswer(401, mapOf("www-authenticate" to """Bearer realm="$realm",service="reg",scope="repository:team/app:pull""""), ByteArray(0))
            }
            // Manifests and blobs are both found by the last path segment: native for the tag,
            // sha256:<hex> for a layer. Anything else is a 404.
            return blobs[url.substringAfterLast('/')]?.let { HttpAnswer(200, emptyMap(), it) } ?: HttpAnswer(404, emptyMap(), ByteArray(0))
        }
    }

    /**
     * Builds an uncompressed tar holding one file with the system tar command, which must be on
     * the path or the check fails.
     */
    private fun tarOf(name: String, bytes: ByteArray): ByteArray {
        val dir = Files.createTempDirectory("tar").toFile()
        File(dir, name).writeBytes(bytes)
        check(ProcessBuilder("tar", "-cf", "layer.tar", name).directory(dir).start().waitFor() == 0)
        return File(dir, "layer.tar").readBytes()
    }

    @Test
    fun aLayerIsReadThroughTheHandshakeAndItsDigestIsChecked() {
        val content = ByteArray(700) { it.toByte() }
        val layer = tarOf("native-manifest.json", content)
        val manifest = { digest: String -> JSONObject().put("layers", JSONArray().put(JSONObject().put("digest", digest).put("mediaType", "application/vnd.oci.image.layer.v1.tar"))).toString().toByteArray() }
        // The manifest names the layer by its true digest, and the blob is stored under that
        // digest.
        val registry = Registry(mapOf("native" to manifest("sha256:" + StandIn.sha256(layer)), "sha256:" + StandIn.sha256(layer) to layer))
        // The reference is a host with a port, then the repository path. read returns the files in
        // the native tag's layer, by name.
        val files = Feed("registry.example:5000/team/app", registry::get).read("native")!!
        assertArrayEquals(content, files["native-manifest.json"])
        // The first request is the manifest over https, with the port kept. The second is the
        // token request built from the challenge, with the scope percent-encoded.
        assertEquals("https://registry.example:5000/v2/team/app/manifests/native", registry.asked[0].first)
        assertEquals("https://auth.example/token?service=reg&scope=repository%3Ateam%2Fapp%3Apull", registry.asked[1].first)

        // The manifest names the digest of the content, but the blob under that name is the whole
        // layer, so the hashes differ and the read is refused.
        val forged = Registry(mapOf("native" to manifest("sha256:" + StandIn.sha256(content)), "sha256:" + StandIn.sha256(content) to layer))
        assertThrows(ManifestRefused::class.java) { Feed("registry.example/team/app", forged::get).read("native") }
        // A token realm over plain http is not followed: read gives null after the one challenged
        // request.
        val plaintextRealm = Registry(emptyMap(), realm = "http://auth.example/token")
        assertNull(Feed("registry.example/team/app", plaintextRealm::get).read("native"))
        assertEquals(1, plaintextRealm.asked.size)
        // A registry on localhost is reached over plain http.
        assertTrue(Registry(emptyMap()).let { r -> Feed("localhost:5000/team/app", r::get).read("native"); r.asked[0].first.startsWith("http://localhost:5000/v2/") })
        // A reference needs a host and a repository path, with no scheme, no tag and no leading
        // slash.
        for (bad in listOf("registry.example", "https://registry.example/team/app", "registry.example/team/app:tag", "/team/app")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Feed(bad) }
        }
    }

    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private fun pem(der: ByteArray) = "-----BEGIN PUBLIC KEY-----\n${Base64.getMimeEncoder().encodeToString(der)}\n-----END PUBLIC KEY-----\n"
    /**
     * Builds a release with one platform per ABI. A null SDK leaves min_sdk null, and install
     * points to an https URL.
     */
    private fun release(version: String, channel: String = "stable", minFrom: String? = null, abis: Map<String, Int?> = mapOf("arm64-v8a" to null)) =
        JSONObject().put("version", version).put("channel", channel).put("min_from_version", minFrom ?: JSONObject.NULL)
            .put("platforms", JSONObject().apply {
                abis.forEach { (abi, sdk) ->
                    put("android-$abi", JSONObject().put("min_sdk", sdk ?: JSONObject.NULL).put("install", JSONObject()
                        .put("asset", "$version-$abi.apk").put("url", "https://files.example/$version-$abi.apk").put("size", 1).put("sha256", "AB".repeat(32))))
                }
            })
    private fun manifest(vararg releases: JSONObject, published: String = "2026-06-01T10:00:00+02:00") =
        JSONObject().put("schema", 1).put("published", published).put("releases", JSONArray(releases.toList())).toString().toByteArray()

    @Test
    fun manifestsAreVerifiedParsedAndChosenFrom() {
        val json = manifest(release("1.6.0"))
        // Signs exactly the bytes of json; the signature is base64 encoded.
        val sig = Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(json); sign() })
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        // The trusted keys are a run of PEM blocks. A malformed block and a non-matching key ahead
        // of the right one do not stop verification.
        assertEquals(1, Manifests.verify(json, sig, pem(byteArrayOf(1, 2, 3)) + pem(other) + pem(keys.public.encoded)).releases.size)
        assertThrows(ManifestRefused::class.java) { Manifests.verify(json, sig, pem(other)) }
        // One added space byte breaks the signature, so verification covers the bytes as they are,
        // not the parsed JSON.
        assertThrows(ManifestRefused::class.java) { Manifests.verify(json + ' '.code.toByte(), sig, pem(keys.public.encoded)) }

        // Refused: a missing schema, a published value that is not a timestamp, a version short of
        // three parts, an http install URL, and text that is not JSON.
        for (bad in listOf("{}", """{"schema":1,"published":"yesterday","releases":[]}""", String(manifest(release("1.6"))),
            String(manifest(release("1.6.0"))).replace("https:\\/", "http:\\/"), "[")) {
            assertThrows(bad, ManifestRefused::class.java) { Manifests.parse(bad.toByteArray()) }
        }
        val m = Manifests.parse(json)
        // published, 10:00 at +02:00, is 08:00:00 UTC. Given that same instant, accept returns
        // published; one second later it refuses. A plain string comparison of the two values
        // could not tell these cases apart.
        assertEquals("2026-06-01T10:00:00+02:00", Manifests.accept(m, "2026-06-01T08:00:00Z"))
        assertThrows(ManifestRefused::class.java) { Manifests.accept(m, "2026-06-01T08:00:01Z") }

        // Numeric pre-release parts compare as numbers (rc.2 before rc.10), and a release ranks
        // above its rc. 1.9.9 ranks below 1.10.0, and a leading v or a missing patch number makes
        // no difference.
        assertEquals(listOf(-1, 1, -1, 0), listOf(Manifests.compareVersions("1.2.0-rc.2", "1.2.0-rc.10"),
            Manifests.compareVersions("1.2.0", "1.2.0-rc.3"), Manifests.compareVersions("1.9.9", "1.10.0"), Manifests.compareVersions("v1.2", "1.2.0")))
        // releaseOf keeps a full version with an rc part and drops a leading v. It gives an empty
        // string for a version short of three parts or one with another pre-release tag.
        assertEquals(listOf("1.2.0-rc.1", "", ""), listOf("v1.2.0-rc.1", "1.2", "1.2.0-beta").map(Manifests::releaseOf))

        // 1.7.0 needs SDK 30 on arm64 only, 1.8.0 is beta, 1.9.0 needs a running version of at
        // least 1.6.0, and 1.6.0 needs SDK 23.
        val all = Manifests.parse(manifest(release("1.5.0"), release("1.7.0", abis = mapOf("x86_64" to null, "arm64-v8a" to 30)),
            release("1.8.0", "beta"), release("1.9.0", minFrom = "1.6.0"), release("1.6.0", abis = mapOf("arm64-v8a" to 23))))
        val pick = { running: String, abis: List<String>, sdk: Int -> Manifests.candidate(all, running, abis, sdk)?.let { "${it.version} ${it.platform}" } }
        // From 1.5.0, 1.9.0 is out by its minimum and 1.8.0 by its channel. 1.7.0 wins, with the
        // platform of the first ABI the device lists.
        assertEquals("1.7.0 android-arm64-v8a", pick("1.5.0", listOf("arm64-v8a", "x86_64"), 34))
        // At SDK 29, 1.7.0's arm64 build is out of reach, so 1.6.0 is picked.
        assertEquals("1.6.0 android-arm64-v8a", pick("1.5.0", listOf("arm64-v8a"), 29))
        // A running rc lets the beta 1.8.0 in, while 1.9.0 stays out because 1.6.0-rc.1 ranks
        // below 1.6.0.
        assertEquals("1.8.0 android-arm64-v8a", pick("1.6.0-rc.1", listOf("arm64-v8a"), 34))
        assertEquals("1.9.0 android-arm64-v8a", pick("1.6.0", listOf("arm64-v8a"), 34))
        // A running version that does not parse gets no candidate.
        assertEquals(null, pick("nightly", listOf("arm64-v8a"), 34))
    }
}
