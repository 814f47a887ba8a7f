/*
 * Stand-in for libbox, the proxy core (an engine, not rebuilt here): the calls that the VPN
 * service makes. Setup, memory limit, stderr redirect and error reporting do nothing; error
 * reporting is a service that is not rebuilt, so its DSN is empty.
 */
package io.nekohasekai.libbox;

public final class Libbox {

    private static int gcRuns;

    private Libbox() {
    }

    public static String version() {
        return "stand-in";
    }

    public static void setup(SetupOptions options) {
    }

    /** The first argument is not read by this stand-in; the core config arrives through start. */
    public static BoxService newService(String options, PlatformInterface platform) {
        return new BoxService(platform);
    }

    public static void setMemoryLimit(boolean enabled) {
    }

    public static void stderrRedirect(String path) {
    }

    public static void gc() {
        gcRuns++;
        System.gc();
    }

    /** How often gc ran, so a host can see that the core was asked. */
    public static int gcRuns() {
        return gcRuns;
    }

    public static void sentryInit(String configPath) {
    }

    public static String sentryGetDsn() {
        return "";
    }

    public static String sentryGetDid() {
        return "";
    }

    public static String sentryGetRelease() {
        return "";
    }
}
