/*
 * Small shared helpers the other SDK parts call: archive state of chats, logout and local data
 * clearing, contact sync, registered users, recent-chat models and connectivity checks. Each one
 * works through the database managers, the preferences and the network and XMPP entry points.
 */
package com.talvotra.api

import android.content.Intent
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.Prefs
import com.contus.flycommons.Result
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.SingleLiveEvent
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.talvotra.AppUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.api.models.ProfileStatus
import com.talvotra.api.models.RecentChat
import com.talvotra.api.network.FlyNetwork
import com.talvotra.getPermissionStatus
import com.talvotra.getProfileDetail
import com.talvotra.model.Message
import com.talvotra.model.Recent
import com.talvotra.model.Roster
import com.talvotra.service.UserOperations
import com.talvotra.utils.ConstantActions
import java.text.BreakIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object FlyCore {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val contactSyncState = SingleLiveEvent<Result<Boolean>>()

    fun getScope(): CoroutineScope = scope

    fun getContactSyncState(): SingleLiveEvent<Result<Boolean>> = contactSyncState

    /**
     * Asks the server for the configuration settings; the result only refreshes what the network
     * layer stores.
     */
    @JvmStatic
    fun getConfigurationSettings() = FlyNetwork.getConfigurationSettings(FlyCallback { _, _, _ -> })

    /**
     * The roster of the jid; a temporary "chat" roster is stored first when none exists.
     */
    fun getRoster(jid: String): Roster {
        if (!FlyDatabaseManager.ROSTER.isRosterAvailable(jid)) UserOperations.insertTempRoster(jid, "chat")
        return FlyDatabaseManager.ROSTER.getRoster(jid)
    }

    fun getIsProfileBlockedByAdmin(): Boolean = Prefs.getBoolean("is_profile_blocked_by_admin")

    fun isArchivedSettingsEnabled(): Boolean = Prefs.getBoolean("com.contus.flycommons.is_archived_settings_enabled")

    fun isUserArchived(jid: String): Boolean = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid)?.isArchive == true

    fun isUserUnArchived(jid: String): Boolean = !isUserArchived(jid)

    /**
     * True when the message replies to a message this user sent.
     */
    fun isReplyMessageOfSender(message: Message): Boolean = !message.replyTo.isNullOrEmpty() &&
            FlyDatabaseManager.MESSAGE.getMessageIncludingDeleted(message.replyTo)?.isSender == true

    /**
     * Stores the archive flag of the chat (archiving also unpins it) and answers the callback.
     */
    fun updateArchiveUnArchiveChat(jid: String, archive: Boolean, flyCallback: FlyCallback) {
        FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid)?.let {
            it.isArchive = archive
            if (archive) it.isPinned = false
            it.update()
        }
        flyCallback.flyResponse(true, null, HashMap())
    }

    fun getMessageIncludingDeletedForId(messageId: String): Message? =
        FlyDatabaseManager.MESSAGE.getMessageIncludingDeleted(messageId)

    fun getRecentChatOf(jid: String): RecentChat? =
        FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid)?.let { getRecentModel(it) }

    /**
     * The public model of a recent-chat row, or null when the chat has no roster.
     */
    fun getRecentModel(recent: Recent): RecentChat? {
        val roster = FlyDatabaseManager.ROSTER.getRoster(recent.jid) ?: return null
        val lastMessage = recent.mid?.let { FlyDatabaseManager.MESSAGE.getMessage(it) }
        return RecentChat().apply {
            jid = recent.jid
            nickName = roster.vcard?.nickName
            profileName = ContactManager.getDisplayName(recent.jid)
            profileImage = roster.vcard?.image
            profileStatus = roster.vcard?.status
            isGroup = roster.isGroupChat
            isBroadCast = roster.isBroadcast
            unreadMessageCount = recent.unReadCount
            isConversationUnRead = recent.unread
            isChatArchived = recent.isArchive
            isChatPinned = recent.isPinned
            isMuted = roster.isMute
            isBlocked = roster.isBlocked()
            isBlockedMe = roster.isBlockedMe()
            isAdminBlocked = roster.isAdminBlocked()
            contactType = roster.isActiveType
            isItSavedContact = roster.isItSavedContact
            lastMessageTime = recent.msgTime?.toLongOrNull() ?: 0L
            lastMessage?.let {
                lastMessageId = it.mid
                lastMessageStatus = it.status
                lastMessageType = it.msgType
                lastMessageContent = it.msgBody?.message
                isLastMessageSentByMe = it.isSender
                isLastMessageRecalledByUser = it.recall
            }
        }
    }

    /**
     * The live single-chat contacts as profiles.
     */
    fun getRosterListAsProfileDetailsList(): List<ProfileDetails> =
        FlyDatabaseManager.ROSTER.allSingleChatRosters.filter { it.isLiveContact }.mapNotNull { it.getProfileDetail() }

    /**
     * From the server the roster is fetched first; either way the callback gets the live contacts.
     */
    fun getRegisteredUsers(fetchFromServer: Boolean, flyCallback: FlyCallback) {
        val resultMap = HashMap<String, Any>()
        if (fetchFromServer) {
            RegisteredUsersCoroutine(resultMap, flyCallback).run()
        } else {
            FlyExtensions.addData(resultMap, getRosterListAsProfileDetailsList())
            flyCallback.flyResponse(true, null, resultMap)
        }
    }

    /**
     * Sends the device contacts to the server; the profile listener hears the outcome.
     */
    fun syncContacts(isFirstTime: Boolean) {
        if (!getPermissionStatus(android.Manifest.permission.READ_CONTACTS)) return revokeContactSync()
        scope.launch {
            FlyNetwork.contactSync(FlyComposer.buildMobileContactSyncRequestData(isFirstTime), isFirstTime, contactSyncState,
                FlyCallback { isSuccess, _, _ -> ChatEventsManager.profileEventsListener?.onContactSyncComplete(isSuccess) })
        }
    }

    /**
     * Without the contacts permission the server is asked to drop the synced contacts: an offline
     * action, sent now when connected, else at the next connect.
     */
    private fun revokeContactSync() {
        if (FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType(ConstantActions.REVOKE_CONTACT_SYNC).isEmpty())
            FlyDatabaseManager.OFFLINE_ACTION.insertOfflineRevokeContactSync(ConstantActions.REVOKE_CONTACT_SYNC)
        if (FlyXMPP.isConnectedAndAuthenticated()) ChatEventsManager.offlineActionServiceHandler.sendOfflineActions()
    }

    /**
     * The roster from the server; the callback gets the live contacts.
     */
    fun getFriendsList(flyCallback: FlyCallback) = FriendsListCoroutine(HashMap(), flyCallback).run()

    /**
     * Blocking and unblocking: the answer arrives in ProfileEventsListener.blockedThisUser / unblockedThisUser.
     */
    fun blockUser(jid: String) = FlyXMPP.getXMPPController().blockUser(checkChatJid(jid))

    fun unblockUser(jid: String) = FlyXMPP.getXMPPController().unblockUser(checkChatJid(jid))

    private fun checkChatJid(jid: String): String {
        if (!ContactManager.isValidJid(jid))
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid), 803)
        if (!ChatManager.checkXmppConnectivity())
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected), 900)
        return jid
    }

    /**
     * The users this user blocked, from the server; the callback's data holds their profiles.
     */
    fun getUsersIBlocked(flyCallback: FlyCallback) {
        val blockedProfiles = ArrayList<ProfileDetails>()
        val data = HashMap<String, Any>().also { FlyExtensions.addData(it, blockedProfiles) }
        FlyXMPP.getXMPPController().blockedList(BlockedUsersRosterListener(blockedProfiles, flyCallback, data))
    }

    /**
     * The stored profile statuses (STATUS table), the current one flagged.
     */
    fun getProfileStatusList(): List<ProfileStatus> =
        FlyDatabaseManager.STATUS.getStatusList("user_status").map { ProfileStatus(it.id, it.statusText, it.isCurrentStatus) }

    /**
     * While busy status is enabled one-to-one sends are refused and received one-to-one messages are
     * answered with the busy status text.
     */
    fun setMyBusyStatus(status: String) = Prefs.save("user_busy_status", status)

    fun enableDisableBusyStatus(enable: Boolean) = Prefs.save("com.contus.flycommons.is_busy_status_enabled", enable)

    /**
     * Number of user-perceived characters, so an emoji counts as one.
     */
    fun getLengthWithEmoji(text: String): Int {
        val iterator = BreakIterator.getCharacterInstance().apply { setText(text) }
        var count = 0
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }

    fun throwNoInternetException() {
        if (!AppUtils.isNetConnected(ChatManager.applicationContext))
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message), 800)
    }

    /**
     * Stops the call service, which ends a call in progress.
     */
    fun disconnectFromCall() {
        if (SharedPreferenceManager.instance.getBoolean("call_sdk_initialized"))
            ChatManager.applicationContext.stopService(Intent(ChatManager.applicationContext, ChatManager.callService))
    }

    /**
     * Forgets the signed-in user: credentials, server settings and own profile.
     */
    fun clearAllPreferenceAndLogoutFromChatSDK() {
        listOf("username", "password", "xmppDomain", "xmppHost", "sender_user_jid", "profile_name", "mobile_number",
            "profile_image", "user_status", "email", "authToken").forEach { Prefs.save(it, "") }
        Prefs.save("xmppPort", 0)
        Prefs.save("is_profile_logged", false)
        Prefs.save("is_logged_in", false)
        Prefs.save("is_logout", true)
    }

    fun clearAllLocalDataAndLogoutFromChatSDK() {
        clearAllPreferenceAndLogoutFromChatSDK()
        FlyDatabaseManager.getDatabaseManager().deleteAll()
    }

    fun redirectToStartActivity() {
        ChatManager.startActivity?.let {
            ChatManager.applicationContext.startActivity(Intent(ChatManager.applicationContext, it)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    fun updateDeletedProfile(jid: String) {
        FlyDatabaseManager.ROSTER.getRoster(jid)?.let {
            it.isActiveType = "deleted_contact"
            it.update()
        }
    }

    fun updateChatMuteStatus(jid: String, isMuted: Boolean) = FlyDatabaseManager.ROSTER.updateUserMuteOption(jid, isMuted)
}
