/*
 * Keeps a VpnService's underlying network on the device's default network. start registers a
 * default-network callback that passes each new network to setUnderlyingNetworks, and stop
 * unregisters it. The manager and callback are kept in object fields so that stop can find what
 * start registered. start calls stop first, so a second start replaces the earlier callback
 * instead of adding another.
 */
package io.nebula.vpn_service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService

/**
 * Follows the device's default network and hands it to the VPN service as its underlying network,
 * so the tunnel's own traffic leaves through it.
 */
object DefaultNetworkMonitor {
    private var connectivity: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    suspend fun start(service: VpnService) {
        stop()
        val manager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                service.setUnderlyingNetworks(arrayOf(network))
            }

            override fun onLost(network: Network) {
                // A null underlying network lets the system fall back to its default network.
                service.setUnderlyingNetworks(null)
            }
        }
        manager.registerDefaultNetworkCallback(networkCallback)
        connectivity = manager
        callback = networkCallback
        // Sets the current active network at once instead of waiting for the callback; when no
        // network is active, null is passed.
        service.setUnderlyingNetworks(manager.activeNetwork?.let { arrayOf(it) })
    }

    suspend fun stop() {
        callback?.let { connectivity?.unregisterNetworkCallback(it) }
        callback = null
        connectivity = null
    }
}
