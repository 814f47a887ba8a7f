/* Stand-in for libbox's platform interface: the app's side, which opens the TUN for the core. */
package io.nekohasekai.libbox;

public interface PlatformInterface {

    /** Returns the TUN's file descriptor. */
    int openTun(TunOptions options) throws Exception;
}
