package app.seans.android.update

/** One release: its version, channel, publication time, version floor and per-platform packages. */
data class NativeRelease(
    val version: String,
    val channel: String,
    val published: String,
    val minFromVersion: String?,
    /** Platform key (`android-<abi>`) → minimum SDK (or null) and installable package. */
    val platforms: Map<String, Pair<Int?, Asset>>,
)
