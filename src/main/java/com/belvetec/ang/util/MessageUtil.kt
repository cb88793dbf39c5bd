package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import com.belvetec.ang.AppConfig
import com.belvetec.ang.service.V2RayServiceManager
import java.io.Serializable

/**
 * Messages between the screens and the connection service: broadcasts inside the app with the
 * code in extra "key" and a payload in extra "content".
 */
object MessageUtil {
    fun sendMsg2Service(context: Context, what: Int, content: Serializable) {
        // The service side listens from the first message on, running or not.
        V2RayServiceManager.registerReceiver(context)
        sendMsg(context, AppConfig.BROADCAST_ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(context: Context, what: Int, content: Serializable) {
        sendMsg(context, AppConfig.BROADCAST_ACTION_ACTIVITY, what, content)
    }

    private fun sendMsg(context: Context, action: String, what: Int, content: Serializable) {
        // setPackage limits delivery to this app's own receivers. Screens tell messages apart by
        // the Int in "key", and content must be Serializable to travel in the intent.
        val intent = Intent(action)
            .setPackage(context.packageName)
            .putExtra("key", what)
            .putExtra("content", content)
        context.sendBroadcast(intent)
    }
}
