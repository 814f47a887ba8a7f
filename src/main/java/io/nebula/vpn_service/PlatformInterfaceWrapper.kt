package io.nebula.vpn_service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.net.Inet4Address
import java.net.InetAddress

/**
 * The platform side that the core asks to open its TUN: it sets up the service's Builder from the
 * core's tun options, leaves the app's own traffic out of the tunnel and keeps the descriptor
 * until close.
 */
class PlatformInterfaceWrapper(
    private val service: VpnService,
    private val builder: VpnService.Builder,
    private val packageName: String,
) : PlatformInterface {
    private var tun: ParcelFileDescriptor? = null

    override fun openTun(options: TunOptions): Int {
        builder.setSession(service.applicationInfo.loadLabel(service.packageManager).toString())
        builder.setMtu(options.mtu)
        val routed = HashSet<Boolean>()
        for (cidr in options.addresses) {
            val address = InetAddress.getByName(cidr.substringBefore('/'))
            val ipv4 = address is Inet4Address
            builder.addAddress(address, cidr.substringAfter('/').toInt())
            // One default route for each address family that the tunnel has
            if (routed.add(ipv4)) {
                builder.addRoute(InetAddress.getByName(if (ipv4) "0.0.0.0" else "::"), 0)
            }
        }
        builder.addDisallowedApplication(packageName)
        // establish() gives null while the app lacks VPN consent
        val descriptor = builder.establish() ?: throw IllegalStateException("openTun: establish failed, VPN consent missing")
        tun = descriptor
        return descriptor.fd
    }

    fun close() {
        tun?.close()
        tun = null
    }
}
