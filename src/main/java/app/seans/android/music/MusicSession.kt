/*
 * Serves a media browsing host. Nodes come from MusicTree and are cached in seen so later lookups
 * by media id can find them, and searches are cached per query, connectivity and session version.
 * Play requests become a Start list built either from downloaded files or from the server queue.
 * Once playback starts online, the online flag turns on and report and patch push position and
 * state to the server on the work executor. mediaUrl starts one playback plan per item and keeps
 * its URL and token in plans, and sessionChanged bumps a version counter and clears every cache.
 */
package app.seans.android.music

import androidx.media3.common.Player
import app.seans.android.plugins.HttpError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

/** Browse, search and playback session over [MusicTree] and the server queue. */
class MusicSession(
    private val api: MusicApi,
    private val tree: MusicTree,
    private val offline: () -> List<IndexTrack>,
    private val recent: Recent,
    private val isOnline: () -> Boolean,
    private val work: Executor,
) {
    /** Item id and plan token reported last, so the next report can stop it. */
    @Volatile private var lastReported: Pair<String, String>? = null
    /**
     * Single-entry cache of the latest search, read and written only from search and searchCount
     * under the instance lock.
     */
    @Volatile private var lastSearch: SearchResults? = null
    /** True while playback runs from the server queue. */
    @Volatile var online = false
        private set
    /**
     * Item limit per host package name, set by root and passed to tree.children; a host that never
     * called root gets 0.
     */
    private val limits = ConcurrentHashMap<String, Int>()
    /**
     * Every node handed out by root, children, search or node, keyed by id, so node and set can
     * find it again without asking the tree.
     */
    private val seen = ConcurrentHashMap<String, Node>()
    /**
     * Bumped on each sessionChanged; a search compares it before and after querying the tree so it
     * can drop results from an old session.
     */
    private val sessionVersion = AtomicLong()
    /**
     * Maps an item id to the pair returned by startPlayback: first is the stream URL, second is
     * the plan token used by progress and stop.
     */
    private val plans = ConcurrentHashMap<String, Pair<String, String>>()

    private fun rememberNode(node: Node): Node {
        seen[node.id] = node
        return node
    }

    fun root(host: String, limit: Int): Node {
        // The limit is stored before the tree is reset, so later children calls from this host use
        // it.
        limits[host] = limit
        tree.reset()
        return rememberNode(tree.root())
    }

    /** Drops everything cached for the previous session; a sign-out also leaves the server queue. */
    fun sessionChanged(signedIn: Boolean) {
        // Incremented first, so a search already inside tree.search sees a new version and returns
        // nothing instead of caching old-session nodes.
        sessionVersion.incrementAndGet()
        lastSearch = null
        seen.clear()
        tree.reset()
        plans.clear()
        // While still signed in, online and lastReported are kept, so reporting for the current
        // queue can go on.
        if (!signedIn) {
            online = false
            lastReported = null
        }
    }

    fun children(host: String, parentId: String, page: Int, pageSize: Int): List<Node> =
        tree.children(parentId, page, pageSize, limits[host] ?: 0).map(::rememberNode)

    fun node(mediaId: String): Node? =
        seen[mediaId] ?: if (mediaId == MusicTree.ROOT) rememberNode(tree.root()) else null

    @Synchronized
    fun search(query: String, page: Int, pageSize: Int): List<Node> {
        val all = searchResults(query, refresh = false)
        val size = pageSize.coerceAtLeast(1)
        // Example: page 2 with pageSize 10 and 25 results gives start 20 and end min(10, 5) + 20 =
        // 25, while page 5 clamps start to 25 and yields an empty list. The Long product keeps
        // large page numbers from overflowing Int.
        val startIndex = (page.toLong() * size).coerceAtMost(all.size.toLong()).toInt()
        val endIndex = minOf(size, all.size - startIndex) + startIndex
        return all.subList(startIndex, endIndex).map(::rememberNode)
    }

    @Synchronized
    fun searchCount(query: String): Int = searchResults(query, refresh = true).size

    /** [searchCount] refreshes the results; [search] reuses them while query, connectivity and
     * session are unchanged. Results from a session that changed meanwhile are discarded. */
    private fun searchResults(query: String, refresh: Boolean): List<Node> {
        val online = isOnline()
        val version = sessionVersion.get()
        val cached = lastSearch
        if (
            !refresh &&
            cached != null &&
            cached.query == query &&
            cached.online == online &&
            cached.version == version
        ) return cached.nodes
        // A failing tree search counts as no results, and that empty list is still cached.
        val nodes = runCatching { tree.search(query, online) }.getOrDefault(emptyList())
        // Results from a session that changed during the query are neither cached nor returned.
        if (version != sessionVersion.get()) return emptyList()
        lastSearch = SearchResults(query, online, version, nodes)
        return nodes
    }

    private data class SearchResults(
        val query: String,
        val online: Boolean,
        val version: Long,
        val nodes: List<Node>,
    )

    fun set(mediaId: String, searchQuery: String?): Start {
        /**
         * A search query plays the tree's result for that query, otherwise the media id is played;
         * null means nothing is playable and gives an empty Start.
         */
        val play = if (searchQuery != null) tree.searchPlay(searchQuery, isOnline()) else tree.play(mediaId)
        if (play == null) return Start(emptyList(), 0, 0)
        // Remember the first browsable node of the played id's path as recently visited.
        if (searchQuery == null) {
            // Example: id "a/b" checks seen["a/b"], then "a", then "b", and the first browsable
            // node among them is added to recent; an id without a slash checks only itself.
            mediaId.split('/', limit = 2).let { parts ->
                val parent = parts[0]
                val child = parts.getOrNull(1)
                listOf(seen[mediaId], seen[parent], child?.let { seen[it] }).filterNotNull()
                    .firstOrNull { it.browsable }?.let(recent::add)
            }
        }
        return start(play)
    }

    private fun start(play: Play): Start {
        // Plans of the previous queue are dropped, and online stays false unless replaceQueue
        // returns; if it throws, the session remains offline.
        plans.clear()
        online = false
        return when (play) {
            is Play.Offline -> offlineStart(play.tracks, play.start)
            is Play.Resume -> resume()
            is Play.Online -> {
                val q = api.replaceQueue(play.source, play.startItemId)
                online = true
                // Playback begins at the queue's current entry at position 0.
                Start(q.entries.map(::queueTrack), currentIndex(q), 0)
            }
        }
    }

    /** Resumes the server queue when signed in and online; otherwise plays the downloaded tracks. */
    fun resume(): Start {
        plans.clear()
        // A failure reading the queue, or an empty queue, falls back to playing the downloaded
        // tracks from the first one.
        val q = if (api.signedIn && isOnline()) runCatching { api.queue() }.getOrNull() else null
        if (q != null && q.entries.isNotEmpty()) {
            online = true
            // positionS is in seconds and Start takes milliseconds, so 12.5 s becomes 12500.
            return Start(q.entries.map(::queueTrack), currentIndex(q), (q.positionS * 1_000).toLong())
        }
        online = false
        return offlineStart(offline(), 0)
    }

    /** Offline items add their one file; online items are appended to the server queue and only
     * the newly added entries are returned. */
    fun add(mediaIds: List<String>): List<Track> = mediaIds.flatMap { id ->
        when (val play = tree.play(id)) {
            is Play.Offline -> offlineTracks(listOf(play.tracks[play.start]))
            is Play.Online -> {
                // Ids already in the queue before the append, so only entries added now are
                // returned; if reading the queue fails, the set is empty and every returned entry
                // is kept.
                val existing = runCatching { api.queue() }.getOrNull()?.entries?.mapTo(mutableSetOf()) { it.id }.orEmpty()
                api.addToQueue(play.source, "end").entries.filter { it.id !in existing }.map(::queueTrack)
            }
            else -> emptyList()
        }
    }

    /** Starts a playback plan for the item once and reuses its stream URL afterwards. */
    fun mediaUrl(itemId: String): String {
        // A signed-out caller gets a 401 error before any plan is started.
        if (!api.signedIn) throw HttpError(401, "signed out")
        plans[itemId]?.let { return it.first }
        val started = api.startPlayback(itemId, 0.0)
        // If two calls race, the first stored plan wins and both return its URL.
        return plans.putIfAbsent(itemId, started)?.first ?: started.first
    }

    /** Reports position and play state to the server queue and the item's plan, stopping the
     * previously reported plan first when asked. Failures are ignored. */
    fun report(state: PlayerState, stopPrevious: Boolean) {
        // Nothing is reported while playing offline.
        if (!online) return
        val queueId = state.mediaId?.removePrefix(QUEUE_PREFIX)
        val previous = lastReported
        // Set on the calling thread before the async work, so the next call sees this item as
        // previous; it is null when the item has no plan.
        lastReported = state.itemId?.let { id -> plans[id]?.let { id to it.second } }
        work.execute {
            runCatching {
                // The previous plan is stopped only when a different item is reported now.
                if (stopPrevious && previous != null && previous.first != state.itemId) {
                    api.stop(previous.first, previous.second, 0.0)
                }
                // Any exception ends the block silently and skips the steps after it.
                api.patchQueue(queueId, state.positionS, state.playing, null, null)
                val itemId = state.itemId ?: return@runCatching
                plans[itemId]?.let { (_, token) ->
                    api.progress(itemId, token, state.positionS, !state.playing)
                }
            }
        }
    }

    /** Sends position, shuffle and repeat changes to the server queue. */
    fun patch(positionS: Double, shuffle: Boolean? = null, repeatMode: Int? = null) {
        if (!online) return
        val mode = repeatMode?.let(::repeatName)
        work.execute {
            runCatching { api.patchQueue(null, positionS, null, shuffle, mode) }
        }
    }

    private fun currentIndex(q: Queue) =
        q.entries.indexOfFirst { it.id == q.currentId }.coerceAtLeast(0)

    /**
     * The media id is the queue entry id behind QUEUE_PREFIX, artists are joined with commas or
     * null when there are none, and the runtime turns from seconds into milliseconds.
     */
    private fun queueTrack(e: QueueEntry) = e.item.let {
        Track(
            QUEUE_PREFIX + e.id, it.name, it.artists.joinToString(", ").takeIf(String::isNotEmpty),
            it.albumName, it.trackNumber, it.runtimeS?.times(1_000L), it.image, it.id,
        )
    }

    private fun offlineStart(tracks: List<IndexTrack>, start: Int): Start {
        // Example: start 2 in [A, B without file, C] keeps [A, C] and finds C at index 1; a start
        // track without a file gives index 0.
        val playable = tracks.filter { it.file != null }
        val key = tracks.getOrNull(start)?.key
        return Start(offlineTracks(playable), playable.indexOfFirst { it.key == key }.coerceAtLeast(0), 0)
    }

    /**
     * Tracks without a file are skipped, a track number of 0 or below becomes null, and an empty
     * content type becomes null.
     */
    private fun offlineTracks(tracks: List<IndexTrack>): List<Track> = tracks
        .mapNotNull { track -> track.file?.let { file ->
            Track(
                "dl:${track.key}", track.title, track.artist, track.albumName,
                track.trackNumber.takeIf { it > 0 }, track.durationS * 1_000,
                file = file, mimeType = track.contentType.takeIf(String::isNotEmpty),
            )
        } }

    companion object {
        /**
         * Marks media ids of server queue entries; report strips it again to get the queue entry
         * id.
         */
        const val QUEUE_PREFIX = "qe:"

        /** Server name for a repeat mode. */
        fun repeatName(mode: Int) = when (mode) {
            // Any other mode, including unknown values, maps to off.
            Player.REPEAT_MODE_ONE -> "one"
            Player.REPEAT_MODE_ALL -> "all"
            else -> "off"
        }

        /**
         * Cycles off → all → one → off.
         */
        fun nextRepeat(mode: Int) = when (mode) {
            // Unknown modes also go to off.
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }

        /** Signing certificate digests accepted for each host package. */
        val HOSTS = mapOf(
            "com.google.android.projection.gearhead" to listOf(
                "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf",
                "1ca36dd16a924063b200d66ce85f0bb1ac5ed572a2f52f55b149cb9f170cbf20",
            ),
            "com.google.android.googlequicksearchbox" to listOf(
                "f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83",
            ),
            "com.google.android.carassistant" to listOf(
                "74b6fbf710e8d90d44d340125889b42306a62c4379d0e5a66220e3a68abf90e2",
            ),
        )

        /**
         * True when systemTrusted is set, when the package is this app's own, or when it is listed
         * in HOSTS and signedBy accepts any of its digests; a signedBy exception counts as a
         * mismatch and unlisted packages give false.
         */
        fun trusted(packageName: String, systemTrusted: Boolean, ownPackage: String, signedBy: (String, ByteArray) -> Boolean) =
            systemTrusted || packageName == ownPackage || HOSTS[packageName]?.any { digest ->
                runCatching { signedBy(packageName, bytes(digest)) }.getOrDefault(false)
            } == true

        /**
         * Parses two hex characters per byte, so an odd trailing character is ignored; invalid hex
         * throws, which the caller's runCatching treats as a mismatch.
         */
        private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
