/*
 * Applies a group profile update received from the server. If the group's roster entry needs
 * syncing, the group is treated as newly created. It is stored with a live status, given a created
 * message and flagged for participant sync, listeners are told of a new group, and participants
 * are requested. Otherwise the profile change is handled, and the chat is unarchived and listeners
 * are notified on the main dispatcher. The offline action handler is told directly.
 */
package com.talvotra.api

import com.contus.flycommons.emptyStringFE
import com.contus.flycommons.getString
import com.contus.flycommons.models.Contact
import com.contus.xmpp.FlyXMPP
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.service.GroupOperations
import com.talvotra.service.UserOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Processes incoming group profile update stanzas.
 */
internal class GroupProfileUpdateTask(
    private val groupInfo: Contact,
    private val groupId: String,
    private val timestamp: String,
    private val stanzaId: String,
    private val updatedBy: String
) {
    fun run() {
        // The status starts empty and is set to the live string only on the new-group path.
        groupInfo.status = emptyStringFE()
        if (UserOperations.doesRosterNeedSync(groupId)) {
            groupInfo.status = getString(R.string.fly_live)
            FlyDatabaseManager.ROSTER.insertOrUpdateRoster(groupInfo, "groupchat")
            GroupOperations.insertGroupCreatedMessage(
                groupId, timestamp, false
            )
            GroupOperations.enableParticipantsSyncedNeeded(groupId)
            ChatEventsManager.serviceScope.launch(Dispatchers.Main.immediate) {
                ChatEventsManager.groupEventsListener?.onNewGroupCreated(groupId)
            }
            // Participants are requested only while XMPP is connected.
            if (FlyXMPP.isConnected()) {
                FlyXMPP.getXMPPController().getParticipants(groupId)
            }
        } else {
            GroupOperations.handleGroupProfileUpdate(
                ChatEventsManager.context, stanzaId, groupId,
                updatedBy, groupInfo, timestamp
            )
            ChatEventsManager.serviceScope.launch(Dispatchers.Main.immediate) {
                if (FlyCore.isUserArchived(groupId)) {
                    FlyCore.updateArchiveUnArchiveChat(groupId, false, GroupProfileArchiveCallback)
                }
                ChatEventsManager.groupEventsListener?.onGroupProfileUpdated(groupId)
            }
            // The offline action handler is called outside the main-thread coroutine, so it does
            // not wait for the listener callback.
            ChatEventsManager.offlineActionServiceHandler.onGroupProfileUpdated(
                groupId
            )
        }
    }
}
