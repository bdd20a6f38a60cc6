/*
 * Requests the roster over XMPP; RegisteredUsersRosterListener then fills resultMap with profile
 * details and answers through flyCallback.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.xmpp.FlyXMPP
import java.util.HashMap

internal class RegisteredUsersCoroutine(val resultMap:HashMap<String,Any>,val flyCallback: FlyCallback) {

    fun run(){
        FlyXMPP.getXMPPController().getRoster(
            RegisteredUsersRosterListener(
                this
            )
        )
    }
}
