package com.belvetec.ang

/**
 * Keys, actions, ports and message codes shared by the app and its connection service.
 */
object AppConfig {
    /**
     * Also the log tag of the connection code.
     */
    const val ANG_PACKAGE = "com.belvetec.ang"

    /** Broadcast actions: to the connection service and to the screens. */
    const val BROADCAST_ACTION_SERVICE = "com.belvetec.ang.action.service"
    const val BROADCAST_ACTION_ACTIVITY = "com.belvetec.ang.action.activity"

    /** Setting keys. */
    const val PREF_PER_APP_PROXY = "pref_per_app_proxy"
    const val PREF_PER_APP_PROXY_SET = "pref_per_app_proxy_set"
    const val PREF_LOCAL_DNS_ENABLED = "pref_local_dns_enabled"
    const val PREF_FAKE_DNS_ENABLED = "pref_fake_dns_enabled"
    const val PREF_VPN_DNS = "pref_vpn_dns"
    const val PREF_VPN_DNS_SELF_SERVER = "pref_vpn_dns_self_server"
    const val PREF_ROUTING_DOMAIN_STRATEGY = "pref_routing_domain_strategy"
    const val PREF_GEO_FILES_SOURCES = "pref_geo_files_sources"
    const val PREF_HTTP_PORT = "pref_http_port"
    const val PREF_UI_MODE_NIGHT = "pref_ui_mode_night"

    /** "owner/repo" names whose latest release holds geosite.dat and geoip.dat; the first is the default. */
    val GEO_FILES_SOURCES = listOf("Loyalsoldier/v2ray-rules-dat")

    /** Local inbounds of the core. */
    const val PORT_SOCKS = 10808
    /**
     * Default only; a stored HTTP port setting replaces it.
     */
    const val PORT_HTTP = 10809
    /**
     * Used only when the local DNS setting is on.
     */
    const val PORT_LOCAL_DNS = 10853

    /** Outbound tags that routing rules point at. */
    const val TAG_PROXY = "proxy"
    const val TAG_DIRECT = "direct"
    /**
     * Must match the outbound tags built into the core config and the outboundTag of stored rules.
     */
    const val TAG_BLOCKED = "block"

    const val NOTIFICATION_CHANNEL_ID = "connection"

    /** Message codes ("key" extra): 1 and 4 go to the service, the rest to the screens. */
    const val MSG_QUERY_STATE = 1
    const val MSG_STOP = 4
    /**
     * Replies to MSG_QUERY_STATE.
     */
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_START_SUCCESS = 31
    const val MSG_START_FAILURE = 32
    const val MSG_STOP_SUCCESS = 41
}
