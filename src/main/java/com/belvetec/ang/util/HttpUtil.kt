package com.belvetec.ang.util

import android.util.Log
import com.belvetec.ang.AppConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object HttpUtil {
    /**
     * A connection to [urlStr] through the local HTTP proxy on [httpPort], or direct when the port is 0;
     * null when the URL cannot be opened.
     */
    fun createProxyConnection(
        urlStr: String,
        httpPort: Int,
        connectTimeout: Int,
        readTimeout: Int,
        needStream: Boolean
    ): HttpURLConnection? {
        return try {
            val url = URL(urlStr)
            // Any port of 0 or below goes direct, not only 0.
            val connection = if (httpPort > 0) {
                // Opening does not connect yet. The timeouts below apply when the caller connects
                // or reads.
                url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort)))
            } else {
                url.openConnection()
            } as HttpURLConnection
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            connection
        } catch (e: Exception) {
            Log.e(AppConfig.ANG_PACKAGE, "Failed to open $urlStr", e)
            null
        }
    }
}
