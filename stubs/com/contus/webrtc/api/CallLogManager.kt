// Stand-in for the maker's call library: its local call logs (the stand-in makes no calls, so it holds none).
package com.contus.webrtc.api

import com.contus.flycommons.LogMessage

object CallLogManager {
    @JvmStatic
    fun clearCallLogs() = LogMessage.d("CallLogManager", "no local call logs to clear")
}
