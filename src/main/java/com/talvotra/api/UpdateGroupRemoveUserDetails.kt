/*
 * Handles a member leaving a group by unarchiving the group chat if it is archived. It then raises
 * one of two listener events on the ChatEventsManager receiver.
 */
package com.talvotra.api

import com.contus.xmpp.chat.models.Participant

internal fun updateGroupRemoveUserDetails(groupId: String, removedParticipant: Participant, sentFrom: String) =
    with(ChatEventsManager) {
        if (FlyCore.isUserArchived(groupId)) {
            FlyCore.updateArchiveUnArchiveChat(groupId, false, UpdateGroupRemoveUserCallback)
        }
        // When the removed participant is also the sender, they removed themselves, so this is
        // reported as leaving, not as a removal by another member.
        if (removedParticipant.jid == sentFrom) {
            groupEventsListener?.onLeftFromGroup(groupId, removedParticipant.jid)
        } else {
            groupEventsListener?.onMemberRemovedFromGroup(groupId, removedParticipant.jid, sentFrom)
        }
    }
