package com.belvetec.ang.dto

/** Outbound protocol of a stored profile. */
enum class EConfigType {
    VLESS,
    /**
     * The lowercase name becomes the core's outbound protocol, so renaming a constant changes the
     * config.
     */
    TROJAN
}
