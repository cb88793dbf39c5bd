package com.belvetec.ang.dto

/** Transport of a profile; [type] is the name the core's config uses. */
enum class NetworkType(val type: String) {
    TCP("tcp"),
    /**
     * Only xhttp gets extra stream settings; tcp is used when a profile has no network.
     */
    XHTTP("xhttp")
}
