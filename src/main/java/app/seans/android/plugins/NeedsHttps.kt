package app.seans.android.plugins

// A distinct type so a caller can tell "needs https" apart from other bad arguments.
class NeedsHttps(origin: String) : IllegalArgumentException("needs https: $origin")
