/*
 * Holds the details of a group participants response and, when run is called, passes them
 * unchanged, together with the listener, to GroupOperations.handleGetGroupParticipantsResponse,
 * which does all the work.
 */
package com.talvotra.api

import com.contus.flycommons.models.Contact
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.Participant
import com.talvotra.service.GroupOperations

/**
 * Passes a received group participants list on to the group operations handler.
 */
internal class GroupParticipantsResponseTask(
    private var groupJid: String,
    private var participants: List<Participant>,
    private val groupDetails: Contact?,
    private val stanzaResponseListener: StanzaResponseListener?
){
    fun run(){
        GroupOperations.handleGetGroupParticipantsResponse(
            groupJid,
            participants,
            groupDetails,
            stanzaResponseListener
        )
    }
}
