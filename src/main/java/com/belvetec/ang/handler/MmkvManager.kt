package com.belvetec.ang.handler

import com.alibaba.fastjson.JSON
import com.belvetec.ang.dto.AssetUrlItem
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.RulesetItem
import com.tencent.mmkv.MMKV

/**
 * Stored profiles, settings, routing rules and geo file URLs (MMKV stores, objects as JSON).
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ROUTING_RULESETS = "pref_routing_ruleset"

    /**
     * Opened lazily on first use, so MMKV must be initialized before then; single-process mode
     * means no other process may use these stores.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.SINGLE_PROCESS_MODE) }
    private val profileStorage by lazy { MMKV.mmkvWithID("PROFILE_FULL_CONFIG", MMKV.SINGLE_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.SINGLE_PROCESS_MODE) }
    private val assetStorage by lazy { MMKV.mmkvWithID("ASSET", MMKV.SINGLE_PROCESS_MODE) }

    /** Guid of the profile the connection uses, or null when none was saved. */
    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun decodeServerConfig(guid: String): ProfileItem? =
        profileStorage.decodeString(guid)?.let { JSON.parseObject(it, ProfileItem::class.java) }

    /** Stores [config] under [guid] and makes it the selected profile. */
    fun encodeServerConfig(guid: String, config: ProfileItem) {
        profileStorage.encode(guid, JSON.toJSONString(config))
        // Saving a profile always selects it too, so editing a profile switches the connection to
        // it.
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settingsStorage.decodeStringSet(key)

    /** [value] is a String, Boolean, Int or set of Strings. */
    @Suppress("UNCHECKED_CAST")
    fun encodeSettings(key: String, value: Any?) {
        // A null value or any other type is ignored, so nothing is stored and the old value stays.
        when (value) {
            is String -> settingsStorage.encode(key, value)
            is Boolean -> settingsStorage.encode(key, value)
            is Int -> settingsStorage.encode(key, value)
            is Set<*> -> settingsStorage.encode(key, value as Set<String>)
        }
    }

    /** Routing rules in the order the core applies them, or null when none are stored. */
    fun decodeRoutingRulesets(): MutableList<RulesetItem>? =
        settingsStorage.decodeString(KEY_ROUTING_RULESETS)?.let { JSON.parseArray(it, RulesetItem::class.java) }

    fun encodeRoutingRulesets(rulesets: List<RulesetItem>) {
        settingsStorage.encode(KEY_ROUTING_RULESETS, JSON.toJSONString(rulesets))
    }

    /** Stored geo file URLs as (guid, item); one whose remarks name a built-in file replaces its URL. */
    fun decodeAssetUrls(): List<Pair<String, AssetUrlItem>> =
        assetStorage.allKeys().map { it to JSON.parseObject(assetStorage.decodeString(it), AssetUrlItem::class.java) }
}
