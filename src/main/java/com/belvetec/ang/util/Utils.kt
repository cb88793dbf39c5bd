package com.belvetec.ang.util

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID

object Utils {
    /** Folder the core reads its geo files from (created when missing). */
    fun userAssetPath(context: Context): String {
        // getExternalFilesDir returns null when shared storage is unavailable, and the folder then
        // lives in internal storage.
        val dir = context.getExternalFilesDir("assets") ?: File(context.filesDir, "assets")
        // The result is ignored, since mkdirs also returns false when the folder already exists.
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * 32 lowercase hex characters, with the dashes removed.
     */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /** The app's broadcasts stay inside the app. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** True for an IPv4 dotted quad or an IPv6 literal (brackets allowed); never looks a name up. */
    fun isPureIpAddress(value: String): Boolean = isIpv4(value) || isIpv6(value.removeSurrounding("[", "]"))

    private fun isIpv4(value: String): Boolean {
        val parts = value.split(".")
        return parts.size == 4 && parts.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
    }

    private fun isIpv6(value: String): Boolean {
        // "::" may appear once. "1::2::3" splits into three halves and fails.
        val halves = value.split("::")
        if (halves.size > 2) return false
        val groups = halves.filter { it.isNotEmpty() }.flatMap { it.split(":") }
        // A trailing IPv4 part takes the place of two groups.
        val v4Tail = groups.isNotEmpty() && isIpv4(groups.last())
        val hexGroups = if (v4Tail) groups.dropLast(1) else groups
        if (!hexGroups.all { it.length in 1..4 && it.all { c -> c.isDigit() || c.lowercaseChar() in 'a'..'f' } }) return false
        val count = hexGroups.size + if (v4Tail) 2 else 0
        // "::" stands for at least one group, so with it fewer than 8 remain. "::" alone counts 0
        // and passes.
        return if (halves.size == 2) count < 8 else count == 8
    }
}
