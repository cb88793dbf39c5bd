package com.belvetec.ang.handler

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.alibaba.fastjson.JSON
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.RulesetItem

/**
 * Settings that need more than one stored value: night mode, routing presets and rules, ports.
 */
object SettingsManager {
    /** Routing presets by index: asset files holding a JSON array of rules. */
    private val routingPresets = mapOf(
        4 to "custom_routing_global",
        5 to "custom_routing_white"
    )

    /** Applies the stored night mode; unset follows the system. */
    fun setNightMode() {
        // -1 is AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; a stored value that is not a number
        // makes toInt throw.
        val mode = MmkvManager.decodeSettingsString(AppConfig.PREF_UI_MODE_NIGHT) ?: "-1"
        AppCompatDelegate.setDefaultNightMode(mode.toInt())
    }

    /** Replaces the stored rules with preset [index]; an index without a preset changes nothing. */
    fun setIndexRoutingRulesets(context: Context, index: Int) {
        val file = routingPresets[index] ?: return
        // A mapped index whose asset file is missing throws here and leaves the stored rules
        // unchanged.
        val json = context.assets.open(file).bufferedReader().use { it.readText() }
        // Replaces the whole stored list, including rules the user added.
        MmkvManager.encodeRoutingRulesets(JSON.parseArray(json, RulesetItem::class.java))
    }

    fun getRoutingRuleset(index: Int): RulesetItem? = MmkvManager.decodeRoutingRulesets()?.getOrNull(index)

    fun removeRoutingRuleset(index: Int) {
        val rulesets = MmkvManager.decodeRoutingRulesets() ?: return
        // With no stored rules nothing happens; an index outside the list throws.
        rulesets.removeAt(index)
        MmkvManager.encodeRoutingRulesets(rulesets)
    }

    /** A negative [index] inserts [ruleset] as the first rule, otherwise it replaces rule [index]. */
    fun saveRoutingRuleset(index: Int, ruleset: RulesetItem) {
        val rulesets = MmkvManager.decodeRoutingRulesets() ?: mutableListOf()
        if (index < 0) {
            rulesets.add(0, ruleset)
        } else {
            // The index must lie within the stored list, else this throws; index 0 on an empty
            // list fails, for example.
            rulesets[index] = ruleset
        }
        MmkvManager.encodeRoutingRulesets(rulesets)
    }

    /** Port of the core's local HTTP inbound. */
    fun getHttpPort(): Int =
        MmkvManager.decodeSettingsString(AppConfig.PREF_HTTP_PORT)?.toIntOrNull() ?: AppConfig.PORT_HTTP
}
