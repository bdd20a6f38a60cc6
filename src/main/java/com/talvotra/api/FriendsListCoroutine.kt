/*
 * Requests the roster over XMPP, passing this holder of resultMap and flyCallback to a
 * FriendsListRosterListener.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.xmpp.FlyXMPP
import java.util.HashMap

internal class FriendsListCoroutine(val resultMap:HashMap<String,Any>,val flyCallback: FlyCallback) {

    fun run(){
        FlyXMPP.getXMPPController().getRoster(
            FriendsListRosterListener(
                this
            )
        )
    }
}
