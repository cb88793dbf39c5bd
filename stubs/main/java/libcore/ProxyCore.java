// Stand-in for the proxy core (the native engine that runs the JSON config on the TUN device). It
// checks the config it is started with and keeps it, but proxies nothing.
package libcore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public final class ProxyCore {
    private static JSONObject config;

    private ProxyCore() {
    }

    /**
     * Starts on the TUN descriptor tunFd. Throws when the config cannot be parsed, has no outbound,
     * or its first outbound lacks a protocol, a server address or a port.
     */
    public static synchronized void start(String configJson, int tunFd) {
        JSONObject parsed = JSON.parseObject(configJson);
        JSONArray outbounds = parsed.getJSONArray("outbounds");
        if (outbounds == null || outbounds.isEmpty()) {
            throw new IllegalArgumentException("config has no outbound");
        }
        JSONObject first = outbounds.getJSONObject(0);
        JSONObject settings = first.getJSONObject("settings");
        // VLESS lists its servers under "vnext", Trojan under "servers".
        JSONArray servers = settings == null ? null
                : settings.containsKey("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers");
        JSONObject server = servers == null || servers.isEmpty() ? null : servers.getJSONObject(0);
        if (StringUtils.isBlank(first.getString("protocol")) || server == null
                || StringUtils.isBlank(server.getString("address")) || server.getIntValue("port") <= 0) {
            throw new IllegalArgumentException("first outbound lacks a protocol, server address or port");
        }
        config = parsed;
    }

    public static synchronized void stop() {
        config = null;
    }

    public static synchronized boolean isRunning() {
        return config != null;
    }

    /** The config the core runs, or null when stopped. */
    public static synchronized JSONObject currentConfig() {
        return config;
    }
}
