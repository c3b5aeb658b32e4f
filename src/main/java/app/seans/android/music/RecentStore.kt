/*
 * Reads and writes recent nodes under one key: list parses the stored array back into Node values,
 * and add builds the new array from list's result before saving it.
 */
package app.seans.android.music

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Persists the most recently opened nodes as a JSON array in SharedPreferences,
// newest first and capped at MAX; the array is rewritten wholesale on every add.
class RecentStore(context: Context) : Recent {

    private val prefs = context.getSharedPreferences("seans.music", Context.MODE_PRIVATE)

    override fun list(): List<Node> {
        // A missing or unparsable stored string falls back to an empty array, so list returns an
        // empty list instead of throwing.
        val array = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            Node(
                id = obj.getString("id"),
                title = obj.optString("title"),
                subtitle = obj.optString("subtitle").ifEmpty { null },
                image = obj.optString("image").ifEmpty { null },
                browsable = obj.optBoolean("browsable"),
                playable = true,
            )
        }
    }

    override fun add(node: Node) {
        // Stored [A, B, C] plus B gives [B, A, C]; with MAX entries already stored, a new node
        // drops the last one.
        val merged = (listOf(node) + list().filterNot { it.id == node.id }).take(MAX)
        val array = JSONArray()
        merged.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("subtitle", item.subtitle ?: "")
                    .put("image", item.image ?: "")
                    .put("browsable", item.browsable),
            )
        }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        private const val KEY = "recent"
        const val MAX = 20
    }
}
