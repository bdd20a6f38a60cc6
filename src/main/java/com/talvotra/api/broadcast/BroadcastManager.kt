/*
 * Broadcast requests to the chat server; the answers arrive in ChatEventsManager's broadcast
 * callbacks.
 */
package com.talvotra.api.broadcast

import com.contus.xmpp.FlyXMPP

object BroadcastManager {

    fun deleteBroadcast(broadcastJid: String) = FlyXMPP.getXMPPController().deleteBroadcast(broadcastJid)

    /**
     * The list arrives in ChatEventsManager.onGetBroadcastResponse, which stores new broadcasts.
     */
    fun getBroadcasts() = FlyXMPP.getXMPPController().getBroadcasts()
}
