package app.seans.android.update

/// One installable file: its name, URL, size in bytes and SHA-256 digest.
data class Asset(
    val asset: String,
    val url: String,
    val size: Long,
    val sha256: String,
)
