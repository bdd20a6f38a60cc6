/*
 * Fetches the members of one group from the XMPP server and reports them to the callback on the
 * main thread. Success and failure both write into the same result map, which is always passed to
 * the callback.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Requests the group members from the XMPP server and reports them to the callback.
 */
internal class GroupMembersTask(private val groupJid: String,
                                private val groupMembersResultMap: HashMap<String, Any>,
                                private val groupMembersCallback: FlyCallback) {

    /**
     * Executes the task of group member.
     */
    fun run() {
        FlyXMPP.getXMPPController().getParticipants(groupJid, object : StanzaResponseListener {
            override fun onSuccess(resultData: Any?) {
                // The server reply is not read; member profiles come from GroupManager for the
                // same groupJid.
                FlyExtensions.addData(groupMembersResultMap,
                        GroupManager.getGroupParticipantsProfile(groupJid))
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    groupMembersCallback.flyResponse(true, null, groupMembersResultMap)
                }
            }

            override fun onFailure(message: String) {
                // The message goes into the map and also into a FlyException with code 804, with
                // success reported as false.
                FlyExtensions.addMessage(groupMembersResultMap, message)
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    groupMembersCallback.flyResponse(false, FlyException(message,
                            804), groupMembersResultMap)
                }
            }
        })
    }
}
