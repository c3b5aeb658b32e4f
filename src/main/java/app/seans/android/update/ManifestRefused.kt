package app.seans.android.update

/** A manifest that is tampered, stale, or not ours. */
class ManifestRefused(message: String) : Exception(message)
