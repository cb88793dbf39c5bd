/*
 * Keeps a quick settings tile in step with the connection. While the tile is listening, it takes
 * the state broadcasts meant for the screens and repaints itself from
 * V2RayServiceManager.isRunning(). A tap stops a running connection with a stop message, or starts
 * the service when a selected profile is stored; otherwise the tap does nothing.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import cn.com.garvilor.utils.ApiHelper
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import com.garvilor.R

/**
 * Quick settings tile: shows whether the connection runs; a tap stops it, or starts it when a
 * server is selected.
 */
class QSTileService : TileService() {
    // Any state message from the service (started, failed, stopped) refreshes the tile.
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTile()
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        ContextCompat.registerReceiver(
            this, stateReceiver, IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY), Utils.receiverFlags()
        )
        updateTile()
    }

    /**
     * Unregistering pairs with the registration in onStartListening; unregistering a receiver that
     * was never registered throws on Android.
     */
    override fun onStopListening() {
        super.onStopListening()
        unregisterReceiver(stateReceiver)
    }

    override fun onClick() {
        super.onClick()
        if (V2RayServiceManager.isRunning()) {
            V2RayServiceManager.stopVService(ApiHelper.getAppContext(this))
        } else if (!MmkvManager.getSelectServer().isNullOrBlank()) {
            V2RayServiceManager.startVService(ApiHelper.getAppContext(this))
        }
    }

    private fun updateTile() {
        val tile = ApiHelper.getQsTile(this) ?: return
        // The state is read fresh from the core on each call, so the broadcast's payload is never
        // needed.
        tile.state = if (V2RayServiceManager.isRunning()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = ApiHelper.getString(this, R.string.app_name)
        tile.updateTile()
    }
}
