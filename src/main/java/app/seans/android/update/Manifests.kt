package app.seans.android.update

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.util.Base64
import org.json.JSONObject

/**
 * The signed native manifest: parsing, signature verification with platform
 * primitives, the anti-rollback floor, and choosing a candidate for this device.
 * Pure functions — the caller supplies the floor it accepted last time, the running
 * version, the device ABIs, the device SDK and the public keys. No network, no
 * filesystem.
 */
object Manifests {
    const val TAG = "native"
    /** The manifest's file names. */
    const val FILE = "native-manifest.json"
    const val SIG_FILE = "native-manifest.json.sig"

    /** Does [signature] verify [json] under any key in [keysPem]? On success, return the manifest. */
    fun verify(json: ByteArray, signature: String, keysPem: String): NativeManifest {
        val sig = try {
            // Trimming drops surrounding whitespace, such as a trailing newline in the `.sig`
            // file.
            Base64.getDecoder().decode(signature.trim())
        } catch (e: IllegalArgumentException) {
            throw ManifestRefused("signature is not base64")
        }
        val keys = pemBlocks(keysPem)
        if (keys.isEmpty()) throw ManifestRefused("no public key")
        // Any one key verifying is enough. A key that fails to load or throws counts as not
        // verifying, so one bad key in the set does not block the others.
        val ok = keys.any { der ->
            runCatching {
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(key)
                    update(json)
                }.verify(sig)
            }.getOrDefault(false)
        }
        if (!ok) throw ManifestRefused("signature does not verify")
        // The bytes that get parsed are exactly the bytes whose signature was checked.
        return parse(json)
    }

    /**
     * The body excludes `-`, so each BEGIN/END pair matches on its own. Blocks that fail to decode
     * are dropped.
     */
    private fun pemBlocks(pem: String): List<ByteArray> =
        Regex("-----BEGIN PUBLIC KEY-----([^-]+)-----END PUBLIC KEY-----")
            .findAll(pem)
            .mapNotNull { match ->
                runCatching { Base64.getMimeDecoder().decode(match.groupValues[1].trim()) }.getOrNull()
            }
            .toList()

    /** Parse manifest JSON, refusing anything that does not fit schema 1. */
    fun parse(json: ByteArray): NativeManifest {
        val root = try {
            JSONObject(String(json, Charsets.UTF_8))
        } catch (e: Exception) {
            throw ManifestRefused("native manifest is not JSON")
        }
        val schema = root.optInt("schema", 0)
        if (schema != 1) throw ManifestRefused("native manifest schema $schema is not 1")
        val published = root.optString("published")
        time(published)
            ?: throw ManifestRefused("native manifest published \"$published\" is not a time")
        val releases = root.optJSONArray("releases")
            ?: throw ManifestRefused("native manifest has no releases")
        val out = ArrayList<NativeRelease>()
        for (i in 0 until releases.length()) {
            val r = releases.getJSONObject(i)
            val version = r.getString("version")
            // Refusing here means every listed version is `MAJOR.MINOR.PATCH[-rc.N]` when compared
            // later.
            if (releaseOf(version).isEmpty()) {
                throw ManifestRefused("native manifest names a version that is no release: $version")
            }
            val platforms = r.optJSONObject("platforms") ?: JSONObject()
            val map = platforms.keys().asSequence().associateWith { key ->
                val p = platforms.getJSONObject(key)
                val install = p.getJSONObject("install")
                val asset = Asset(
                    asset = install.getString("asset"),
                    url = install.getString("url"),
                    size = install.getLong("size"),
                    sha256 = install.getString("sha256").lowercase(),
                )
                // The value is lowercased first, so uppercase hex is accepted.
                if (!Regex("^[0-9a-f]{64}$").matches(asset.sha256)) {
                    throw ManifestRefused("$version/$key: ${asset.asset} has no sha256")
                }
                if (!asset.url.startsWith("https://")) {
                    throw ManifestRefused("$version/$key: ${asset.url} is not an https URL")
                }
                // An absent or null `min_sdk` means the platform has no SDK minimum.
                val minSdk = if (p.has("min_sdk") && !p.isNull("min_sdk")) p.getInt("min_sdk") else null
                minSdk to asset
            }
            val minFrom = r.optString("min_from_version")
            out.add(NativeRelease(
                version = version,
                channel = r.optString("channel", "stable"),
                published = r.optString("published"),
                // An absent, null or empty floor means the release has none.
                minFromVersion = minFrom.takeIf { it.isNotEmpty() && !r.isNull("min_from_version") },
                platforms = map,
            ))
        }
        return NativeManifest(schema, published, out)
    }

    /** Epoch seconds of an RFC 3339 timestamp, null when it is not one. */
    fun time(s: String): Long? = runCatching {
        // The values are compared as instants, so `T10:00:00+02:00` equals `T08:00:00Z`.
        OffsetDateTime.parse(s.trim()).toEpochSecond()
    }.getOrNull()

    /**
     * Accept [m]'s `published`, or refuse it as older than [lastPublished], the floor
     * accepted last time (anti-rollback). Returns the accepted timestamp; a null
     * [lastPublished] accepts anything.
     */
    fun accept(m: NativeManifest, lastPublished: String?): String {
        val at = time(m.published) ?: throw ManifestRefused("published is not a time")
        // A stored floor that is not a time leaves no floor.
        val floor = lastPublished?.let { time(it) }
        // The comparison is strict, so a manifest with the same `published` as the floor is
        // accepted again.
        if (floor != null && at < floor) {
            throw ManifestRefused(
                "replayed native manifest: published ${m.published}, already accepted $lastPublished",
            )
        }
        return m.published
    }

    /**
     * The release this device should install, or null. Only *newer* releases qualify:
     * no same-version reinstalls, no downgrades. Beta releases are offered only when the
     * running version is a release candidate. The running version must satisfy the
     * release's floor, and the device's SDK the platform's minimum. [abis] are the
     * device's ABIs, preferred first; the first one the release names is the one used.
     */
    fun candidate(m: NativeManifest, running: String, abis: List<String>, sdk: Int): Candidate? {
        val current = releaseOf(running)
        // A running version that is not a release never gets a candidate.
        if (current.isEmpty()) return null
        // releaseOf keeps the `-rc.N` suffix, so a running `v1.2.0-rc.1` enables beta.
        val offerRc = current.contains("-rc.")
        return m.releases.asSequence()
            .filter { it.channel == "stable" || (offerRc && it.channel == "beta") }
            .filter { compareVersions(it.version, current) > 0 }
            .filter { r -> r.minFromVersion == null || compareVersions(current, r.minFromVersion) >= 0 }
            .mapNotNull { r ->
                abis.asSequence()
                    .map { "android-$it" }
                    .mapNotNull { key -> r.platforms[key]?.let { key to it } }
                    .firstOrNull()
                    ?.let { (platform, pair) -> Triple(r, platform, pair) }
            }
            .filter { (_, _, pair) -> pair.first == null || sdk >= pair.first!! }
            .maxWithOrNull { a, b -> compareVersions(a.first.version, b.first.version) }
            ?.let { (r, platform, pair) -> Candidate(r.version, platform, pair.second) }
    }

    /**
     * The release a version names, without a leading `v`: `MAJOR.MINOR.PATCH[-rc.N]`.
     * The empty string for anything else.
     */
    fun releaseOf(version: String): String =
        Regex("^v?(\\d+\\.\\d+\\.\\d+)(-rc\\.\\d+)?$").find(version.trim())
            ?.let { it.groupValues[1] + it.groupValues[2] } ?: ""

    private fun splitVersion(s: String): Pair<List<Long>, Long?> {
        val plain = s.removePrefix("v")
        val core = plain.substringBefore('-')
        val pre = if ('-' in plain) plain.substringAfter('-') else ""
        // Parts that are missing or not numeric count as 0, so `1.2` equals `1.2.0`.
        val dots = core.split(".").map { it.toLongOrNull() ?: 0L }
        // Only an `rc.N` suffix yields a number; any other suffix leaves null.
        val rc = pre.removePrefix("rc.").toLongOrNull()
            ?.takeIf { pre.startsWith("rc.") }
        return dots to rc
    }

    /** Compare two versions: <0 if a < b, 0 if equal, >0 if a > b. */
    fun compareVersions(a: String, b: String): Int {
        val (na, ra) = splitVersion(a)
        val (nb, rb) = splitVersion(b)
        for (i in 0 until maxOf(na.size, nb.size)) {
            val d = (na.getOrElse(i) { 0L }).compareTo(nb.getOrElse(i) { 0L })
            if (d != 0) return d
        }
        return when {
            ra == null && rb == null -> 0
            // For example, 1.2.0 > 1.2.0-rc.3, and rc.2 < rc.10 because the numbers are compared,
            // not the text.
            ra == null -> 1            // release > its pre-release
            rb == null -> -1
            else -> ra.compareTo(rb)
        }
    }
}
