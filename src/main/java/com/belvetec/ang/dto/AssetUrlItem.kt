package com.belvetec.ang.dto

/**
 * A geo file to download: saved as [remarks] from [url].
 * fastjson reads Kotlin classes only through a single no-arg constructor, so the
 * `AssetUrlItem(remarks, url, locked = ...)` form is the companion's invoke.
 */
class AssetUrlItem {
    var remarks: String = ""
    var url: String = ""
    var locked: Boolean = false

    companion object {
        /**
         * The defaults live on invoke rather than on a constructor, so the no-arg constructor
         * stays the only one.
         */
        operator fun invoke(remarks: String, url: String, locked: Boolean = false): AssetUrlItem =
            AssetUrlItem().also {
                it.remarks = remarks
                it.url = url
                it.locked = locked
            }
    }
}
