package app.seans.android.update

/// A release the feed offers: its version, platform and the asset to install.
data class Candidate(
    val version: String,
    val platform: String,
    val asset: Asset,
)
