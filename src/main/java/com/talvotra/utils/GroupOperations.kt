/*
 * Records group membership locally and turns a member-added event into a stored notification
 * message. getParticipants builds owner and current-user entries, and addGroupParticipants writes
 * any such list to the GROUP_USER table through an insert-or-update call.
 * processParticipantAddedAction formats an info line from display names, then either adds the new
 * member with a notification and recent-chat update or, for a known member, stores the
 * notification once per stanza id, and finally posts two listener callbacks to the UI thread.
 */
package com.talvotra.utils

import android.content.Context
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.runOnUiThread
import com.contus.xmpp.chat.models.Participant
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.FlyMessenger

class GroupOperations {

    /**
     * Builds the participant list of the group owner and the current user.
     *
     * @return the owner and the current user as participants
     */
    fun getParticipants(groupUserId: String?): List<Participant> {
        // The owner entry is always added first and the current user second, each with an empty
        // id; if groupUserId equals the current user's jid, the list holds that jid twice.
        var participants = ArrayList<Participant>()
        var participant = Participant()
        /*Adding admin first*/
        participant.setJid(groupUserId)
        participant.setAffiliation("o")
        participant.setId("")
        participants.add(participant)

        participant = Participant()
        /*Adding current user jid */
        participant.setJid(SharedPreferenceManager.instance!!.getCurrentUserJid())
        participant.setAffiliation("n")
        participant.setId("")
        participants.add(participant)

        return participants
    }

    /**
     * Adds each participant to group user table
     */
    fun addGroupParticipants(participants: List<Participant>, msgGroupId: String?) {
        // Each participant's jid, affiliation and id go to insertOrUpdateGroupUsers in list order;
        // an empty list writes nothing.
        for (participant in participants!!) {
            FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(
                msgGroupId,
                participant.getJid(),
                participant.getAffiliation(),
                participant.getId()
            )
        }
    }

    /**
     * GROUP-USER-ADDED: If the added user is not yet a member of the group, the user is added to the GroupUser table
     * and a group notification message is stored. Otherwise the notification message is stored only if no message with
     * the same id exists. The group events listener is notified in both cases.
     *
     * @param stanzaId    - message id.
     * @param groupId     - group id.
     * @param participant - added user details.
     * @param timestamp   - message time.
     * @param sentFrom    - group admin.
     */

    fun processParticipantAddedAction(
        context: Context, stanzaId: String?, groupId: String?, participant: Participant, timestamp: String?,
        sentFrom: String?
    ) {
        val groupUtils = GroupUtils()
        val addingAdmin = groupUtils.getGroupOrParticipantName(sentFrom)
        var addedParticipant = groupUtils.getGroupOrParticipantName(participant.getJid())

        // A display name matching "you" in any case, such as "You", is lowercased before it is
        // formatted into the message.
        if (addedParticipant.equals("you", ignoreCase = true)) {
            addedParticipant = addedParticipant!!.toLowerCase()
        }

        val notificationMessage = context.getString(R.string.fly_info_group_user_added)
        val infoMessage = String.format(
            notificationMessage,
            addingAdmin,
            addedParticipant
        )
        val addGroupNotification = Utils.getNotificationMessage(
            stanzaId, groupId, infoMessage,
            timestamp
        )

        addGroupNotification.setStatus("D")

        // The !! on groupId throws before any database write if it is null. A new member is
        // inserted with affiliation "n" whatever the participant carries, while for an existing
        // member the notification is stored only if its stanza id is new, so a repeated event
        // stores no duplicate; the branches pass 0 and 1 respectively to updateRecentChat.
        if (!FlyDatabaseManager.GROUP_USER.isUserOfGroup(
                groupId!!,
                participant.getJid()
            )
        ) {
            /*Adding to group user*/
            FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(
                groupId, participant.getJid(),
                "n", participant.getId()
            )
            /*Adding as a notification message to current user*/
            FlyDatabaseManager.MESSAGE.insertMessage(addGroupNotification)
            /*Adding to recent chat*/
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(addGroupNotification.mid, addGroupNotification.msgTime, groupId, 0)
        } else {
            if (!FlyDatabaseManager.MESSAGE.isMessageExist(stanzaId)) {
                // Only this branch records sentFrom as the group chat sender on the notification.
                addGroupNotification.setGroupChatSender(sentFrom)
                FlyDatabaseManager.MESSAGE.insertMessage(addGroupNotification)
                FlyDatabaseManager.RECENT_CHAT.updateRecentChat(addGroupNotification.mid, addGroupNotification.msgTime, groupId, 1)
            }
        }
        // Both callbacks run even when nothing was stored; the listener is read inside each posted
        // block, so whichever listener is registered when the block runs is used, and the
        // notification callback is posted before the member-added one.
        runOnUiThread {
            val groupEventsListener = ChatEventsManager.groupEventsListener
            if (groupEventsListener != null) {
                groupEventsListener.onGroupNotificationMessage(
                    FlyMessenger.convertMessageToChatMessageModel(
                        addGroupNotification
                    )
                )
            }
        }
        runOnUiThread {
            val groupEventsListener = ChatEventsManager.groupEventsListener
            if (groupEventsListener != null)
                groupEventsListener.onNewMemberAddedToGroup(groupId, participant.getJid(), sentFrom ?: "")
        }
    }

}
