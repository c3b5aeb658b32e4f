package app.seans.android.plugins

import java.io.IOException

/** An answer from the server outside 2xx, with its HTTP status. */
class HttpError(val status: Int, message: String) : IOException(message)
