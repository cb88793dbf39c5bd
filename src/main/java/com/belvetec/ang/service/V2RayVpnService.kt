/*
 * Runs the VPN as a foreground service. onStartCommand finds the server profile, posts the
 * notification and builds the TUN interface. It passes the interface's descriptor to
 * V2RayServiceManager.startCore and then reports success or failure to the screens. The fields tun
 * and networkCallback hold what a running connection owns. stopV2Ray releases them in order: core,
 * network callback, TUN, foreground state, then the service. It runs after a failed start, from
 * onRevoke, and from onDestroy while tun is still set; because it nulls tun first, onDestroy does
 * not run it a second time.
 */
package com.belvetec.ang.service

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import cn.com.garvilor.utils.ApiHelper
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil
import com.garvilor.R

/**
 * The VPN: a foreground service that builds the TUN interface and hands it to the core through
 * V2RayServiceManager. Tells the screens 31 (started), 32 (start failed) or 41 (stopped).
 */
class V2RayVpnService : VpnService() {
    /**
     * Set by establishTun and cleared only by stopV2Ray; onDestroy treats a non-null value as a
     * connection that was never stopped.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Set only on Android P and later, after the TUN came up; otherwise it stays null and
     * stopV2Ray skips the unregister.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Lazy, so the system service is fetched on first use rather than while the service object is
     * still being constructed.
     */
    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Falls back to the stored selection when the intent carries no guid, including the null
        // intent of a sticky restart.
        val guid = intent?.getStringExtra(V2RayServiceManager.EXTRA_GUID) ?: MmkvManager.getSelectServer()
        val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
        // The notification goes up before anything can fail, so the service is in the foreground
        // on every path, and stopV2Ray takes it down again on failure.
        showNotification(profile?.remarks.orEmpty())
        val tunDevice = profile?.let { establishTun(it.remarks) }
        // Checked left to right, so the core starts only when both a profile and a TUN exist; the
        // descriptor stays owned by tun and is closed in stopV2Ray.
        if (profile != null && tunDevice != null && V2RayServiceManager.startCore(this, profile, tunDevice.fd)) {
            MessageUtil.sendMsg2UI(this, AppConfig.MSG_START_SUCCESS, "")
            return START_STICKY
        }
        MessageUtil.sendMsg2UI(this, AppConfig.MSG_START_FAILURE, "")
        // false, so the screens get only the failure message and no stop message after it.
        stopV2Ray(false)
        return START_NOT_STICKY
    }

    private fun showNotification(text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = ApiHelper.createNotificationChannel(
                AppConfig.NOTIFICATION_CHANNEL_ID, getString(R.string.conn_channel_name), NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.link_norm)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /** Builds the TUN interface; null when the system refuses it. */
    private fun establishTun(session: String): ParcelFileDescriptor? {
        try {
            // The /30 IPv4 and /126 IPv6 addresses come with default routes for both families, so
            // all traffic of both goes into the TUN.
            val builder = Builder()
                .setMtu(1500)
                .addAddress("26.26.26.1", 30)
                .addRoute("0.0.0.0", 0)
                .addAddress("fd26:2626::1", 126)
                .addRoute("::", 0)
                .setSession(session)
            // With fake or local DNS the core answers on the TUN's peer address.
            if (MmkvManager.decodeSettingsBool(AppConfig.PREF_FAKE_DNS_ENABLED, false) ||
                MmkvManager.decodeSettingsBool(AppConfig.PREF_LOCAL_DNS_ENABLED, false)
            ) {
                builder.addDnsServer("26.26.26.2")
            } else {
                V2RayServiceManager.dnsServers().forEach { builder.addDnsServer(it) }
            }
            // Per-app proxy: only the chosen apps use the VPN; otherwise every app but this one.
            if (MmkvManager.decodeSettingsBool(AppConfig.PREF_PER_APP_PROXY, false)) {
                // A missing set adds no allowed app, and so does a set whose packages are all
                // missing; with none added, Android routes every app, this one included, through
                // the VPN.
                MmkvManager.decodeSettingsStringSet(AppConfig.PREF_PER_APP_PROXY_SET)?.forEach {
                    try {
                        builder.addAllowedApplication(it)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w(AppConfig.ANG_PACKAGE, "Per-app proxy: $it is not installed")
                    }
                }
            } else {
                // Keeps the app's own traffic out of the TUN.
                builder.addDisallowedApplication(packageName)
            }
            // Returns null when the app holds no VPN permission, and onStartCommand then treats
            // the start as failed.
            tun = builder.establish()
        } catch (e: Exception) {
            Log.e(AppConfig.ANG_PACKAGE, "Failed to build the TUN interface", e)
            return null
        }
        // An exception returns before this point, so the callback is registered only for a TUN
        // that exists.
        if (tun != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            followUnderlyingNetwork()
        }
        return tun
    }

    /** Keeps the VPN's underlying network set to the current internet network. */
    private fun followUnderlyingNetwork() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each newly available internet network is passed on as the only entry; onLost
                // passes null instead.
                ApiHelper.setNetworks(this@V2RayVpnService, arrayOf(network))
            }

            override fun onLost(network: Network) {
                ApiHelper.setNetworks(this@V2RayVpnService, null)
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        // The request stays active until stopV2Ray unregisters the stored callback.
        connectivity.requestNetwork(request, callback)
        networkCallback = callback
    }

    /** Stops the core and the TUN, leaves the foreground and, when [notify], tells the screens (41). */
    fun stopV2Ray(notify: Boolean = true) {
        // The core is stopped before its TUN descriptor is closed below.
        V2RayServiceManager.stopCore()
        networkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        networkCallback = null
        tun?.close()
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (notify) {
            MessageUtil.sendMsg2UI(this, AppConfig.MSG_STOP_SUCCESS, "")
        }
    }

    override fun onRevoke() {
        // Android calls this when the VPN is taken away, for example by another VPN app; the
        // screens are then told it stopped.
        stopV2Ray()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroyed while still connected (e.g. by the system).
        if (tun != null) {
            stopV2Ray()
        }
    }

    private companion object {
        const val NOTIFICATION_ID = 1
    }
}
