/*
 * Applies an incoming notification that a group member was made admin. It writes to the local
 * database, then tells listeners on the UI thread. run stores an info message naming the new
 * admin, marks the participant as admin, points the recent chat at that message and takes the
 * group out of the archive if it was archived. It then posts two UI callbacks, first the
 * notification message and then the admin change.
 */
package com.talvotra.api

import com.contus.flycommons.runOnUiThread
import com.contus.xmpp.chat.models.Participant
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.utils.GroupUtils
import com.talvotra.utils.Utils

/**
 * Handles processing for group admin promotion notifications.
 */
internal class GroupNewAdminTask(
    private val stanzaId: String,
    private val groupJid: String,
    private val newAdmin: Participant,
    private val timestamp: String,
    private val doneBy: String
) {
    fun run() {
        // Skips stanzas whose id is already stored as a message and groups absent from the roster,
        // so a replayed stanza adds no second notice.
        if (!FlyDatabaseManager.MESSAGE.isMessageExist(stanzaId)
            && FlyDatabaseManager.ROSTER.isRosterAvailable(groupJid)) {
            val groupUser = FlyDatabaseManager.GROUP_USER.getGroupUser(groupJid, newAdmin.jid)
            // Only a known participant who is not yet admin is promoted. A missing participant or
            // an existing admin leaves everything unchanged.
            if (groupUser != null && !groupUser.isAdmin) {
                val newAdminName = GroupUtils().getAdminParticipantInfo(ChatEventsManager.context, newAdmin.jid)
                val message = Utils.getNotificationMessage(
                    stanzaId, groupJid, String.format(
                        ChatEventsManager.context.getString(
                            R.string.fly_info_group_now_admin
                        ), newAdminName
                    ), timestamp)

                FlyDatabaseManager.GROUP_USER.makeParticipantAsAdmin(groupJid, newAdmin.jid, "o")
                FlyDatabaseManager.MESSAGE.insertMessage(message)
                FlyDatabaseManager.RECENT_CHAT.updateRecentChat(
                    message.mid, message.msgTime, groupJid, 1
                )
                // An archived group is moved out of the archive. The callback ignores the outcome.
                if (FlyCore.isUserArchived(groupJid)) {
                    FlyCore.updateArchiveUnArchiveChat(
                        groupJid, false, GroupAdminArchiveCallback
                    )
                }
                runOnUiThread {
                    ChatEventsManager.groupEventsListener?.onGroupNotificationMessage(
                        FlyMessenger.convertMessageToChatMessageModel(
                            message
                        )
                    )
                }
                runOnUiThread {
                    ChatEventsManager.groupEventsListener?.onMemberMadeAsAdmin(groupJid, newAdmin.jid, doneBy)
                }
            }
        }
    }
}
