// Stand-in for the maker's call library: the call service the SDK sends call intents to; with no call engine
// it logs the action and stops.
package com.contus.webrtc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.contus.flycommons.LogMessage

class WebRtcCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogMessage.d("WebRtcCallService", "call intent ignored, no call engine: ${intent?.getStringExtra("extra_action")}")
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
