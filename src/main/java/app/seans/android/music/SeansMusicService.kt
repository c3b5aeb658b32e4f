/*
 * Runs a Media3 library service that serves a browse tree, search and a playback queue to
 * connected controllers, all backed by one ExoPlayer, with browse and queue logic delegated to
 * MusicSession. onCreate wires things in order: the MusicSession, a data-source chain that turns
 * proxy track uris into real urls at stream time, the player and a listener that persists state,
 * the session and its Callback, a sign-in watcher and a position ticker on the main looper. Each
 * controller request first passes the trust check in Callback, blocking work is handed to a
 * two-thread executor, and results are turned into MediaItems by the two item overloads. Artwork
 * uris are granted to each trusted controller package collected in hosts, and onDestroy tears
 * everything down.
 */
package app.seans.android.music

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import app.seans.android.BuildConfig
import app.seans.android.R
import app.seans.android.plugins.SecretStore
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The music browsing + playback service: Media3's library service, which gives
 * controllers such as Android Auto the standard [MediaLibrarySession] protocol.
 * Browse logic lives in [MusicSession]; this class marshals Media3 callbacks onto the
 * service's executor and maps nodes to media items.
 */
class SeansMusicService : MediaLibraryService() {

    /**
     * Assigned in onCreate; the ticker, player listener and session callbacks all read these, so
     * none of them may run before onCreate.
     */
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private lateinit var music: MusicSession
    /** Subscription teardown from [watchMusicRoot], called once in [onDestroy]. */
    private var unwatchSession: (() -> Unit)? = null
    // Browse and search work may block, so it runs here rather than on the main
    // thread that serves the session callbacks.
    private val work = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2))
    /**
     * Hosts the ticker; onDestroy removes every callback posted to it.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Controller packages that may read the queued tracks' artwork under our authority;
     *  grown in [Callback.onConnect]. */
    private val hosts = ConcurrentHashMap.newKeySet<String>()

    // Reports the playback position every TICK_MS while playing.
    private val ticker = object : Runnable {
        // Skips the report while paused but always reschedules itself, so the loop runs until
        // onDestroy clears the handler; while playing this adds one report every TICK_MS (10 s) on
        // top of the event-driven ones.
        override fun run() {
            if (player.isPlaying) report(false)
            main.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Order matters here: music must exist before the data-source lambda and listeners can use it,
     * and session is built before watchMusicRoot, so the watcher's callbacks find it initialised
     * even if they fire at once.
     */
    override fun onCreate() {
        super.onCreate()
        val store = RecentStore(this)
        val secrets = SecretStore.open(this)
        val server = ServerApi(secrets, BuildConfig.CLIENT)
        // Each call reads the index afresh; the same lambda is shared by MusicTree and
        // MusicSession.
        val readIndex = { MusicIndex.read(this) }
        music = MusicSession(
            server,
            MusicTree(server, readIndex, store, labels()),
            readIndex,
            store,
            ::isOnline,
            work,
        )

        // Online tracks carry a proxy uri that is resolved to the real content url
        // only when the player streams it.
        val upstream = DefaultDataSource.Factory(this)
        // Only proxy uris are rewritten; local file uris pass through unchanged. For
        // "seans-track:abc" the scheme-specific part is "abc", which music.mediaUrl turns into the
        // real url.
        val dataSources = ResolvingDataSource.Factory(upstream) { spec ->
            if (spec.uri.scheme != TRACK_SCHEME) spec
            else spec.withUri(Uri.parse(music.mediaUrl(spec.uri.schemeSpecificPart)))
        }
        // Handles audio focus and pauses when the output becomes noisy.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
            .build()
        // Transitions report with stopPrevious = true so the previous item's playback is closed
        // out, while play and pause changes only update the current one.
        player.addListener(object : Player.Listener {
            // Fires for any transition, including auto-advance, seeks and queue replacement.
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) = report(true)
            override fun onIsPlayingChanged(isPlaying: Boolean) = report(false)
            // Shuffle/repeat changes made through any controller are persisted from the
            // player state itself.
            override fun onShuffleModeEnabledChanged(shuffle: Boolean) {
                // Position is passed in seconds, taken from position().
                music.patch(position(), shuffle = shuffle)
            }
            override fun onRepeatModeChanged(mode: Int) {
                music.patch(position(), repeatMode = mode)
            }
        })
        // The custom layout set here is the session default; trusted controllers get the same
        // buttons again in onConnect.
        session = MediaLibrarySession.Builder(this, player, Callback())
            .setCustomLayout(customButtons())
            .build()
        // The first callback receives the signed-in flag; the second asks every subscribed browser
        // to reload the given parent node.
        unwatchSession = watchMusicRoot(
            secrets,
            {
                // MusicSession learns of the change before the queue is pruned.
                music.sessionChanged(it)
                // Signed out: drop the online entries still in the queue.
                if (!it) clearOnlineQueue()
            },
            { parent -> session.notifyChildrenChanged(parent, Int.MAX_VALUE, null) },
        )
        // The first tick comes TICK_MS after creation; later ticks are posted by the ticker
        // itself.
        main.postDelayed(ticker, TICK_MS)
    }

    /**
     * Removes every online (proxy-backed) queue entry, stopping playback first if the
     * current item is one of them.
     */
    private fun clearOnlineQueue() {
        // Items without a local configuration, such as unresolved browse ids, never count as
        // online.
        val currentIsOnline = player.currentMediaItem?.localConfiguration
            ?.uri?.scheme == TRACK_SCHEME
        // Playback of the proxy stream is halted before its entry is removed.
        if (currentIsOnline) player.stop()
        // Walks backwards so that removing an item does not shift the indexes still to be visited;
        // for a queue of [online, local, online], i = 2 removes, i = 1 keeps and i = 0 removes,
        // which leaves [local].
        for (i in player.mediaItemCount - 1 downTo 0) {
            if (player.getMediaItemAt(i).localConfiguration?.uri?.scheme == TRACK_SCHEME) {
                player.removeMediaItem(i)
            }
        }
    }

    /**
     * Every controller gets the same session; what each one may do is decided in
     * Callback.onConnect.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    /**
     * For example, if the app is paused with a full queue, playWhenReady is false and the service
     * stops; if it is playing with items queued, it stays.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep the session alive if the app is swiped away while playback is pending;
        // stop otherwise.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    /**
     * The watcher is removed first so it cannot notify a released session, and the ticker is
     * removed before the player it reads is released; shutdown only stops the executor taking new
     * work.
     */
    override fun onDestroy() {
        unwatchSession?.invoke()
        main.removeCallbacksAndMessages(null)
        session.release()
        player.release()
        work.shutdown()
        super.onDestroy()
    }

    /**
     * Display strings for MusicTree; the "continue" label is a function that formats its argument
     * into R.string.music_continue.
     */
    private fun labels() = Labels(
        getString(R.string.music_sign_in),
        getString(R.string.music_recent),
        getString(R.string.music_artists),
        getString(R.string.music_albums),
        getString(R.string.music_playlists),
        getString(R.string.music_downloads),
        getString(R.string.music_more),
        { getString(R.string.music_continue, it) },
        getString(R.string.music_none),
        getString(R.string.music_unknown_album),
    )

    /**
     * Each button's SessionCommand action is handled in Callback.onCustomCommand; onConnect adds
     * the same two commands to trusted controllers.
     */
    private fun customButtons(): ImmutableList<CommandButton> = ImmutableList.of(
        CommandButton.Builder()
            .setDisplayName(getString(R.string.music_shuffle))
            .setIconResId(R.drawable.ic_shuffle)
            .setSessionCommand(SessionCommand(SHUFFLE, Bundle.EMPTY))
            .build(),
        CommandButton.Builder()
            .setDisplayName(getString(R.string.music_repeat))
            .setIconResId(R.drawable.ic_repeat)
            .setSessionCommand(SessionCommand(REPEAT, Bundle.EMPTY))
            .build(),
    )

    /** Network reachability; false if it can't be determined. */
    private fun isOnline(): Boolean = runCatching {
        // runCatching turns a missing service or any thrown error into false, and a null
        // capabilities result (no active network) also gives false.
        val connectivity = getSystemService(ConnectivityManager::class.java)
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)

    /**
     * Browsable children use the grid style when n.grid is set and the list style otherwise;
     * playable children always use the list style.
     */
    private fun item(n: Node): MediaItem {
        fun hint(browsable: Int, playable: Int) = Bundle().apply {
            putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, browsable)
            putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, playable)
            // Downloaded items show the completed-download badge.
            if (n.downloaded) putLong(MediaConstants.EXTRAS_KEY_DOWNLOAD_STATUS, MediaConstants.EXTRAS_VALUE_STATUS_DOWNLOADED)
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(n.title)
            .setSubtitle(n.subtitle)
            .setArtist(n.artist ?: n.subtitle)
            .setAlbumTitle(n.album)
            .setTrackNumber(n.trackNumber)
            .setIsBrowsable(n.browsable)
            .setIsPlayable(n.playable)
            .setDurationMs(n.durationMs)
            .setExtras(
                hint(
                    if (n.grid) MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM else MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM,
                ),
            )
            .setMediaType(
                when {
                    // The first matching branch wins. For example, "dlalbum:x" maps to album, and
                    // an id with no known prefix that is playable but not browsable maps to music.
                    n.id.startsWith("artist:") -> MediaMetadata.MEDIA_TYPE_ARTIST
                    n.id.startsWith("album:") || n.id.startsWith("dlalbum:") -> MediaMetadata.MEDIA_TYPE_ALBUM
                    n.id.startsWith("playlist:") -> MediaMetadata.MEDIA_TYPE_PLAYLIST
                    n.playable && !n.browsable -> MediaMetadata.MEDIA_TYPE_MUSIC
                    else -> MediaMetadata.MEDIA_TYPE_FOLDER_MIXED
                },
            )
        // artwork() also grants the resulting uri to every known controller package.
        n.image?.let { metadata.setArtworkUri(artwork(it)) }
        // No uri is set, so the item has no local configuration; onSetMediaItems and
        // onAddMediaItems rely on exactly this to tell browse ids apart from ready tracks.
        return MediaItem.Builder().setMediaId(n.id).setMediaMetadata(metadata.build()).build()
    }

    /**
     * Unlike node items, tracks always get a uri, so the player can load them directly and the
     * session callbacks pass them through unchanged.
     */
    private fun item(t: Track): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(t.title)
            .setArtist(t.artist)
            .setAlbumTitle(t.album)
            .setTrackNumber(t.trackNumber)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setDurationMs(t.durationMs)
        t.image?.let { metadata.setArtworkUri(artwork(it)) }
        // The item id is reported back with the playback state.
        t.itemId?.let { metadata.setExtras(Bundle().apply { putString(EXTRA_ITEM, it) }) }
        // The media id is the track's own mediaId, which report() later reads back as the current
        // item.
        return MediaItem.Builder()
            .setMediaId(t.mediaId)
            // Local files by path, online tracks via the proxy uri resolved by the
            // data source as the player streams.
            .setUri(t.file?.let(Uri::fromFile) ?: Uri.parse("$TRACK_SCHEME:${t.itemId}"))
            .setMimeType(t.mimeType)
            .setMediaMetadata(metadata.build())
            .build()
    }

    /** Whether a controller may browse and control playback, judged by [MusicSession.trusted]
     *  from the platform's verification and the controller's signing certificate. */
    private fun isTrusted(c: MediaSession.ControllerInfo): Boolean = MusicSession.trusted(
        c.packageName,
        c.isTrusted,
        packageName,
    ) { pkg, sha ->
        packageManager.hasSigningCertificate(pkg, sha, PackageManager.CERT_INPUT_SHA256)
    }

    /** Serves the item's cover art from our authority and grants read access to every
     *  trusted controller so far. */
    private fun artwork(ref: String): Uri {
        // Each grant is tried separately, so a failure for one package does not stop the grants to
        // the others.
        val uri = ArtworkProvider.uri(packageName, ref)
        hosts.forEach {
            runCatching { grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        return uri
    }

    /** Catches a newly connected controller up on artwork queued before its first
     *  connect; called from [Callback.onConnect] for a package other than our own. */
    private fun grantQueued(host: String) {
        // Only uris under our own artwork authority are granted; artwork from any other authority
        // is skipped.
        val authority = "$packageName.artwork"
        // Takes the current item's artwork plus every queued item's, and distinct avoids granting
        // the same uri twice.
        val uris = listOfNotNull(player.mediaMetadata.artworkUri) +
            (0 until player.mediaItemCount).mapNotNull { player.getMediaItemAt(it).mediaMetadata.artworkUri }
        uris.distinct().filter { it.authority == authority }.forEach {
            runCatching { grantUriPermission(host, it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    /**
     * Shared error result for library calls from controllers that fail the trust check.
     */
    private fun <T : Any> denied(): ListenableFuture<LibraryResult<T>> =
        Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED))

    /**
     * Keeps the start index and position from Start while turning each track into a playable item.
     */
    private fun items(s: Start) = MediaSession.MediaItemsWithStartPosition(
        s.tracks.map { item(it) },
        s.index,
        s.positionMs,
    )

    /**
     * Both ids are null when nothing is current, and itemId is null for tracks built without one.
     */
    private fun report(stopPrevious: Boolean) {
        val mediaId = player.currentMediaItem?.mediaId
        val itemId = player.currentMediaItem?.mediaMetadata?.extras?.getString(EXTRA_ITEM)
        music.report(PlayerState(mediaId, itemId, position(), player.isPlaying), stopPrevious)
    }

    /**
     * Converts milliseconds to seconds; for example, 12_345 ms becomes 12.345.
     */
    private fun position(): Double = player.currentPosition / 1_000.0

    /**
     * Runs on the session's application thread; anything that may block is submitted to work.
     */
    private inner class Callback : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Untrusted controllers are still accepted. With no session commands they cannot
            // browse or use the custom buttons, and without the two media-item commands they can
            // only drive transport on the existing queue.
            if (!isTrusted(controller)) {
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(SessionCommands.EMPTY)
                    .setAvailablePlayerCommands(
                        MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                            // Unverified controllers may not replace or edit the queue.
                            .removeAll(Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS)
                            .build(),
                    )
                    .build()
            }
            // hosts.add returns true only the first time, so the catch-up grant runs once per
            // package for the life of the service; our own package is skipped.
            if (controller.packageName != packageName && hosts.add(controller.packageName)) {
                grantQueued(controller.packageName)
            }
            // Standard session and library commands plus the two custom button actions.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                .add(SessionCommand(SHUFFLE, Bundle.EMPTY))
                .add(SessionCommand(REPEAT, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .setCustomLayout(customButtons())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Unknown actions change nothing but still report success.
            when (customCommand.customAction) {
                // The resulting state is persisted by the player listeners.
                SHUFFLE -> player.shuffleModeEnabled = !player.shuffleModeEnabled
                // MusicSession.nextRepeat decides the next mode in the cycle.
                REPEAT -> player.repeatMode = MusicSession.nextRepeat(player.repeatMode)
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            if (!isTrusted(browser)) return denied()
            // A missing params object or limit key yields 0.
            val limit = params?.extras?.getInt(MediaConstants.EXTRAS_KEY_ROOT_CHILDREN_LIMIT, 0) ?: 0
            // The root is built on the calling thread, unlike children and search.
            val root = music.root(browser.packageName, limit)
            // The root params declare the grid hint for browsable items below it.
            val extras = Bundle().apply {
                // Same values as item(Node) uses: grid for browsable, list for playable.
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
            }
            return Futures.immediateFuture(
                LibraryResult.ofItem(item(root), LibraryParams.Builder().setExtras(extras).build()),
            )
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            if (!isTrusted(browser)) return denied()
            // Any exception from children or item mapping becomes RESULT_ERROR_IO instead of
            // failing the future.
            return work.submit(Callable {
                try {
                    LibraryResult.ofItemList(
                        ImmutableList.copyOf(music.children(browser.packageName, parentId, page, pageSize).map { item(it) }),
                        params,
                    )
                } catch (_: Exception) {
                    LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO)
                }
            })
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // An id MusicSession does not know yields RESULT_ERROR_BAD_VALUE.
            if (!isTrusted(browser)) return denied()
            return Futures.immediateFuture(
                music.node(mediaId)?.let { LibraryResult.ofItem(item(it), null) }
                    ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
            )
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            // Returns success before the count is known; the browser learns the count from the
            // later notification.
            if (!isTrusted(browser)) return denied()
            // searchCount may block; report the count from the worker.
            work.execute { session.notifySearchResultChanged(browser, query, music.searchCount(query), params) }
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            if (!isTrusted(browser)) return denied()
            // Here an exception fails the returned future rather than becoming an error result.
            return work.submit(Callable {
                LibraryResult.ofItemList(ImmutableList.copyOf(music.search(query, page, pageSize).map { item(it) }), params)
            })
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Refused even though onConnect already withholds the media-item commands from such
            // controllers.
            if (!isTrusted(controller)) return Futures.immediateFailedFuture(UnsupportedOperationException("not a trusted controller"))
            // singleOrNull is null for an empty list or for more than one item. A single item
            // without a uri, such as a browse tap, is expanded by music.set, which also gets the
            // search query when the item came from a search and null otherwise.
            val seed = mediaItems.singleOrNull()
            if (seed != null && seed.localConfiguration == null) {
                // A single unresolved id (a browse tap or a search) expands to its queue.
                return work.submit(Callable { items(music.set(seed.mediaId, seed.requestMetadata.searchQuery)) })
            }
            // Ready items keep the start index and position that the controller asked for.
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs),
            )
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
        ): ListenableFuture<List<MediaItem>> {
            if (!isTrusted(controller)) return Futures.immediateFailedFuture(UnsupportedOperationException("not a trusted controller"))
            // Order is kept: items with a uri stay as they are, and each bare id is expanded in
            // place into the tracks music.add returns for it.
            return work.submit(Callable {
                mediaItems.flatMap { m ->
                    if (m.localConfiguration != null) {
                        listOf(m)
                    } else {
                        music.add(listOf(m.mediaId)).map { item(it) }
                    }
                }.toMutableList()
            })
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            if (!isTrusted(controller)) return Futures.immediateFailedFuture(UnsupportedOperationException("not a trusted controller"))
            // Rebuilds the last queue and position on the worker when a controller asks to resume.
            return work.submit(Callable { items(music.resume()) })
        }
    }

    companion object {
        /**
         * Extras key under which item(Track) stores the item id for report().
         */
        private const val EXTRA_ITEM = "seans.item"
        /**
         * Custom command action names; buttons, onConnect and onCustomCommand must all use the
         * same strings.
         */
        private const val REPEAT = "seans.repeat"
        private const val SHUFFLE = "seans.shuffle"
        /**
         * Interval, in milliseconds, between ticker runs.
         */
        private const val TICK_MS = 10_000L

        // Scheme of the proxy uri handed to the player; resolved to a real content url
        // by the data-source factory at stream time.
        private const val TRACK_SCHEME = "seans-track"
    }
}
