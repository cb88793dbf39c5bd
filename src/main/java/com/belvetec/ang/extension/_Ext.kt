package com.belvetec.ang.extension

/** Appends [paths] to this URL with exactly one "/" between the parts. */
fun String.concatUrl(vararg paths: String): String =
    paths.fold(this) { url, path -> url.trimEnd('/') + "/" + path.trimStart('/') }
