/*
 * Applies a member-removal event unless its stanza id already exists as a message: it deletes the
 * member's local record, updates admin state among the rest, stores a removal notice, then reports
 * the member to listeners.
 */
package com.talvotra.api

import com.contus.xmpp.chat.models.Participant
import com.talvotra.FlyDatabaseManager
import com.talvotra.service.GroupOperations

internal suspend fun removeGroupUser(stanzaId: String, participants: List<Participant>,
                                     groupId: String, adminUser: String?, sentFrom: String,
                                     timestamp: String) {
    /*
    get message existance from local database by its id
    */
    if (!FlyDatabaseManager.MESSAGE.isMessageExist(stanzaId)) {/* It returns group participant from local database*/
        // Only the first participant is handled, and an empty list makes first() throw.
        val groupParticipant = participants.first()
        val groupUser = FlyDatabaseManager.GROUP_USER.getGroupParticipant(groupId, participants[0].id)
        if (groupUser != null) {
            // The stored jid is copied onto the participant before the record is deleted, so the
            // final callback still carries it.
            groupParticipant.jid = groupUser.userJid
            /*
             Group participant which is removes from group by admin will be deleted from
             local database.
            */
            FlyDatabaseManager.GROUP_USER.removeGroupParticipant(groupUser)
            // Read after the deletion, so only remaining members reach the admin update, and an
            // emptied group skips it.
            val groupUsers = FlyDatabaseManager.GROUP_USER.getGroupUsers(groupId)
            if (groupUsers.isNotEmpty()) {
                ChatEventsManager.makeParticipantAsAdmin(groupUsers, adminUser, groupId)
            }
            GroupOperations.generateAndInsertUserRemovedNotification(ChatEventsManager.context, stanzaId, groupId, participants[0], sentFrom, timestamp)
            ChatEventsManager.updateGroupRemoveUserDetails(groupId, sentFrom,
                    groupParticipant/* Send group participant object to callbacks */)
        }
    }
}
