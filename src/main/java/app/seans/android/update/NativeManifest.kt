package app.seans.android.update

/** The signed native manifest. */
data class NativeManifest(val schema: Int, val published: String, val releases: List<NativeRelease>)
