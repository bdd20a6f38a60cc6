// Stand-in for the maker's call library: receives call pushes; with no call engine it only logs them.
package com.contus.webrtc.api

import android.content.Context
import com.contus.flycommons.LogMessage

object FcmCallNotificationHandler {
    @JvmStatic
    fun processCallNotification(context: Context, data: Map<String, String>) =
        LogMessage.d("FcmCallNotificationHandler", "call push ignored, no call engine: ${data["type"]}")
}
