package app.seans.android.update

/** One HTTP answer: status, headers and body. */
data class HttpAnswer(val status: Int, val headers: Map<String, String>, val body: ByteArray)
