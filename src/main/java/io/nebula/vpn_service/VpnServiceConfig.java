/*
 * Holds a name, a port and a secret that are set once by a constructor and then only read back
 * through the getters.
 */
package io.nebula.vpn_service;

public final class VpnServiceConfig {

    private final String name;
    private final int port;
    private final String secret;

    /**
     * @param name vpn name
     * @param port vpn port
     * @param secret vpn secret key
     */
    public VpnServiceConfig(String name,
                            int port,
                            String secret) {
        this.name = name;
        this.port = port;
        this.secret = secret;
    }

    /**
     * Delegates to the three-argument constructor. Neither constructor checks its arguments, so
     * null strings and any int port are stored as given.
     */
    public VpnServiceConfig() {
        this("", 0, "");
    }

    public final String getName() {
        return this.name;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getSecret() {
        return this.secret;
    }

}
