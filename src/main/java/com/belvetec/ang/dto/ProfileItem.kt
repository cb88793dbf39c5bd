package com.belvetec.ang.dto

/**
 * One stored server profile, kept as JSON (fastjson needs the no-arg constructor and the vars).
 */
class ProfileItem {
    var configType: EConfigType = EConfigType.VLESS
    var remarks: String = ""
    /**
     * Null fields are left out of the core config rather than written as null.
     */
    var server: String? = null
    /**
     * Kept as text; a port that does not parse as a number is left out of the outbound.
     */
    var serverPort: String? = null
    /** VLESS user id or Trojan password. */
    var password: String? = null
    /** VLESS encryption. */
    var method: String? = null
    var flow: String? = null
    /** "tls" or "reality". */
    var security: String? = null
    var network: String? = null
    var insecure: Boolean? = null
    var sni: String? = null
    var fingerPrint: String? = null
    var alpn: String? = null
    var publicKey: String? = null
    var shortId: String? = null
    var spiderX: String? = null
    var path: String? = null
    var xhttpMode: String? = null

    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem().also { it.configType = configType }
    }
}
