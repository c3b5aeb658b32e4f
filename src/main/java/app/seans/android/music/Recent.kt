/*
 * Contract to add a node and to list nodes; either call may throw JSONException.
 */
package app.seans.android.music

import org.json.JSONException

interface Recent {
    @Throws(JSONException::class)
    fun add(node: Node)

    @Throws(JSONException::class)
    fun list(): List<Node>
}
