/*
 * Stand-in for libbox's BoxService, the running core (an engine, not rebuilt here). It reads the
 * core config as JSON, opens the TUN through the platform for each tun inbound, keeps the config it
 * runs and the last device event it was told, and reports its traffic counters. Nothing flows
 * through a stand-in, so the counters stay 0 and the connection list stays empty.
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BoxService {

    private static final String[] COUNTERS = {"downloadTotal", "uploadTotal", "downloadTotalDirect",
            "uploadTotalDirect", "downloadSpeed", "uploadSpeed"};

    private final PlatformInterface platform;
    private volatile String config;
    private volatile String deviceEvent = "";
    private volatile boolean closed;

    BoxService(PlatformInterface platform) {
        this.platform = platform;
    }

    public void start(String config) throws Exception {
        checkOpen();
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                List<String> addresses = new ArrayList<>();
                JSONArray list = inbound.optJSONArray("address");
                for (int j = 0; list != null && j < list.length(); j++) {
                    addresses.add(list.getString(j));
                }
                platform.openTun(new TunOptions(addresses, inbound.optInt("mtu", 9000)));
            }
        }
        this.config = config;
    }

    public void reload(String config) throws JSONException {
        checkOpen();
        new JSONObject(config);
        this.config = config;
    }

    public void close() {
        closed = true;
    }

    public String getConnections(boolean includeConnections) {
        JSONObject json = new JSONObject();
        try {
            for (String counter : COUNTERS) {
                json.put(counter, 0L);
            }
            if (includeConnections) {
                json.put("connections", new JSONArray());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public void pause() {
        deviceEvent = "pause";
    }

    public void wake() {
        deviceEvent = "wake";
    }

    public void screenOn() {
        deviceEvent = "screenOn";
    }

    public void screenOff() {
        deviceEvent = "screenOff";
    }

    public void userPresent() {
        deviceEvent = "userPresent";
    }

    /** The core config that runs. */
    public String getConfig() {
        return config;
    }

    /** The last device event the core was told of. */
    public String getDeviceEvent() {
        return deviceEvent;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("service closed");
        }
    }
}
