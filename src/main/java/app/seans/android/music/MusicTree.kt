package app.seans.android.music

import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The media-browser tree and browse navigation.
 * Data is injected as providers (snapshot reads only): `offline` = the offline index,
 * `recent` = recently played entries, `labels` = the localized strings.
 */
class MusicTree(
    private val api: MusicApi,
    private val offline: () -> List<IndexTrack>,
    private val recent: Recent,
    private val labels: Labels,
) {
    companion object {
        const val ROOT = "root"
        const val RECENT = "recent"
        const val ARTISTS = "artists"
        const val ALBUMS = "albums"
        const val PLAYLISTS = "playlists"
        const val DOWNLOADS = "downloads"
        const val SIGN_IN = "sign-in"
        const val MORE = "more"
        const val NONE = "none"
        const val QUEUE = "queue"
    }

    private val pagers = ConcurrentHashMap<String, MergedPager>()
    private val withTracks = ConcurrentHashMap<String, Boolean>()

    // Primary strength: case- and accent-insensitive comparison (ä ~ a, č ~ c).
    private val collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.PRIMARY }

    /** Root node of the browse tree. */
    fun root(): Node = Node(id = ROOT, title = "Seans", browsable = true)

    /**
     * Position-ordered tabs. Signed out there are no remote tabs — only downloads and sign-in.
     * With ≤ limit total, all are flat in the root; otherwise the first (limit − 1) + "More"
     * (folded subtree).
     */
    fun tabs(limit: Int): List<Node> {
        val all =
            if (api.signedIn) {
                listOf(
                    tab(RECENT, labels.recent, true),
                    tab(ARTISTS, labels.artists, true),
                    tab(ALBUMS, labels.albums, true),
                    tab(PLAYLISTS, labels.playlists, false),
                    tab(DOWNLOADS, labels.downloads, true),
                )
            } else {
                listOf(
                    tab(DOWNLOADS, labels.downloads, true),
                    tab(SIGN_IN, labels.signIn, false),
                )
            }
        // A limit of 0 or less means no limit. For example, 5 tabs with limit 3 give the first 2
        // plus "More".
        if (limit <= 0 || all.size <= limit) return all
        return all.take(limit - 1) + tab(MORE, labels.more, false)
    }

    // Tabs actually folded into "More" (beyond the first limit−1).
    private fun folded(limit: Int): List<Node> {
        val all = tabs(0)
        // This is the exact complement of tabs(limit). With 5 tabs and limit 3, it drops 2 and
        // folds the remaining 3.
        return if (limit > 0 && all.size > limit) all.drop(limit - 1) else emptyList()
    }

    private fun tab(
        id: String,
        title: String,
        grid: Boolean,
    ): Node = Node(id = id, title = title, browsable = true, grid = grid)

    /**
     * Children page. [tabLimit] caps the root tabs so "More" only appears in the root view,
     * never inside the folded subtree (0 = no limit).
     */
    fun children(
        parentId: String,
        page: Int,
        pageSize: Int,
        tabLimit: Int = 0,
    ): List<Node> {
        // Size is clamped to 1..500. It is also part of the pager cache key, so each clamped size
        // gets its own pager.
        val size = pageSize.coerceIn(1, 500)
        return when {
            parentId == ROOT -> slice(tabs(tabLimit), page, size)
            parentId == MORE -> slice(folded(tabLimit), page, size)
            parentId == DOWNLOADS -> slice(offlineAlbums(), page, size)
            parentId.startsWith("dlalbum:") ->
                slice(offlineTracks(parentId).map { offlineNode(it, parentId) }, page, size)
            // Download branches come before this check so they still browse when signed out. Every
            // remote branch below it yields nothing when signed out.
            !api.signedIn -> emptyList()
            parentId == RECENT -> if (page == 0) recentNodes() else emptyList()
            parentId == ARTISTS -> merged(ARTISTS, "artists", page, size)
            parentId == ALBUMS -> merged(ALBUMS, "albums", page, size)
            parentId == PLAYLISTS -> slice(playlistNodes(), page, size)
            parentId.startsWith("artist:") ->
                slice(
                    api.children(parentId.removePrefix("artist:"))
                        .filter { it.kind == "album" }
                        .map(::albumNode),
                    page,
                    size,
                )
            parentId.startsWith("album:") ->
                slice(
                    sortTracks(api.children(parentId.removePrefix("album:"))).map { trackNode(it, parentId) },
                    page,
                    size,
                )
            parentId.startsWith("playlist:") ->
                slice(
                    api.playlist(parentId.removePrefix("playlist:")).filter { it.kind == "track" }
                        .map { trackNode(it, parentId) },
                    page,
                    size,
                )
            else -> emptyList()
        }
    }

    private fun <T> slice(
        all: List<T>,
        page: Int,
        size: Int,
    ): List<T> {
        val from = page.toLong() * size
        // Page math runs in Long so a large page times size cannot overflow Int. For example, 25
        // items with size 10 and page 2 give items 20 to 24, and page 3 gives an empty list.
        return if (from >= all.size) emptyList() else all.subList(from.toInt(), minOf(all.size.toLong(), from + size).toInt())
    }

    // "Recents": the currently playing item (if there is one) first, as a separate "Continue" entry
    // that leads into the queue, followed by at most 20 recent entries.
    private fun recentNodes(): List<Node> {
        val nodes = ArrayList<Node>()
        // A failing queue call only drops the "Continue" entry and leaves the recents list in
        // place.
        runCatching { api.queue() }.getOrNull()?.current?.let { c ->
            nodes +=
                Node(
                    id = QUEUE,
                    title = labels.continueWith(c.item.name),
                    subtitle = c.item.artists.joinToString(", ").ifEmpty { null },
                    image = c.item.image,
                    playable = true,
                )
        }
        // With a current item, this yields up to 21 nodes.
        return nodes + recent.list().take(RecentStore.MAX)
    }

    private fun merged(
        parent: String,
        view: String,
        page: Int,
        size: Int,
    ): List<Node> {
        val pager =
            pagers[parent + "#" + size] ?: run {
                val created =
                    MergedPager(
                        api.musicLibraries().map { lib -> { cursor: String? -> api.libraryPage(lib, view, cursor, size) } },
                        collator,
                    )
                // When two threads race, both converge on whichever pager was stored first, and
                // the other one is discarded.
                pagers.putIfAbsent(parent + "#" + size, created) ?: created
            }
        val cards = pager.page(page, size)
        // The placeholder appears only when the first page is empty. An empty later page means the
        // end of the list.
        if (page == 0 && cards.isEmpty()) {
            return listOf(Node(id = NONE, title = labels.none))
        }
        return cards.map { if (view == "artists") artistNode(it) else albumNode(it) }
    }

    // Only playlists with real tracks. The item counter also counts non-track items, so the
    // filter is content-based: the playlist content is loaded (cached); a playlist that fails
    // to load is left out.
    private fun playlistNodes(): List<Node> =
        api.playlists().filter { it.itemCount > 0 && hasTracks(it.id) }.map {
            Node(id = "playlist:${it.id}", title = it.title, browsable = true, playable = true, grid = false)
        }

    private fun hasTracks(id: String): Boolean =
        runCatching {
            withTracks[id] ?: run {
                val has = api.playlist(id).any { it.kind == "track" }
                // A playlist that fails to load throws before anything is cached, so it is retried
                // on the next listing instead of staying hidden.
                withTracks.putIfAbsent(id, has) ?: has
            }
        }.getOrDefault(false)

    private fun artistNode(c: Card): Node =
        Node(
            id = "artist:${c.id}",
            title = c.name,
            image = c.image,
            browsable = true,
            playable = true,
            grid = true,
        )

    private fun albumNode(c: Card): Node =
        Node(
            id = "album:${c.id}",
            title = c.name,
            subtitle = c.artists.joinToString(", ").ifEmpty { null },
            image = c.image,
            browsable = true,
            playable = true,
            grid = false,
            artist = c.artists.firstOrNull(),
        )

    private fun trackNode(
        c: Card,
        parent: String,
    ): Node =
        Node(
            id = "track:${c.id}/$parent",
            title = c.name,
            subtitle = c.artists.joinToString(", ").ifEmpty { c.albumName },
            image = c.image,
            playable = true,
            durationMs = c.runtimeS?.times(1000),
            artist = c.artists.firstOrNull(),
            album = c.albumName,
            trackNumber = c.trackNumber,
        )

    private fun sortTracks(cards: List<Card>): List<Card> =
        cards.filter { it.kind == "track" }
            .sortedWith(compareBy({ it.discNumber ?: 0 }, { it.trackNumber ?: 0 }))

    // Offline tracks are grouped by album id, falling back to the album name for entries without one;
    // the node id is "dlalbum:<key>".
    private fun albumKey(t: IndexTrack): String = t.albumId ?: t.albumName.orEmpty()

    private fun offlineAlbums(): List<Node> =
        offline().groupBy { albumKey(it) }
            .map { (key, tracks) ->
                Node(
                    id = "dlalbum:$key",
                    title = tracks.first().albumName ?: labels.otherTracks,
                    subtitle = tracks.first().artist,
                    browsable = true,
                    playable = true,
                    downloaded = true,
                )
            }
            .sortedWith { a, b -> collator.compare(a.title, b.title) }

    private fun offlineTracks(parentId: String): List<IndexTrack> {
        val id = parentId.removePrefix("dlalbum:")
        return offline().filter { albumKey(it) == id }
            .sortedWith(compareBy({ it.discNumber }, { it.trackNumber }, { it.title }))
    }

    private fun offlineNode(
        t: IndexTrack,
        parent: String,
    ): Node =
        Node(
            id = "dl:${t.key}/$parent",
            title = t.title,
            subtitle = t.artist,
            playable = true,
            durationMs = t.durationS * 1000,
            artist = t.artist,
            album = t.albumName,
            trackNumber = t.trackNumber.takeIf { it > 0 },
            downloaded = true,
        )

    /** Resolve a playable mediaId into a playback source — null if it cannot be played. */
    fun play(mediaId: String): Play? {
        // Limit 2 keeps everything after the first '/' as the parent reference, and that reference
        // is null when there is no '/'.
        val (head, parentRef) = mediaId.split('/', limit = 2).let { it[0] to it.getOrNull(1) }
        // Downloaded items stay playable while signed out, and everything else needs a session.
        if (!head.startsWith("dl:") && !head.startsWith("dlalbum:") && !api.signedIn) return null
        return when {
            head == QUEUE -> Play.Resume
            head.startsWith("artist:") ->
                Play.Online(Source("artist", head.removePrefix("artist:")))
            head.startsWith("album:") ->
                Play.Online(Source("album", head.removePrefix("album:")))
            head.startsWith("playlist:") -> playlistPlay(head.removePrefix("playlist:"), null)
            head.startsWith("track:") -> {
                val id = head.removePrefix("track:")
                when {
                    // Album context: play the whole album from the tapped track; the
                    // playlist context: the same for playlists.
                    parentRef != null && parentRef.startsWith("album:") ->
                        Play.Online(Source("album", parentRef.removePrefix("album:")), id)
                    parentRef != null && parentRef.startsWith("playlist:") ->
                        playlistPlay(parentRef.removePrefix("playlist:"), id)
                    else -> Play.Online(Source("track", id))
                }
            }
            head.startsWith("dlalbum:") -> offlineTracks(mediaId).takeIf { it.isNotEmpty() }?.let { Play.Offline(it, 0) }
            head.startsWith("dl:") -> {
                val key = head.removePrefix("dl:")
                // Prefer the album sequence the track was tapped in, so next/skip walk the album;
                // without a parent only that track is played.
                val seq = if (parentRef != null) offlineTracks(parentRef) else offline().filter { it.key == key }
                // If the key is not in the sequence, the index is -1 and the result is null rather
                // than a bad start index.
                seq.indexOfFirst { it.key == key }.takeIf { it >= 0 }?.let { Play.Offline(seq, it) }
            }
            else -> null
        }
    }

    private fun playlistPlay(
        id: String,
        startId: String?,
    ): Play? {
        val tracks = api.playlist(id).filter { it.kind == "track" }.map { it.id }
        // A playlist without tracks is not playable and yields null.
        return if (tracks.isEmpty()) null else Play.Online(Source("tracks", ids = tracks), startId)
    }

    /**
     * "Play this" from a search query: the first online match, otherwise the offline matches.
     * An empty query resumes (online) or plays all downloads.
     */
    fun searchPlay(
        query: String,
        online: Boolean,
    ): Play? {
        val q = query.trim()
        if (q.isEmpty()) {
            return if (api.signedIn && online) {
                Play.Resume
            } else {
                offline().takeIf { it.isNotEmpty() }?.let { Play.Offline(it, 0) }
            }
        }
        // A failing online search is treated as "no online result" so the offline fallback
        // below still gets a chance.
        if (api.signedIn && online) {
            runCatching { api.search(q) }.getOrDefault(emptyList())
                .firstOrNull { it.kind == "track" || it.kind == "album" || it.kind == "artist" }
                ?.let { card ->
                    return Play.Online(Source(card.kind, card.id))
                }
        }
        return offlineSearch(q).takeIf { it.isNotEmpty() }?.let { Play.Offline(it, 0) }
    }

    fun search(
        query: String,
        online: Boolean,
    ): List<Node> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Offline hits carry their album as parent, so playing one walks its downloaded album.
        val off = offlineSearch(q).map { offlineNode(it, "dlalbum:" + albumKey(it)) }
        if (!api.signedIn || !online) return off
        // A failing online search keeps the offline hits instead of propagating to the caller.
        val onlineNodes = runCatching { api.search(q) }.getOrDefault(emptyList()).mapNotNull { c ->
                when (c.kind) {
                    "artist" -> artistNode(c)
                    "album" -> albumNode(c)
                    "track" -> trackNode(c, "").copy(id = "track:${c.id}")
                    else -> null
                }
            }
        // Online matches are listed before offline ones.
        return onlineNodes + off
    }

    // Offline search matches every term against title, artist and album name.
    private fun offlineSearch(q: String): List<IndexTrack> {
        // Matching here only lowercases, so unlike the collator it is not accent-insensitive.
        val terms = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return offline().filter { t ->
            val hay =
                listOfNotNull(t.title, t.artist, t.albumName)
                    .joinToString(" ").lowercase()
            terms.all { hay.contains(it) }
        }
    }

    /**
     * This drops the cached pagers and playlist checks, so the next browse refetches libraries and
     * playlist contents.
     */
    fun reset() {
        pagers.clear()
        withTracks.clear()
    }
}
