package app.seans.android.plugins

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Reports the current transport type of the default network and notifies
// listeners with a "change" event whenever it changes.
@CapacitorPlugin(name = "SeansNetwork")
class NetworkPlugin : Plugin() {
    /**
     * Set only after registration succeeds, so destroy unregisters only a callback that was
     * registered.
     */
    private var cb: ConnectivityManager.NetworkCallback? = null
    private var last: String? = null

    private val cm: ConnectivityManager
        get() = context.getSystemService(ConnectivityManager::class.java)

    override fun load() {
        // Follow the default network; every availability or capability change re-evaluates the type.
        val c = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { changed() }
            override fun onLost(network: Network) { changed() }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { changed() }
        }
        // If registration fails, no "change" events are sent, but status still answers.
        runCatching { cm.registerDefaultNetworkCallback(c) }.onSuccess { cb = c }
    }

    override fun handleOnDestroy() {
        cb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        cb = null
    }

    private fun changed() {
        val t = current()
        // One transition can fire several callbacks, such as onAvailable then
        // onCapabilitiesChanged, so repeats of the same type are dropped.
        if (t == last) return        // only report an actual change
        last = t
        notifyListeners("change", JSObject().put("type", t))
    }

    /**
     * Reads the active network rather than the callback's argument, so every callback evaluates
     * the same current state.
     */
    private fun current(): String =
        typeOf(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })

    @PluginMethod
    fun status(call: PluginCall) {
        // Recording the answer here keeps a later callback with the same type from sending a
        // redundant event.
        val t = current(); last = t
        call.resolve(JSObject().put("type", t))
    }

    companion object {
        /** Maps capabilities to "wifi"|"ethernet"|"cellular"|"none"|"unknown". */
        fun typeOf(caps: NetworkCapabilities?): String = when {
            caps == null                                -> "none"
            // Order matters: a network with both ethernet and wifi transports reports "ethernet".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            // Other transports: unmetered counts as wifi, metered with internet as cellular.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> "wifi"
            // Metered networks without internet report "unknown".
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "unknown"
            else -> "cellular"
        }
    }
}
