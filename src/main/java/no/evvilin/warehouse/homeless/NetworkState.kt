/*
 * Reduces the platform's network capabilities to four states and offers them either as a one-off
 * query or as Compose state. The Compose state is kept current by a default-network callback
 * registered for as long as the composition holds it.
 */
package no.evvilin.warehouse.homeless

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Connectivity classification.
 */
enum class NetworkState { ONLINE, CAPTIVE_PORTAL, NO_INTERNET, OFFLINE }

/**
 * Captive portal is checked before validation, and a network with capabilities but neither flag
 * counts as NO_INTERNET.
 */
fun networkStateOf(capabilities: NetworkCapabilities?): NetworkState = when {
    capabilities == null -> NetworkState.OFFLINE
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) -> NetworkState.CAPTIVE_PORTAL
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> NetworkState.ONLINE
    else -> NetworkState.NO_INTERNET
}

fun currentNetworkState(context: Context): NetworkState {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network the capabilities come back null, which maps to OFFLINE.
    val activeNetwork = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
    return networkStateOf(capabilities)
}

@Composable
fun rememberNetworkState(): State<NetworkState> {
    val context = LocalContext.current
    val connectivityManager = remember(context) {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    // The state is seeded synchronously so the first composition has a value before any callback,
    // and it is recreated when the context changes.
    val state = remember(context) {
        mutableStateOf(currentNetworkState(context))
    }
    DisposableEffect(connectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                state.value = networkStateOf(capabilities)
            }

            override fun onLost(network: Network) {
                // The state stays OFFLINE until the next capabilities change for a default
                // network.
                state.value = NetworkState.OFFLINE
            }
        }
        // Callbacks are posted to the main looper, so the Compose state is only written on the
        // main thread; the callback is unregistered when the effect leaves composition.
        connectivityManager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        onDispose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
    return state
}
