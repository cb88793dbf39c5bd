package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import cn.com.garvilor.param.CacheObject
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.NetworkType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils
import libcore.ProxyCore

/**
 * Starts and stops the connection: V2RayVpnService owns the TUN, this object builds the core's
 * config from the selected profile and the settings, runs the core and answers the screens.
 */
object V2RayServiceManager {
    /** Intent extra of V2RayVpnService: guid of the profile to use instead of the selected one. */
    const val EXTRA_GUID = "guid"

    /**
     * Compared by identity so the receiver is registered once per application context.
     */
    private var receiverContext: Context? = null
    /**
     * Set only after the core started and cleared on stop, so a stop message with nothing running
     * does nothing.
     */
    private var service: V2RayVpnService? = null

    private val serviceMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A message without a key reads as 0, which matches no code.
            when (intent.getIntExtra("key", 0)) {
                AppConfig.MSG_QUERY_STATE -> MessageUtil.sendMsg2UI(
                    context,
                    if (isRunning()) AppConfig.MSG_STATE_RUNNING else AppConfig.MSG_STATE_NOT_RUNNING,
                    ""
                )
                // A stop with nothing running gets no answer: a second 41 would reconnect twice.
                AppConfig.MSG_STOP -> service?.stopV2Ray()
            }
        }
    }

    /** Listens for the service messages on the application context, once per application. */
    fun registerReceiver(context: Context) {
        val appContext = context.applicationContext
        if (receiverContext !== appContext) {
            ContextCompat.registerReceiver(
                appContext, serviceMsgReceiver, IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE), Utils.receiverFlags()
            )
            receiverContext = appContext
        }
    }

    /** Starts V2RayVpnService with the profile [guid], or the selected one when null. */
    fun startVService(context: Context, guid: String? = null) {
        val intent = Intent(context, V2RayVpnService::class.java)
        if (guid != null) {
            intent.putExtra(EXTRA_GUID, guid)
        }
        // A foreground-service start requires the service to call startForeground soon after, or
        // the system stops it with an error.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopVService(context: Context) {
        // Sent as a broadcast: only the receiver set up by registerReceiver acts on it, so nothing
        // stops unless that was called.
        MessageUtil.sendMsg2Service(context, AppConfig.MSG_STOP, "")
    }

    fun isRunning(): Boolean = ProxyCore.isRunning()

    /** Runs the core with [profile]'s config on [tunFd] for [service]; false when the core refuses it. */
    fun startCore(service: V2RayVpnService, profile: ProfileItem, tunFd: Int): Boolean {
        try {
            // Any exception from the core is logged and reported as false, and service keeps its
            // previous value.
            ProxyCore.start(buildConfig(profile), tunFd)
        } catch (e: Exception) {
            Log.e(AppConfig.ANG_PACKAGE, "The core refused to start", e)
            return false
        }
        this.service = service
        return true
    }

    fun stopCore() {
        ProxyCore.stop()
        service = null
    }

    /** DNS servers: the own server setting, else the backend's list (rootDns), else 1.1.1.1. */
    fun dnsServers(): List<String> {
        val self = MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_DNS_SELF_SERVER)
        // The own server setting is used whole, not split on commas.
        if (!self.isNullOrBlank()) return listOf(self)
        val rootDns = CacheObject.getInstance().getString("rootDns", "")
        if (!rootDns.isNullOrBlank()) return rootDns.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return listOf("1.1.1.1")
    }

    /** The core's JSON config: local inbounds, the profile's outbound, routing rules and DNS. */
    fun buildConfig(profile: ProfileItem): String {
        val localDns = MmkvManager.decodeSettingsBool(AppConfig.PREF_LOCAL_DNS_ENABLED, false)
        val fakeDns = MmkvManager.decodeSettingsBool(AppConfig.PREF_FAKE_DNS_ENABLED, false)
        val sniffing = obj(
            "enabled" to true,
            "destOverride" to if (fakeDns) arr("http", "tls", "fakedns") else arr("http", "tls")
        )
        val inbounds = arr(
            obj("tag" to "socks", "listen" to "127.0.0.1", "port" to AppConfig.PORT_SOCKS, "protocol" to "socks",
                "settings" to obj("udp" to true), "sniffing" to sniffing),
            obj("tag" to "http", "listen" to "127.0.0.1", "port" to SettingsManager.getHttpPort(), "protocol" to "http")
        )
        val outbounds = arr(
            proxyOutbound(profile),
            obj("tag" to AppConfig.TAG_DIRECT, "protocol" to "freedom"),
            obj("tag" to AppConfig.TAG_BLOCKED, "protocol" to "blackhole")
        )
        val rules = JSONArray()
        MmkvManager.decodeRoutingRulesets()?.filter { it.enabled }?.forEach {
            // obj drops null fields, so only "type" remains when a rule sets no match field.
            val rule = obj("type" to "field", "ip" to it.ip, "domain" to it.domain, "port" to it.port,
                "network" to it.network, "protocol" to it.protocol)
            // A rule that matches on nothing is not valid for the core.
            if (rule.size > 1) {
                rule["outboundTag"] = it.outboundTag
                rules.add(rule)
            }
        }
        // Kept as a variable so the fakedns step below can still prepend to the array already
        // placed in config.
        val dnsServers = JSONArray(dnsServers().toMutableList<Any>())
        val config = obj(
            "log" to obj("loglevel" to "warning"),
            "inbounds" to inbounds,
            "outbounds" to outbounds,
            "routing" to obj(
                "domainStrategy" to (MmkvManager.decodeSettingsString(AppConfig.PREF_ROUTING_DOMAIN_STRATEGY) ?: "IPIfNonMatch"),
                "rules" to rules
            ),
            "dns" to obj("servers" to dnsServers)
        )
        if (fakeDns) {
            // fakedns goes first so it answers before the real servers. The /15 pool holds 131072
            // addresses, of which 10000 are handed out.
            dnsServers.add(0, "fakedns")
            config["fakedns"] = arr(obj("ipPool" to "198.18.0.0/15", "poolSize" to 10000))
        }
        if (localDns) {
            // DNS queries reaching the local port are answered by the core's DNS.
            inbounds.add(obj("tag" to "dns-in", "listen" to "127.0.0.1", "port" to AppConfig.PORT_LOCAL_DNS,
                "protocol" to "dokodemo-door",
                "settings" to obj("address" to dnsServers().first(), "port" to 53, "network" to "tcp,udp")))
            outbounds.add(obj("tag" to "dns-out", "protocol" to "dns"))
            // Inserted at index 0 so DNS traffic is caught before any user rule.
            rules.add(0, obj("type" to "field", "inboundTag" to arr("dns-in"), "outboundTag" to "dns-out"))
        }
        return config.toJSONString()
    }

    private fun proxyOutbound(profile: ProfileItem): JSONObject {
        // A port that does not parse becomes null and is left out.
        val port = profile.serverPort?.toIntOrNull()
        val settings = if (profile.configType == EConfigType.VLESS) {
            obj("vnext" to arr(obj("address" to profile.server, "port" to port, "users" to arr(
                obj("id" to profile.password, "encryption" to (profile.method ?: "none"), "flow" to profile.flow)))))
        } else {
            obj("servers" to arr(obj("address" to profile.server, "port" to port, "password" to profile.password)))
        }
        val network = profile.network ?: NetworkType.TCP.type
        val stream = obj("network" to network, "security" to profile.security)
        if (network == NetworkType.XHTTP.type) {
            stream["xhttpSettings"] = obj("path" to profile.path, "mode" to profile.xhttpMode)
        }
        // Any other security value gets no settings block.
        when (profile.security) {
            "tls" -> stream["tlsSettings"] = obj("serverName" to profile.sni, "fingerprint" to profile.fingerPrint,
                "allowInsecure" to profile.insecure)
            "reality" -> stream["realitySettings"] = obj("serverName" to profile.sni, "fingerprint" to profile.fingerPrint,
                "publicKey" to profile.publicKey, "shortId" to profile.shortId, "spiderX" to profile.spiderX)
        }
        return obj("tag" to AppConfig.TAG_PROXY, "protocol" to profile.configType.name.lowercase(),
            "settings" to settings, "streamSettings" to stream)
    }

    /** A JSON object of the pairs whose value is not null. */
    private fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply { pairs.forEach { (key, value) -> if (value != null) put(key, value) } }

    private fun arr(vararg items: Any): JSONArray = JSONArray(items.toMutableList())
}
