/*
 * Turns group events from the server into local state: group profile changes, member lists,
 * members added or removed, and the one-time "group created" entry. Each handler writes the
 * roster, group-user, message and recent-chat tables through FlyDatabaseManager first, and only
 * then tells the group events listener on the main thread. The local user's JID from Prefs decides
 * unread counts and which notification wording is used. The participant-sync flag on a group's
 * roster row records whether its member list still has to be fetched; it is cleared once a full
 * participant response has been stored.
 */
package com.talvotra.service

import android.content.Context

import com.contus.flycommons.FlyUtils
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.models.Contact
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.Participant
import com.talvotra.CoreUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.contacts.ContactManager
import com.talvotra.model.OfflineAction
import com.talvotra.model.Vcard
import com.talvotra.utils.ChatUtils
import com.talvotra.utils.GroupUtils
import com.talvotra.utils.Utils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object GroupOperations {

    /**
     * Tag of this class
     */
    private val TAG = GroupOperations::class.java.simpleName

    /**
     * Acts only when a vcard for the group is already stored and the "group_creating" preference
     * is empty. The roster is updated whenever there is notification text, but the message itself
     * is inserted only for a new stanza id while no offline group-info update for this group is
     * queued.
     */
    fun handleGroupProfileUpdate(context: Context, stanzaId: String?, groupId: String?, updatedBy: String?, groupInfo: Contact, timestamp: String?) {
        val sharedPreferenceManager = SharedPreferenceManager.instance
        val isGroupCreating = sharedPreferenceManager!!.getString("group_creating")
        val isOfflineGroupUpdate: Boolean = isOfflineGroupUpdate(groupId)
        if (FlyDatabaseManager.VCARD.isVcardAvailable(groupId)) {
            if (isGroupCreating!!.isEmpty()) {
                val updateProfileNotification: String = getGroupProfileUpdateNotificationText(context, groupId, updatedBy, groupInfo)
                if (updateProfileNotification.isNotEmpty()) {
                    val message = Utils.getNotificationMessage(stanzaId, groupId, updateProfileNotification, timestamp)
                    FlyDatabaseManager.ROSTER.insertOrUpdateRoster(groupInfo, "groupchat")
                    // The stanza id check keeps a re-delivered stanza from adding a second
                    // notification. The pending offline check, computed at the start of the
                    // method, skips insertion while this device still has its own group-info
                    // update queued for the group.
                    if (!(FlyDatabaseManager.MESSAGE.isMessageExist(stanzaId) || isOfflineGroupUpdate)) {
                        // Example: if the local user made the change, the notification adds 0 to
                        // the unread count; otherwise it adds 1.
                        val unReadCount = if (Prefs.getUserJID() == updatedBy) 0 else 1
                        FlyDatabaseManager.MESSAGE.insertMessage(message)
                        FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, groupId, unReadCount)
                        // Main.immediate runs the callback at once when already on the main thread
                        // and posts it otherwise; the database writes above are finished before
                        // this runs.
                        GlobalScope.launch(Dispatchers.Main.immediate) {
                            ChatEventsManager.groupEventsListener?.onGroupNotificationMessage(FlyMessenger.convertMessageToChatMessageModel(message))
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the notification text for a group name or icon change.
     *
     * @param groupId group whose profile changed
     * @param sender  user who made the change
     * @param updated new group profile
     * @return the notification text, or an empty string if nothing relevant changed
     */
    private fun getGroupProfileUpdateNotificationText(context: Context, groupId: String?, sender: String?, updated: Contact): String {
        // The name comparison is checked first, so a stanza that changes both the name and the
        // icon produces only the name-change text.
        val existingRoster = FlyDatabaseManager.ROSTER.getRoster(groupId)
        var modelSender = GroupUtils().getGroupOrParticipantName(sender)
        if (existingRoster != null && existingRoster.vcard != null) {
            if (existingRoster.vcard.nickName != updated.nickName) {
                // Format arguments in order: sender name, old group name, new group name.
                modelSender = String.format(context.getString(R.string.fly_info_group_name_change), modelSender, existingRoster.vcard.nickName, updated.nickName)
                return modelSender
            }

        }
        // The inner if evaluates to null when the new image is null and to "" otherwise. So this
        // branch needs a non-empty new image that differs from the stored one; a null or "" image
        // can never pass it.
        if (existingRoster != null && existingRoster.vcard != null && updated.image != (if (updated.image == null) null else "") && CoreUtils.isDataModified(updated.image, existingRoster.vcard.image)) {
            modelSender = String.format(context.getString(R.string.fly_info_group_icon_change), modelSender)
            return modelSender
        }
        // Mirror of the previous check: a null or empty new image that differs from the stored
        // image is reported as the icon being removed.
        if (existingRoster != null && existingRoster.vcard != null && updated.image == (if (updated.image == null) null else "") && CoreUtils.isDataModified(updated.image, existingRoster.vcard.image)) {
            modelSender = String.format(context.getString(R.string.fly_info_group_icon_remove), modelSender)
            return modelSender
        }
        // No relevant change found; the caller inserts nothing when it gets an empty string.
        return ""
    }


    /**
     * Check whether a group profile update for this group is still pending as an offline action
     *
     * @param groupId
     * @return pending state
     */
    private fun isOfflineGroupUpdate(groupId: String?): Boolean {
        // Reads every queued action of this type, whatever group it belongs to.
        var offlineAction: List<OfflineAction?> = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.group.info.update")
        if (offlineAction.isNotEmpty()) {
            for (action in offlineAction) {
                // Each action stores its group id in the JSON field "group_id". The first match
                // returns true; an empty queue or no match returns false.
                val getJSONObjectData = action!!.getJSONObjectData("group_id", String::class.java)
                if (getJSONObjectData == groupId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Method to insert participants who all joined in group already.
     *
     * @param groupJid
     * @param participants
     * @param groupDetails
     * @param stanzaResponseListener
     */
    @Synchronized
    fun handleGetGroupParticipantsResponse(groupJid: String, participants: List<Participant>, groupDetails: Contact?, stanzaResponseListener: StanzaResponseListener?) {
        // With no group details the method returns before any writes, so neither the group
        // listener nor stanzaResponseListener is called.
        if (groupDetails == null){
            return;
        }
        // The requested JID overwrites whatever the details carried, so the roster row is stored
        // under the group that was asked for.
        groupDetails.jid = groupJid
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(groupDetails, "groupchat")
        UserOperations.disableRosterSync(groupJid)
        // The stored member list is replaced only when the response has participants. An empty
        // response leaves the existing group users untouched.
        if (participants.isNotEmpty()) {
            FlyDatabaseManager.GROUP_USER.deleteGroupUsers(groupJid)
        }
        val userJid = Prefs.getUserJID()
        for (participant in participants) {
            // Profiles are stored only for other users whose roster entries still need syncing;
            // the local user and already-synced users keep their roster rows. Every participant is
            // still written to the group-user table below.
            if (UserOperations.doesRosterNeedSync(participant.jid) && userJid != participant.jid) {
                // This is the same object as participant.contact, so the decrypted fields set
                // through it are what gets inserted further down.
                var contact = participant.contact
                contact.jid = participant.jid

                // Set Name of the Contact.
                contact.name = participant.contact.name.let {
                    // The participant's JID is passed along with each encrypted profile field, and
                    // the decrypted result replaces it.
                    FlyUtils.decryptProfileString(it, participant.jid)
                }

                // Set Nick Name of the Contact.
                contact.nickName = participant.contact.nickName.let {
                    FlyUtils.decryptProfileString(it, participant.jid)
                }

                // Set Mobile Number.
                contact.mobileNumber = participant.contact.mobileNumber.let {
                    FlyUtils.decryptProfileString(it, participant.jid)
                }

                // Set Email.
                contact.email = participant.contact.email.let {
                    FlyUtils.decryptProfileString(it, participant.jid)
                }
                // To check if user is blocked by Admin
                contact.isAdminBlocked=participant.isAdminBlocked
                // The roster entry is stored as a one-to-one "chat" contact. Sync is then turned
                // off so later responses do not overwrite it again.
                FlyDatabaseManager.ROSTER.insertOrUpdateRoster(participant.contact, "chat")
                UserOperations.disableRosterSync(participant.jid)
            }


            // Writes each participant's affiliation and id, replacing the rows deleted above.
            FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(groupJid, participant.jid,participant.affiliation,participant.id)
        }

        //update the group so that we don't need to fetch participants again.
        disableParticipantsSyncedNeeded(groupJid)
        // The listener and the request callback run only after every member is stored and the
        // group's participant-sync flag is cleared.
        GlobalScope.launch(Dispatchers.Main.immediate){
            ChatEventsManager.groupEventsListener?.onFetchingGroupMembersCompleted(groupJid)
            stanzaResponseListener?.onSuccess()
        }
    }

    /**
     * Generate and insert the notification for a participant leaving or being removed from the group.
     *
     * @param participant Participant who left or was removed.
     * @param sentFrom    User who triggered the change.
     * @param groupId     Group id.
     * @param timestamp   Date on which notification was triggered.
     */
    fun generateAndInsertUserRemovedNotification(context: Context?, stanzaId: String?, groupId: String?, participant: Participant, sentFrom: String?, timestamp: String?) {
        // GroupUtils builds the exit text from the departing participant and the user who
        // triggered the change.
        val message = GroupUtils().getParticipantExitInfo(context, participant.jid, sentFrom)
        val notificationMessage = Utils.getNotificationMessage(stanzaId, groupId, message, timestamp)
        // The notification adds 0 to the unread count when the local user triggered the removal, 1
        // otherwise.
        val unReadCount = if (Prefs.getUserJID() == sentFrom) 0 else 1
        FlyDatabaseManager.MESSAGE.insertMessage(notificationMessage)
        FlyDatabaseManager.RECENT_CHAT.updateRecentChat(notificationMessage.mid,notificationMessage.msgTime,groupId,unReadCount)
        GlobalScope.launch(Dispatchers.Main.immediate){
            ChatEventsManager.groupEventsListener?.onGroupNotificationMessage(FlyMessenger.convertMessageToChatMessageModel(notificationMessage))
        }
    }

    /**
     * Check whether the group created notification with the given text already exists, updating its time if so.
     *
     * @param groupId        Group jid.
     * @param messageDetails Notification text.
     * @param msgTime        New time of the notification.
     * @return {@literal true} if the notification is present in DB, {@literal false} otherwise.
     */
    private fun doesGroupCreatedInfoExists(groupId: String, messageDetails: String?, msgTime: String?): Boolean {
        // The group-created entry uses the fixed id "groupcreated" plus the group id. It counts as
        // existing only if its body text equals messageDetails; then only its time is moved,
        // converted to epoch form, and the method returns true.
        FlyDatabaseManager.MESSAGE.getMessage("groupcreated" + groupId)?.let { message ->
            message.msgBody?.let { messageBody ->
                if (messageBody.message == messageDetails) {
                    // Update time only
                    message.msgTime = (Utils.getEpochTime(msgTime));
                    FlyDatabaseManager.MESSAGE.updateMessage(message)
                    return true
                }
            }
        }
        return false
    }


    private fun generateAndInsertUserAddedNotification(context: Context,stanzaId: String?, groupId: String?, userId: Participant, timestamp: String?, adminId: String?,contact: Contact) {
        val isMessageExist = FlyDatabaseManager.MESSAGE.isMessageExist(stanzaId)
        // A stanza already stored as a message is ignored, so the notification is never inserted
        // twice.
        if (isMessageExist) {
            return
        }
        // This is the display name of the user who was added, not of the admin.
        var sender = GroupUtils().getGroupOrParticipantName(userId.jid)
        //check whether strings have "You" present
        if (sender.equals("you", ignoreCase = true)) {
            // A "You" result is lower-cased so it reads correctly in the middle of the formatted
            // sentence.
            sender = sender.lowercase(Locale.getDefault())
        }
        val message = getAddedNotification(context, adminId, sender, contact)
        val notificationMessage = Utils.getNotificationMessage(stanzaId, groupId, message, timestamp)
        // The entry is marked as a delivered group-chat notification.
        notificationMessage.chatType = "groupchat"
        notificationMessage.status = ("D")
        // When someone else was added, the notification adds 0 to the unread count if the local
        // user was the admin. When the local user was the one added, it always adds 1 and the
        // admin is recorded as groupChatSender.
        if (!sender.equals("you", ignoreCase = true)) {
            val unReadCount = if (Prefs.getUserJID() == adminId) 0 else 1
            FlyDatabaseManager.MESSAGE.insertMessage(notificationMessage)
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(notificationMessage.mid,notificationMessage.msgTime,groupId,unReadCount)
        } else {
            notificationMessage.groupChatSender = adminId
            FlyDatabaseManager.MESSAGE.insertMessage(notificationMessage)
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(notificationMessage.mid,notificationMessage.msgTime,groupId,1)
        }
        GlobalScope.launch(Dispatchers.Main.immediate){
            ChatEventsManager.groupEventsListener?.onGroupNotificationMessage(FlyMessenger.convertMessageToChatMessageModel(notificationMessage))
        }
    }

    /**
     * Builds the "user added" notification text, resolving a readable name for the adding user
     * when only its id is known.
     */
    private fun getAddedNotification(context: Context, adminId: String?, sender: String, contact: Contact): String {
        // If the resolved name still contains the admin's bare id, no readable name was found, and
        // the checks below choose a replacement.
        var modelAdmin = GroupUtils().getGroupOrParticipantName(adminId)
        if (modelAdmin.contains(FlyUtils.getIdFromJid(adminId), ignoreCase = true)) {
            // Fallback order: the nickname of a live contact, then the adder's contact name or
            // nickname on a trial licence key, else the admin's formatted phone number.
            val trialSDKKey = ChatManager.isTrailLicenceKey()
            val profileDetails = ContactManager.getProfileDetails(adminId!!)
            if (profileDetails != null && profileDetails.contactType == "live_contact") {
                modelAdmin = profileDetails.nickName
            } else if (trialSDKKey) {
                if (contact.name != null) {
                    modelAdmin = contact.name
                } else {
                    modelAdmin = contact.nickName
                }
            } else {
                modelAdmin = Utils.getFormattedPhoneNumber(ChatUtils.getUserFromJid(adminId))
            }
        }
        // Format arguments in order: admin name, then the added user's name.
        return String.format(context.getString(R.string.fly_info_group_user_added), modelAdmin, sender)
    }

    /**
     * Can insert new participant info
     *
     * @param vcard               Contact details of participants
     * @param notificationMessage participant change message
     * @return is available
     */
    private fun canInsertNewParticipantInfo(vcard: Vcard?, notificationMessage: String?): Boolean {
        // True only when the text, the vcard and its nickname are all non-null.
        return notificationMessage != null && vcard != null && vcard.nickName != null
    }

    /**
     * Exposed as a static method for Java callers. Stripping the resource and rebuilding the group
     * JID keeps the message id the same whatever form groupId arrives in.
     */
    @JvmStatic
    @Synchronized
    fun insertGroupCreatedMessage(groupId: String, groupCreateTime : String?= null, isFromGroupCreation: Boolean, sentFromJid: String? = null) {
        val groupIdWithoutResource = FlyUtils.getIdFromJid(groupId)
        val groupJID = FlyUtils.getGroupJid(groupIdWithoutResource)
        val msgId = "groupcreated" + groupJID
        val message = FlyDatabaseManager.MESSAGE.getFirstMessage(groupJID)
        // The "you created" wording is used only when the local user sent the creation and the
        // call comes from group creation; every other case gets the generic text.
        val notificationMessage = if ((sentFromJid == Prefs.getUserJID() && isFromGroupCreation))
            ChatManager.applicationContext.getString(R.string.fly_info_you_created_this_group)
        else
            ChatManager.applicationContext.getString(R.string.fly_info_group_created)
        // At most one created entry is ever inserted per group.
        if (!FlyDatabaseManager.MESSAGE.isMessageExist(msgId)) {
            // Without an explicit time, the time of the group's first stored message is used. If
            // there is neither, null is passed on.
            val time = groupCreateTime ?: message?.msgTime
            val model = Utils.getNotificationMessage(msgId,groupJID, notificationMessage, time)
            // Set status as delivered when group is created with that user himself
            if (isFromGroupCreation) {
                model.status = "D"
                model.groupChatSender = sentFromJid
                model.isSender = sentFromJid == Prefs.getUserJID()
                model.chatType = "groupchat"
            } else {
                model.status = "S"
            }
            FlyDatabaseManager.MESSAGE.insertMessage(model)
            // An unread count of 0 keeps this entry from adding unread messages to the recent
            // chat.
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(model.mid,model.msgTime,groupJID,0)
        }
    }
 @JvmStatic
     internal  fun doesRosterNeedParticipantSync(jid: String): Boolean {
        // True when the stored roster row for this JID is still flagged as needing a participant
        // fetch.
        return FlyDatabaseManager.ROSTER.doesThisRosterNeededParticipantsSync(jid)
    }
 @JvmStatic
     internal  fun disableParticipantsSyncedNeeded(groupID: String) {
        //update the group so that we don't need to fetch participants again.
        val roster = FlyDatabaseManager.ROSTER.getRoster(groupID)
        // Does nothing when the group has no stored roster row.
        if (roster != null) {
            roster.participantsSyncNeeded = false
            roster.update()
        }
    }
 @JvmStatic
     internal  fun enableParticipantsSyncedNeeded(groupID: String) {
        //update the group so that group update need to fetch participants again .
        val roster = FlyDatabaseManager.ROSTER.getRoster(groupID)
        // Setting the flag makes the group's member list count as stale, so it is fetched again.
        // Does nothing when the row is missing.
        if (roster != null) {
            roster.participantsSyncNeeded = true
            roster.update()
        }
    }

    /**
     * When Admin performs Add User action, Need to handle that the user is Availble in Roster and User Should Availble in Group table
     * New user prticipator extraction is done in this method
     * New Added user handling is done based on stored JID and the received JID from group update stanza.
     *
     * @param groupId
     * @param newUserParticipantData
     * @param sentUserParticipantData
     * @param stanzaId
     * @param time
     * @param userId
     */
    internal fun onNewUserAddProcessing(groupId: String,newUserParticipantData: Participant,sentUserParticipantData: Participant,stanzaId: String,time: String,userId: String) {
        // The two names below come from the stanza: the added user and the user who did the
        // adding.
        val newualAddUserJIDByResponse = newUserParticipantData.jid
        val sentualAdminUserJidByResponse = sentUserParticipantData.jid
        val myJid = Prefs.getUserJID()
        // Store the decrypted profile of the added user if it is not me and needs syncing
        if (newualAddUserJIDByResponse != myJid && UserOperations.doesRosterNeedSync(newualAddUserJIDByResponse)) {
            newUserParticipantData.contact.name = FlyUtils.decryptProfileString(newUserParticipantData.contact.name, newualAddUserJIDByResponse)
            newUserParticipantData.contact.nickName = FlyUtils.decryptProfileString(newUserParticipantData.contact.nickName, newualAddUserJIDByResponse)
            newUserParticipantData.contact.mobileNumber = FlyUtils.decryptProfileString(newUserParticipantData.contact.mobileNumber, newualAddUserJIDByResponse)
            newUserParticipantData.contact.email = FlyUtils.decryptProfileString(newUserParticipantData.contact.email, newualAddUserJIDByResponse)

            FlyDatabaseManager.ROSTER.insertOrUpdateRoster(newUserParticipantData.contact, "chat")
        }

        // Same handling for the user who did the adding.
        if (sentualAdminUserJidByResponse != myJid && UserOperations.doesRosterNeedSync(sentualAdminUserJidByResponse)) {
            sentUserParticipantData.contact.name = FlyUtils.decryptProfileString(sentUserParticipantData.contact.name, sentualAdminUserJidByResponse)
            sentUserParticipantData.contact.nickName = FlyUtils.decryptProfileString(sentUserParticipantData.contact.nickName, sentualAdminUserJidByResponse)
            sentUserParticipantData.contact.mobileNumber = FlyUtils.decryptProfileString(sentUserParticipantData.contact.mobileNumber, sentualAdminUserJidByResponse)
            sentUserParticipantData.contact.email = FlyUtils.decryptProfileString(sentUserParticipantData.contact.email, sentualAdminUserJidByResponse)

            FlyDatabaseManager.ROSTER.insertOrUpdateRoster(sentUserParticipantData.contact, "chat")
        }

        val addedByUserjid = sentUserParticipantData.jid
        val addedUserjid = newUserParticipantData.jid
        // Check whether the user added himself or was added by someone else

        when (addedByUserjid) {

            // Equal JIDs mean the user joined on their own. They are stored with affiliation "o"
            // and no notification is made.
            addedUserjid -> {
                // no notification when the user added himself
                FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(groupId, sentUserParticipantData.jid,"o",sentUserParticipantData.id)
            }

            else -> {
                // added by someone else, so add that notification in group
                FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers( groupId, newUserParticipantData.jid,"n",newUserParticipantData.id)
                // userId is passed as the admin, which decides the unread count and whose name is
                // shown. The adder's contact supplies the fallback names.
                generateAndInsertUserAddedNotification(ChatManager.applicationContext,stanzaId, groupId, newUserParticipantData, time, userId,sentUserParticipantData.contact)
                // add a status entry for the new user on messages sent after the given time
                val list = FlyDatabaseManager.MESSAGE.getSentMessagesAfter(groupId, time)
                // Each message sent to the group after the given time gets a status row for the
                // new member, so delivery can be tracked for them. Notification entries are
                // skipped.
                for (sentMessage in list) {
                    if (sentMessage.msgType != "notification") {
                        FlyDatabaseManager.MESSAGE_STATUS
                            .insertMessageStatus(sentMessage.mid, newUserParticipantData.jid, "groupchat")
                    }
                }
            }
        }
    }
}
