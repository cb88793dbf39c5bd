/*
 * Writes proxy profiles, DNS flags and routing rulesets through MmkvManager and SettingsManager,
 * and downloads geo data files. saveServer creates or updates one stored profile per node type.
 * The DNS and routing setters are plain writes to settings and rulesets. downloadGeoFiles runs on
 * a shared IO coroutine scope and first adds any built-in geo entries missing from the stored
 * asset list. It then fetches each asset through the local HTTP port, retrying once with port 0 if
 * that fails.
 */
package com.belvetec.ang

import android.content.Context
import android.util.Log
import com.belvetec.ang.dto.AssetUrlItem
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.NetworkType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.RulesetItem
import com.belvetec.ang.extension.concatUrl
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.Utils
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NUtil {
    /**
     * Geo files that downloadGeoFiles adds when missing. They are matched against
     * AssetUrlItem.remarks, which downloadGeo also uses as the target file name.
     */
    val builtInGeoFiles = arrayOf("geosite.dat", "geoip.dat")
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later downloads, and the
     * IO dispatcher carries the blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    fun saveServer(
        address: String,
        port: Int,
        password: String,
        fingerPrint: String,
        lineName:String,
        nodeType:String,
        ip:String,
        uuid:String,
        sd:String,
        tls:String,
        flow:String,
        publicKey:String,
        shortIds:String,
        xhttpRealServer:String
    ) {
        // One stored profile per transport type; for example, nodeType "vless" always maps to key
        // "only_selected_node_vless", so later calls overwrite it instead of adding profiles.
        val guid="only_selected_node_"+nodeType
        // Any nodeType other than "vless", "xhttpReal" or "xhttpTls" is treated as Trojan.
        var configType:EConfigType= EConfigType.TROJAN
        if(nodeType=="vless" || nodeType=="xhttpReal" || nodeType=="xhttpTls"){
             configType=EConfigType.VLESS
        }
        // Reusing a stored profile keeps any field that the branch below does not set. Only when
        // nothing is stored yet is a new profile created with the type derived from nodeType.
        var item = MmkvManager.decodeServerConfig(guid)
        if(item==null){
            item=ProfileItem.create(configType)
        }
        item.remarks = "FastStunnel " + lineName + " connected"
        if(item.configType==EConfigType.VLESS){
            // The xhttpReal mode connects to the raw ip with REALITY over XHTTP. Its SNI comes
            // from xhttpRealServer, and uuid serves as the VLESS id stored in the password field.
            if(nodeType=="xhttpReal"){
                item.server = ip
                item.serverPort = port.toString()
                item.password = uuid
                item.method="none"
                item.security = "reality"
                item.network=NetworkType.XHTTP.type
                item.insecure=false
                item.sni=xhttpRealServer
                item.fingerPrint = fingerPrint
                item.publicKey = publicKey
                item.shortId = shortIds
                item.path="/rxhome"
                item.xhttpMode="packet-up"
            }else if(nodeType=="xhttpTls"){
                item.server = address
                item.serverPort = port.toString()
                item.password = uuid
                item.method="none"
                item.security = "tls"
                item.network=NetworkType.XHTTP.type
                item.insecure=false
                item.sni=address
                item.path="/aspage"
                item.xhttpMode="packet-up"

            }else if(nodeType=="vless"){
                item.server = ip
                item.serverPort = port.toString()
                item.password = uuid
                item.method="none"
                item.flow=flow
                item.security = "reality"
                item.network=NetworkType.TCP.type
                item.insecure=false
                item.sni=tls
                item.fingerPrint = fingerPrint
                item.alpn=""
                item.publicKey=publicKey
                item.shortId=""
                item.spiderX=""
            }
        }else if(item.configType==EConfigType.TROJAN){
            // Trojan connects to the address with the password argument over TLS. The REALITY
            // fields and the SNI are reset to empty strings.
            item.server = address
            item.serverPort = port.toString()
            item.password = password
            item.security = "tls"
            item.insecure=false
            item.sni=""
            item.fingerPrint = fingerPrint
            item.alpn=""
            item.publicKey=""
            item.shortId=""
            item.spiderX=""
        }
        MmkvManager.encodeServerConfig(guid,item!!)

    }

    /**
     * Per-app proxy setting, which reads as false when it was never stored.
     */
    val preAppState: Boolean
        get() = MmkvManager.decodeSettingsBool(AppConfig.PREF_PER_APP_PROXY,false)

    /**
     * One switch sets local DNS and fake DNS together and stores the opposite value for VPN DNS.
     * For example, enable=true writes true, true and false.
     */
    fun setDNSServer(enable:Boolean){
        MmkvManager.encodeSettings(AppConfig.PREF_LOCAL_DNS_ENABLED, enable)
        MmkvManager.encodeSettings(AppConfig.PREF_FAKE_DNS_ENABLED, enable)
        MmkvManager.encodeSettings(AppConfig.PREF_VPN_DNS,!enable)

    }
    /**
     *  设置自定义dns服务器
     *  @param selfServer dns服务器地址
     *
     */
    fun setSelfDNSServer(selfServer:String){
        MmkvManager.encodeSettings(AppConfig.PREF_VPN_DNS_SELF_SERVER,selfServer)
    }

    /**
     *  获取自定义dns服务器
     *
     */
    val selfDNSServer:String get()=
         (MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_DNS_SELF_SERVER).let { it.takeUnless { it.isNullOrBlank() } ?: "1.1.1.1"})

    fun setRouteServer(context: Context,routeMode:Int){
        // The domain strategy is always stored. routeMode 0 selects ruleset index 5 and routeMode
        // 3 selects index 4. Any other value changes only the strategy.
        MmkvManager.encodeSettings(AppConfig.PREF_ROUTING_DOMAIN_STRATEGY, "IPIfNonMatch")
        when (routeMode) {
            0 -> {
                SettingsManager.setIndexRoutingRulesets(context,5)
            }

            3 -> {
                SettingsManager.setIndexRoutingRulesets(context,4)
            }

        }

    }


    /**
     * Removes the "System Direct" IP and domain rulesets when they sit at positions 0 and 1, then
     * saves fresh ones with index -1. It returns without changes when no rulesets are stored.
     */
    fun setDefaultDirectDomain(domains:String,ips:String){
        var rules= MmkvManager.decodeRoutingRulesets()
        if(rules.isNullOrEmpty()){
            return
        }

        var firstRule= SettingsManager.getRoutingRuleset(0)
        var secondRule= SettingsManager.getRoutingRuleset(1)

        if(firstRule!=null && firstRule.remarks=="System Direct Ip"){
            SettingsManager.removeRoutingRuleset(0)
        }

        if(secondRule!=null && secondRule.remarks=="System Direct Domain"){
            // A removal at 0 above moves the second rule to the front; otherwise it is still at 1.
            SettingsManager.removeRoutingRuleset(if (firstRule?.remarks=="System Direct Ip") 0 else 1)
        }

        var directDomain= RulesetItem().apply {
            remarks = "System Direct Domain"
            locked=false
            domain=null
            // Splits the comma list and drops blank entries, so "a.com, ,b.com" becomes [a.com,
            // b.com]. Empty input leaves domain null.
            if(domains.isNotEmpty()){
                domain = domains.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
            ip=null
            protocol=null
            port=null
            network=null
            outboundTag = AppConfig.TAG_DIRECT
            enabled=true
        }
        SettingsManager.saveRoutingRuleset(-1,directDomain)



        var directIp= RulesetItem().apply {
            remarks = "System Direct Ip"
            locked=false
            domain=null
            ip=null
            // IPs are parsed the same way as domains. The rule's only filled matcher is ip, which
            // stays null for empty input.
            if(ips.isNotEmpty()){
                ip = ips.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
            protocol=null
            port=null
            network=null
            outboundTag = AppConfig.TAG_DIRECT
            enabled=true
        }
        SettingsManager.saveRoutingRuleset(-1,directIp)

    }

    /**
     * Returns the launched Job so callers can wait on or cancel the whole batch.
     */
    fun downloadGeoFiles(context: Context): Job {
        return scope.launch {
            Log.i(AppConfig.ANG_PACKAGE,"start download geo file")
            val httpPort = SettingsManager.getHttpPort()
            var assets=MmkvManager.decodeAssetUrls()
            assets=addBuiltInGeoItems(assets)
            var count=0
            assets.forEach {
                try {
                    // The same 15000 value goes to both timeout arguments. A failed attempt
                    // through the HTTP port is retried once with port 0.
                    var success = downloadGeo(it.second, 15000, httpPort,context)
                    if(!success){
                       success = downloadGeo(it.second, 15000, 0, context)
                    }
                    if (success) {
                        count++
                    }
                } catch (e: Exception) {
                    // An exception for one asset is logged and the loop moves on to the next
                    // asset.
                    Log.e(AppConfig.ANG_PACKAGE, "Failed to download geo file: ${it.second.remarks}", e)
                }
            }
            withContext(Dispatchers.Main){

            }
        }
    }

    private fun downloadGeo(item: AssetUrlItem, timeout: Int, httpPort: Int, context: Context): Boolean {
        // The download goes to "<remarks>_temp" and is renamed to the real name only after the
        // full copy. A failed copy therefore leaves any existing target file in place.
        var destFile:File = File(Utils.userAssetPath(context),  item.remarks+"_temp")
        val targetFile:File = File(Utils.userAssetPath(context),item.remarks)
        Log.i(AppConfig.ANG_PACKAGE, "Downloading geo file: ${item.remarks} from ${item.url}")

        // A null connection yields false, which lets downloadGeoFiles try its second port.
        var connection = HttpUtil.createProxyConnection(item.url, httpPort, timeout, timeout, true)
            ?: return false

        try{
            // Opening the input stream sends the request. HttpURLConnection throws here for error
            // statuses, and the catch turns that into false.
            val inputStream = connection.inputStream
            if (connection.responseCode != HttpURLConnection.HTTP_OK){
                return false
            }

            destFile.outputStream().use { output ->
                inputStream.copyTo(output)
            }

            destFile.renameTo(targetFile)
        } catch (e: Exception) {
            Log.e(AppConfig.ANG_PACKAGE, "Failed to download geo file: ${item.remarks}", e)
            return false
        } finally {
            // The finally block disconnects on every path, including the early non-OK return.
            connection.disconnect()
        }
        return true
    }


    /**
     * Missing built-ins come first, followed by the stored assets. For example, stored assets
     * holding only "geoip.dat" give a new "geosite.dat" item and then that geoip entry.
     */
    private fun addBuiltInGeoItems(assets:List<Pair<String,AssetUrlItem>>): List<Pair<String,AssetUrlItem>> {
        val toAdd=ArrayList<Pair<String,AssetUrlItem>>()
        val missing=ArrayList<String>()
        builtInGeoFiles.forEach {
            if(assets.none{asset-> asset.second.remarks==it  }){
                missing.add(it)
            }
        }
        missing.forEach{
            // Each added item gets a fresh UUID key and a URL made from the GitHub latest-release
            // download path of the configured source plus the file name. These items exist only in
            // the returned list and are not stored.
            var assetItem=AssetUrlItem(it, String.format("https://github.com/%s/releases/latest/download",getGeoFilesSources()).concatUrl(it), locked = true)
            toAdd.add(Utils.getUuid() to assetItem)
        }
        return toAdd + assets
    }


    /**
     * Uses the stored source, or the first default source when none is stored.
     */
    private fun getGeoFilesSources(): String {
        return MmkvManager.decodeSettingsString(AppConfig.PREF_GEO_FILES_SOURCES)
            ?: AppConfig.GEO_FILES_SOURCES.first()
    }


}
