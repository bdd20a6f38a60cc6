/*
 * Removes one member from a group over XMPP and reports the outcome on the main thread. Invoking
 * the task passes the group, member and status to the XMPP controller's removeParticipant along
 * with a listener. Either branch first records the server's message into the caller-supplied
 * result map, then switches to the main dispatcher to notify.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.addMessage
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RemoveMemberFromGroupTask(private val groupJid: String,
                                         private val removingGroupMemberJid: String,
                                         private val status: String,
                                         private val removeMemberResultMap: HashMap<String, Any>,
                                         private val removeMemberCallback: FlyCallback) {

    operator fun invoke() = with(FlyXMPP.getXMPPController()) {
        removeParticipant(groupJid, removingGroupMemberJid, status, object : StanzaResponseListener {
            override fun onSuccess(resultData: Any?) {
                removeMemberResultMap.addMessage(resultData!! as String)
                // Main.immediate runs the block in place when already on the main thread, rather
                // than posting it.
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    removeMemberCallback.flyResponse(true, null, removeMemberResultMap)
                }
            }

            override fun onFailure(message: String) {
                removeMemberResultMap.addMessage(message)
                // The failure path does not use removeMemberCallback; it goes through
                // MemberRemovalFailure with the same message.
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    MemberRemovalFailure(removeMemberCallback, removeMemberResultMap, message).report()
                }
            }
        })
    }

}
