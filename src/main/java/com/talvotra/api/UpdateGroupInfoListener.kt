/*
 * Turns an XMPP stanza response into a ChatActionListener result, delivered on the UI thread.
 */
package com.talvotra.api

import com.contus.flycommons.runOnUiThread
import com.contus.xmpp.StanzaResponseListener

/**
 * Listener to notify the group info update status
 */
internal class UpdateGroupInfoListener(private val listener: ChatActionListener) : StanzaResponseListener {
    override fun onSuccess(resultData: Any?) {
        runOnUiThread {
            listener.onResponse(true, "success")
        }
    }

    override fun onFailure(message: String) {
        runOnUiThread {
            // The failure message from XMPP is not passed on, so callers always receive this fixed
            // text.
            listener.onResponse(false, "xmpp failure")
        }
    }
}
