/*
 * Asks the XMPP controller to exit the group with the given status, then answers the callback on
 * the main thread. On success, the returned string is stored as data, the participant and roster
 * sync flags for the group are turned off, and a message is added. On failure, only the error text
 * is added, with a FlyException of code 801. Both paths fill the caller's result map.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.service.GroupOperations
import com.talvotra.service.UserOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class LeaveGroupRequest(
    private val groupJid: String,
    private val status: String,
    private val resultMap: HashMap<String, Any>,
    private val flyCallback: FlyCallback
) {
    fun leave() {
        FlyXMPP.getXMPPController()
            .exitParticipantFromGroup(groupJid, status, object : StanzaResponseListener {
                override fun onSuccess(resultData: Any?) {
                    // resultData must be a non-null String; otherwise this throws before the sync
                    // flags are cleared and no callback is sent.
                    FlyExtensions.addData(resultMap, resultData!! as String)
                    GroupOperations.disableParticipantsSyncedNeeded(groupJid)
                    UserOperations.disableRosterSync(groupJid)
                    FlyExtensions.addMessage(resultMap, "Left from group jid => $resultData")
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        flyCallback.flyResponse(true, null, resultMap)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    FlyExtensions.addMessage(resultMap, errorMessage)
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        flyCallback.flyResponse(false, FlyException(errorMessage, 801), resultMap)
                    }
                }
            })
    }
}
