package io.nebula.vpn_service

/**
 * Gives VpnNotification the core's traffic JSON to show.
 */
interface NotificationCallback {
    fun getConnections(): String
}
