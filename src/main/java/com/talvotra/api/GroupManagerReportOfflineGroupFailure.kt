/*
 * Reports a failed online creation of an offline group. It picks a no-internet message when the
 * device has no network, and a server-not-connected message otherwise. The callback runs on the
 * caller's thread, with no dispatch to main.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.addMessage
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.getMessage
import com.talvotra.AppUtils
import com.talvotra.R

/**
 * A method which reports the failure of creating the offline group online when not connected.
 * 
 * @param onlineGroupResultMap - result map to fill and return.
 * @param flyCallback - to notify response.
 */
fun reportOfflineGroupFailure(onlineGroupResultMap: HashMap<String, Any>, flyCallback: FlyCallback) {
    if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
        onlineGroupResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message))
    } else {
        onlineGroupResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
    }
    // The exception text is read back from the map, so it always matches whichever message the
    // branch above added. The code is 900.
    flyCallback.flyResponse(false, FlyException(onlineGroupResultMap.getMessage(), 900), onlineGroupResultMap)
}
