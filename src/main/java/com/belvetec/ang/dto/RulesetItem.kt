package com.belvetec.ang.dto

/**
 * One routing rule: traffic matching any set field goes to [outboundTag] (proxy, direct or block).
 */
class RulesetItem {
    var remarks: String? = null
    var ip: List<String>? = null
    var domain: List<String>? = null
    var outboundTag: String = ""
    var port: String? = null
    var network: String? = null
    var protocol: List<String>? = null
    /**
     * Disabled rules are skipped when the core config is built.
     */
    var enabled: Boolean = true
    var locked: Boolean? = false
}
