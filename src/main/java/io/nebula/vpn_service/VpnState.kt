package io.nebula.vpn_service

/**
 * The VPN's states, in the order that Dart lists them: it receives the ordinal.
 */
enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    REASSERTING,
    DISCONNECTING,
}
