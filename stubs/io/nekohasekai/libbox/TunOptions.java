/* Stand-in for libbox's TUN options: the tun inbound's addresses (CIDR) and MTU. */
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {

    private final List<String> addresses;
    private final int mtu;

    TunOptions(List<String> addresses, int mtu) {
        this.addresses = addresses;
        this.mtu = mtu;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public int getMtu() {
        return mtu;
    }
}
