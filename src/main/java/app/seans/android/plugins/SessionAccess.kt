package app.seans.android.plugins

/** One exchange's result: the origin, the access token, and an optional image grant. */
data class SessionAccess(val origin: String, val token: String, val imageGrant: String?)
