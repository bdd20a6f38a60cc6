/*
 * Handles a new group member by first unarchiving the group if archived, then telling the group
 * listener who joined and who added them.
 */
package com.talvotra.api

internal fun updateGroupNewUserData(groupJid: String, newParticipantJid: String, sentUserJid: String) {
    if (FlyCore.isUserArchived(groupJid)) {
        FlyCore.updateArchiveUnArchiveChat(groupJid, false, UpdateGroupNewUserCallback)
    }
    ChatEventsManager.groupEventsListener
        ?.onNewMemberAddedToGroup(groupJid, newParticipantJid, sentUserJid)
}
