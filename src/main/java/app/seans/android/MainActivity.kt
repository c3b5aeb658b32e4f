/*
 * Sets up the Capacitor bridge activity: it registers the app's plugins and installs ImageAuth,
 * backed by the opened SecretStore, as the WebView client. Play-from-search intents, whether at
 * launch or through onNewIntent, become a "search" media item sent to SeansMusicService through a
 * short-lived MediaController. Car-mode changes reported through CarState are written to the
 * page's localStorage under seans.car, followed by a page reload.
 */
package app.seans.android

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import app.seans.android.music.SeansMusicService
import app.seans.android.plugins.DownloadsPlugin
import app.seans.android.plugins.FilesPlugin
import app.seans.android.plugins.NetworkPlugin
import app.seans.android.plugins.SecretStore
import app.seans.android.plugins.SecretsPlugin
import app.seans.android.plugins.StoragePlugin
import app.seans.android.plugins.UpdatePlugin

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(StoragePlugin::class.java)
        registerPlugin(DownloadsPlugin::class.java)
        registerPlugin(FilesPlugin::class.java)
        registerPlugin(NetworkPlugin::class.java)
        registerPlugin(SecretsPlugin::class.java)
        registerPlugin(UpdatePlugin::class.java)
        // Plugin registration comes before super.onCreate, and bridge is only read after that
        // call.
        super.onCreate(savedInstanceState)
        val store = SecretStore.open(this)
        bridge.setWebViewClient(ImageAuth(bridge, store))
        // Handles the intent that launched the activity, if it carries a search.
        playFromSearch(intent)
        // Car mode is passed to the page through localStorage, on the WebView's thread.
        CarState.watch(this) { car ->
            val state = if (car) """localStorage.setItem('seans.car','1')"""
                        else """localStorage.removeItem('seans.car')"""
            // Reload so the page picks up the new state.
            bridge?.webView?.post {
                // The storage write and location.reload() run in one script, so the reloaded page
                // always reads the value just written.
                bridge.webView.evaluateJavascript("$state;location.reload()", null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Covers search intents that reach an already-running activity.
        playFromSearch(intent)
    }

    /**
     * Hands a MEDIA_PLAY_FROM_SEARCH query to the music service as a "search" media item
     * and starts playback.
     */
    private fun playFromSearch(intent: Intent?) {
        if (intent?.action != MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) return
        // A missing query becomes the empty string, which is still sent on as the search query.
        val query = intent.getStringExtra(SearchManager.QUERY).orEmpty()
        val future = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, SeansMusicService::class.java)),
        ).buildAsync()
        // The listener runs on the main executor once building ends, whether it succeeded or
        // threw.
        future.addListener({
            // Nothing to do if the controller could not be built.
            runCatching { future.get() }.getOrNull()?.apply {
                setMediaItem(
                    MediaItem.Builder()
                        .setMediaId("search")
                        .setRequestMetadata(
                            MediaItem.RequestMetadata.Builder().setSearchQuery(query).build(),
                        )
                        .build(),
                )
                prepare()
                play()
                // The controller is released right after issuing its commands, so each search
                // intent builds its own.
                release()
            }
        }, ContextCompat.getMainExecutor(this))
    }
}
