/*
 * Turns XMPP callbacks for roster, profile, blocking, messages, receipts, groups, broadcasts,
 * archiving, login and calls into local database updates followed by UI notifications, as one
 * object that setupChatEventListeners registers with FlyXMPP, ChatManager and
 * ChatConnectionManager. Most callbacks write to the database and preferences on the calling
 * thread, then post a follow-up Task either through executeOnMainThread, a coroutine on
 * serviceScope using Dispatchers.Main.immediate, or through FlyExtensions.runOnUiThread. Several
 * group callbacks move all their work into an IO coroutine instead. App-facing listeners sit in
 * nullable fields set by attach and cleared by detach. Incoming call messages become intents to
 * the call service that ChatManager supplies.
 */
package com.talvotra.api

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.contus.flycommons.Constants
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.TypingStatus
import com.contus.flycommons.models.Contact
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.listener.BroadcastListener
import com.contus.xmpp.chat.listener.GroupCallListener
import com.contus.xmpp.chat.listener.GroupListener
import com.contus.xmpp.chat.listener.LoginListener
import com.contus.xmpp.chat.listener.MessageListener
import com.contus.xmpp.chat.listener.RosterCallbackListener
import com.contus.xmpp.chat.listener.TimeOffsetListener
import com.contus.xmpp.chat.listener.TypingStatusListener
import com.contus.xmpp.chat.models.ArchivedChatsListModel
import com.contus.xmpp.chat.models.Broadcast
import com.contus.xmpp.chat.models.GroupModel
import com.contus.xmpp.chat.models.Participant
import com.contus.xmpp.chat.models.Profile
import com.contus.xmpp.chat.utils.XmppUtils
import com.talvotra.FlyDatabase
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.broadcast.BroadcastManager
import com.talvotra.api.chat.GroupEventsListener
import com.talvotra.api.chat.LoginEventsListener
import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.api.chat.ProfileEventsListener
import com.talvotra.api.chat.TypingEventListener
import com.talvotra.api.contacts.ContactManager
import com.talvotra.model.GroupUser
import com.talvotra.service.GroupOperations
import com.talvotra.service.OutgoingMessageHandler
import com.talvotra.service.ReceivedMessageHandler
import com.talvotra.service.UserOperations
import com.talvotra.utils.BroadcastUtils
import com.talvotra.utils.CommonUtils
import com.talvotra.utils.Utils
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence

/**
 * This class will help to bridge between the CALL and CHAT EVENTS for the UI.
 *
 */
object ChatEventsManager : RosterCallbackListener, MessageListener, GroupListener,
        BroadcastListener, LoginListener, TimeOffsetListener, TypingStatusListener, ChatConnectionListener, GroupCallListener {

    /**
     * Read once, when this object is first accessed, so ChatManager.sdkComponent must already
     * exist by then. It receives the group and broadcast result callbacks and sends queued offline
     * actions when the connection comes up.
     */
    internal val offlineActionServiceHandler = ChatManager.sdkComponent.getOfflineActionServiceHandler()

    /**
     * Context instance.
     */
    internal val context get() = ChatManager.applicationContext

    /**
     * A SupervisorJob, so one launched task that fails does not cancel its siblings or the scope.
     * The job is public: cancelling it drops every pending task started through serviceScope,
     * including the main-thread tasks from executeOnMainThread, and later launches in this scope
     * will not run.
     */
    val job: CompletableJob = SupervisorJob()

    /**
     * Defaults to the IO dispatcher; group callbacks launch here directly, while
     * executeOnMainThread and the group-list and new-user paths override it with
     * Dispatchers.Main.immediate.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Set only through setupMessageEventListener; nothing in this object clears it, so it stays
     * null until the app sets it.
     */
    internal var messageEventListener: MessageEventsListener? = null
    /**
     * These four listeners are readable inside the SDK but change only through the matching attach
     * and detach methods; each holds at most one listener at a time.
     */
    internal var profileEventsListener: ProfileEventsListener? = null
        private set
    internal var groupEventsListener: GroupEventsListener? = null
        private set
    internal var loginEventsListener: LoginEventsListener? = null
        private set
    internal var typingEventListener: TypingEventListener? = null
        private set

    /**
     * EXTRA_CALL_ID, EXTRA_SOCKET_ID and EXTRA_CALLER_DEVICE are public so other classes can use
     * the same intent keys; the private keys are used only by the two call-message handlers at the
     * end of this object.
     */
    const val EXTRA_CALL_ID = "call_id"
    private const val EXTRA_CALL_TYPE = "extra_call_type"
    private const val EXTRA_CALL_DIRECTION = "extra_call_direction"
    private const val EXTRA_USER_JID = "caller_id"
    const val EXTRA_SOCKET_ID = "socket_id"
    internal val TAG = ChatEventsManager::class.java.simpleName
    /**
     * Log prefixes joined to the jid, message id and timestamp in the delivery and seen receipt
     * logs.
     */
    private const val JABBER_ID = "JabberId: "
    private const val MESSAGE_ID = "MessageId: "
    private const val TIMESTAMP = "Timestamp: "

    /**
     * Sets the message event listener.
     *
     * @param listener For listening message events.
     */
    @JvmStatic
    fun setupMessageEventListener(listener: MessageEventsListener) {
        // Replaces any listener set earlier; a null cannot be passed, so this setter cannot clear
        // the field.
        this.messageEventListener = listener
    }

    @JvmStatic
    fun getMessageEventListener(): MessageEventsListener? {
        // Returns null if setupMessageEventListener has not been called yet.
        return messageEventListener
    }

    // extras - start

    /**
     * Intent extra keys for the call service.
     */
    private const val EXTRA_ACTION = "extra_action"
    /**
     * Extra that carries the raw call status string to the call service; it is set only for call
     * messages, not for invites.
     */
    private const val EXTRA_CALL_STATUS_MESSAGE = "call_status_message"
    private const val EXTRA_IS_CARBON = "is_carbon"
    const val EXTRA_CALLER_DEVICE = "caller_device"

    // extras - end
    private const val ACTION_MEDIA_CALL_MESSAGE_RECEIVED =
            "MEDIA_CALL_MESSAGE_RECEIVED"

    // extras - start

    private const val ACTION_INVITE_CALL_MESSAGE_RECEIVED =
            "ACTION_INVITE_CALL_MESSAGE_RECEIVED"
    /**
     * Intent keys filled from the call message fields and read by the call service started in
     * onCallMessageReceived and onCallInviteMessageReceived.
     */
    private const val EXTRA_ROOM_ID = "room_id"
    private const val EXTRA_GROUP_ID = "group_id"
    private const val EXTRA_CALL_MODE = "call_mode"
    private const val EXTRA_CALL_TIME = "call_time"
    private const val EXTRA_SESSION_STATUS = "extra_session_status"
    private const val EXTRA_USERS = "call_users"
    private const val EXTRA_INVITE_USERS = "call_invite_users"

    // extras - end

    /**
     * Attaches a [ProfileEventsListener] to the ChatEventsManager
     * for receiving user profile related callbacks.
     *
     *
     *
     * This listener should always be attached once ChatManager's initialization is done successfully
     * i.e once ChatManager.isChatInitialized() is true.
     */
    @JvmStatic
    fun attachProfileEventsListener(listener: ProfileEventsListener) {
        // Overwrites whatever profile listener was attached before, without a warning; the class
        // name is logged so attach and detach calls can be matched in the logs.
        this.profileEventsListener = listener
        LogMessage.d(TAG, "attachProfileEventsListener called from class " + listener.javaClass.name)
    }

    /**
     * Attaches a [GroupEventsListener] to the ChatEventsManager
     * for receiving group related callbacks.
     *
     *
     * This listener should always be attached once ChatManager's initialization is done successfully
     * i.e once ChatManager.isChatInitialized() is true.
     */
    @JvmStatic
    fun attachGroupEventsListener(listener: GroupEventsListener) {
        // As with the profile listener, a second attach replaces the first; onGroupUpdated calls
        // this listener directly on the callback thread.
        this.groupEventsListener = listener
        LogMessage.d(TAG, "attachGroupEventsListener called from class " + listener.javaClass.name)
    }

    /**
     * Attaches a [LoginEventsListener] to the ChatEventsManager
     * for receiving chat login/logout related callbacks.
     *
     *
     * This listener should always be attached once ChatManager's initialization is done successfully
     * i.e once ChatManager.isChatInitialized() is true.
     */
    @JvmStatic
    fun attachLoginEventsListener(listener: LoginEventsListener) {
        this.loginEventsListener = listener
        LogMessage.d(TAG, "attachLoginEventsListener called from class " + listener.javaClass.name)
    }

    /**
     * Attaches a [TypingEventListener] to the ChatEventsManager
     * for receiving typing status related callbacks.
     *
     *
     * This listener should always be attached once ChatManager's initialization is done successfully
     * i.e once ChatManager.isChatInitialized() is true.
     */
    @JvmStatic
    fun attachTypingEventListener(listener: TypingEventListener) {
        this.typingEventListener = listener
        LogMessage.d(TAG, "attachTypingEventListener called from class " + listener.javaClass.name)
    }

    /**
     * Sets up the chat event listener to manange chat related operations.
     */
    fun setupChatEventListeners() {
        // Until this runs, no XMPP, typing or connection callback reaches this object. The typing
        // listener is registered through ChatManager, not FlyXMPP, and connection events come from
        // ChatConnectionManager, which triggers the offline resend in onConnected.
        LogMessage.d(TAG, "#chat#group setupChatEventListeners")
        // Set Roster Listener.
        FlyXMPP.setRosterListener(this)
        // Set message Listener.
        FlyXMPP.setMessageListener(this)
        // Set Typing Status Listener.
        ChatManager.setTypingStatusListener(this)
        // Set Group Listener.
        FlyXMPP.setGroupListener(this)
        // Set broadcast Listener.
        FlyXMPP.setBroadcastListener(this)
        // Set login Listener.
        FlyXMPP.setLoginListener(this)
        // Set Time offset Listener.

        FlyXMPP.setTimeOffsetListener(this)

        // Set call Listener.

        FlyXMPP.setGroupCallListener(this)

        // Set Connection Listener
        ChatConnectionManager.addChatConnectionListener(this)
    }

    /**
     * Acts only when the target ends with the stored "resource_old" value; a null or non-matching
     * target does nothing. A non-empty socketId means a web session was logged out, so only web
     * login data is cleared and "Update_webPage" is broadcast. Otherwise this device is logged
     * out: the call ends, automatic reconnection is turned off before the connection is cleared so
     * that it is not brought back, preferences are wiped, and then the UI task is posted.
     */
    override fun onLogOutCalled(socketId: String?, to: String?) {
        if (to != null && to.endsWith(SharedPreferenceManager.instance.getString("resource_old"))) {
            if (!socketId.isNullOrEmpty()) {
                // Logout of a web session
                WebLoginDataManager.webLoginDetailsCleared()
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("Update_webPage"))
            } else {
                FlyCore.disconnectFromCall()
                ChatConnectionManager.disconnect()
                FlyXMPP.clearConnection()
                LogMessage.v(TAG, "#settings onLogOutCalled")
                FlyCore.clearAllPreferenceAndLogoutFromChatSDK()
                executeOnMainThread(LogOutCalledAction)
            }
            return
        }
    }

    /**
     * The jid goes through getJidFromUser first. If no roster row exists, a temporary "chat"
     * roster is inserted so the flag update has a row to change. type matches "block_user"
     * ignoring case, so "BLOCK_USER" counts as blocked and any other value counts as unblocked.
     */
    override fun onUserBlockedOrUnblocked(jid: String, type: String) {
        LogMessage.v(TAG, "#chat #profile onUserBlockedOrUnblocked jid => $jid")
        val userJid = CommonUtils.getJidFromUser(jid)
        if (!FlyDatabaseManager.ROSTER.isRosterAvailable(userJid)) {
            UserOperations.insertTempRoster(userJid, "chat")
        }
        val isBlocked = type.equals("block_user", true)
        FlyDatabaseManager.ROSTER.updateUserBlockedOrUnblockedMeStatus(userJid, isBlocked)
        executeOnMainThread(UserBlockedOrUnblockedAction(isBlocked, userJid))
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered inside this app process
     * get the intent.
     */
    private fun sendBroadcastIntent(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onRosterCallback(contacts: List<Contact>, listener: StanzaResponseListener?) {
        // Post task in the main thread.
        // Post progress to the foreground
        LogMessage.v(TAG, "#chat #profile onRosterCallback listSize => ${contacts.size}")
        // The roster is stored before listener.onSuccess runs, so the requester sees the stored
        // data; the UI task is posted last.
        UserOperations.handleRosterCallback(contacts)
        listener?.onSuccess()
        executeOnMainThread(RosterCallbackAction)
    }

    override fun onProfileListener(status: Boolean) {
        // Nothing is stored here; the status flag is passed unchanged to the main-thread task.
        LogMessage.v(TAG, "#profile onProfileListener")
        // Post task in the main thread.
        // Post progress to the foreground
        executeOnMainThread(ProfileListenerAction(status))
    }

    override fun onProfileCallback(profile: Profile, isLiveUser: Boolean, listener: StanzaResponseListener?) {
        LogMessage.v(TAG, "#profile onProfileCallback for: " + profile.jid + " isLiveUser: " + isLiveUser)
        // A null profile jid becomes an empty string, so the contains check cannot fail. For jids
        // without "@mix." the blocked list is requested again with no listener. After the profile
        // is stored, the roster is marked as needing no sync, then the requester is told and the
        // UI task is posted.
        val jid = Utils.returnEmptyStringIfNull(profile.jid)
        if (!jid.contains("@mix.")) {
            FlyXMPP.getXMPPController().blockedList(null)
        }
        UserOperations.updateUserProfile(profile, isLiveUser)
        FlyDatabaseManager.ROSTER.disableSyncForThisRoster(profile.jid)
        listener?.onSuccess()

        // Post task in the main thread.
        // Post progress to the foreground
        executeOnMainThread(ProfileCallbackAction(profile))
    }

    override fun onProfileUpdated(userName: String, contact: Contact) {
        LogMessage.v(TAG, "#profile onProfileUpdated for: $userName")

        val ownProfileJid = Prefs.getUserJID()

        // All four profile fields are decrypted with the contact's own jid before anything is
        // stored or shown, so every field read after this holds plain values.
        contact.name = FlyUtils.decryptProfileString(contact.name, contact.jid)
        contact.nickName = FlyUtils.decryptProfileString(contact.nickName, contact.jid)
        contact.mobileNumber = FlyUtils.decryptProfileString(contact.mobileNumber, contact.jid)
        contact.email = FlyUtils.decryptProfileString(contact.email, contact.jid)

        // The own profile is never written to the vCard table or has roster sync disabled; the UI
        // task still receives both userName and ownProfileJid so it can tell the two cases apart.
        if (userName != ownProfileJid) {
            FlyDatabaseManager.VCARD.insertVCard(contact)
            UserOperations.disableRosterSync(contact.jid)
        }

        executeOnMainThread(ProfileUpdatedAction(userName, ownProfileJid, contact))
    }

    override fun onProfileDeleted(jid: String) {
        LogMessage.v(TAG, "#profile onProfileDeleted for jid: $jid")
        val ownProfileJid = Prefs.getUserJID()

        // Deleting the own profile ends any call, disconnects, clears web login data and then
        // clears all local data, which goes further than the preference-only clear used on logout.
        // Any other jid is only marked deleted through FlyCore before its UI task is posted.
        if (jid == ownProfileJid) {
            FlyCore.disconnectFromCall()
            ChatManager.disconnect()
            LogMessage.v(TAG, "#profile own profile deleted")
            WebLoginDataManager.webLoginDetailsCleared()
            FlyCore.clearAllLocalDataAndLogoutFromChatSDK()
            executeOnMainThread(ProfileDeletedAction)
        } else {
            FlyCore.updateDeletedProfile(jid)
            executeOnMainThread(ProfileDeletedUserAction(jid))
        }
    }

    override fun onRosterPresenceChanged(presence: Presence) {
        // Post task in the main thread.
        // Post progress to the foreground
        val jid = XmppUtils.getJidWithoutResource(presence.from.toString())
        executeOnMainThread(RosterPresenceChangedAction(jid, presence))
    }

    /**
     * Handles the admin blocked status of a user.
     *
     * @param status blocked status, "1" when blocked by admin
     * @param jid    user jid
     * @param type   type of status
     */
    override fun onAdminBlockedStatus(status: String?, jid: String?, type: String?) {
        LogMessage.v(TAG, "#onAdminBlockedStatus Jid => $jid Status => $status type => $type")
        // Null or empty jids are ignored. Only the exact status "1" counts as blocked; a null
        // status compares unequal, so it is treated as unblocked.
        if (jid.isNullOrEmpty()) {
            return
        }
        val isAdminBlocked = status.equals("1")
        // For the own jid, unblocking only notifies the UI. Blocking ends the call, disconnects
        // and clears preferences, but only when the stored profile name is non-blank. For any
        // other jid the database is updated and the UI told.
        if (Prefs.getUserJID() == jid) {
            if (!isAdminBlocked) {
                FlyExtensions.runOnUiThread(AdminUnblockedMeAction(jid, isAdminBlocked))

            } else {
                // if user name is empty or blank then ignore , Since there is some delete api call is hitting by admin
                if (!Prefs.getString("profile_name").isNullOrBlank()) {
                    FlyCore.disconnectFromCall()
                    ChatManager.disconnect()
                    FlyCore.clearAllPreferenceAndLogoutFromChatSDK()
                    FlyExtensions.runOnUiThread(AdminBlockedMeAction(jid, isAdminBlocked))
                }
            }
        } else {
            updateAdminBlockedStatusInDB(jid, type, isAdminBlocked)
            FlyExtensions.runOnUiThread(AdminBlockedOtherUserAction(jid, type, isAdminBlocked))

        }
    }

    /**
     * Update the admin blocked status of the user in the recent chat and roster.
     *
     * @param jid            user jid
     * @param type           type of status
     * @param isAdminBlocked Flag value to show whether the user is blocked by admin.
     */
    private fun updateAdminBlockedStatusInDB(jid: String?, type: String?, isAdminBlocked: Boolean) {
        LogMessage.v(TAG, "#onAdminBlockedStatusDBUpdate Jid => $jid Status => $isAdminBlocked type => $type")
        // The recent-chat row is updated only when one exists, while the roster update always
        // runs, so a blocked user without a conversation is still marked in the roster.
        val recentChat = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid)// from userJid
        if (recentChat != null) {
            recentChat.isAdminBlocked = isAdminBlocked
            recentChat.update()
        }
        FlyDatabaseManager.ROSTER.updateAdminBlockedUsers(jid, isAdminBlocked)
    }

    override fun onBlockContact(isError: Boolean, jid: String) {
        LogMessage.v(TAG, "#profile onBlockContact jid => $jid")
        // A failed block posts nothing. On success the blocked list is requested again before the
        // UI task is posted.
        if (!isError) {
            FlyXMPP.getXMPPController().blockedList(null)
            // Post task in the main thread.
            // Post progress to the foreground
            executeOnMainThread(BlockContactAction(jid))
        }
    }

    override fun onUnBlockContact(isError: Boolean, jid: String) {
        LogMessage.v(TAG, "#profile onUnBlockContact jid => $jid")
        // Mirrors onBlockContact: no UI task on error, and on success the blocked list is
        // requested again.
        if (!isError) {
            FlyXMPP.getXMPPController().blockedList(null)
            // Post task in the main thread.
            // Post progress to the foreground
            executeOnMainThread(UnBlockContactAction(jid))
        }
    }

    override fun onBlockedUsersListCallback(blockedUsersJid: List<String>) {
        // Post task in the main thread.
        // Post progress to the foreground
        LogMessage.v(TAG, "#profile onBlockedUsersListCallback listSize  => ${blockedUsersJid.size}")
        // Reset before update makes the stored list a full replacement: jids missing from the new
        // list lose their blocked flag, and an empty list unblocks everyone.
        FlyDatabaseManager.ROSTER.resetBlockedContactList()
        FlyDatabaseManager.ROSTER.updateBlockedContactList(blockedUsersJid)
        executeOnMainThread(UsersIBlockedFetchedAction(blockedUsersJid))
    }

    override fun onBlockedContactListCallback(blockedContacts: List<String>) {
        LogMessage.v(TAG, "#profile onBlockedContactListCallback listSize  => ${blockedContacts.size}")
        // Each entry is normalized with getJidFromUser for the database, while the UI task
        // receives the original list as received; the reset and update calls follow the same
        // full-replace order as onBlockedUsersListCallback.
        val blockedContactsJid = ArrayList<String>()
        for (user in blockedContacts) {
            blockedContactsJid.add(CommonUtils.getJidFromUser(user))
        }
        FlyDatabaseManager.ROSTER.resetBlockUserContactList()
        FlyDatabaseManager.ROSTER.updateBlockingUsersContactList(blockedContactsJid)
        executeOnMainThread(UsersWhoBlockedMeFetchedAction(blockedContacts))
    }

    override fun onMessageReceived(chatMessage: Message) {
        LogMessage.v(TAG, "#chat onMessageReceived")
        // The two false flags mark a plain incoming single-chat message, as opposed to the carbon
        // path below. The UI task is posted only when handleReceivedMessage returns true.
        val flyMessage = ReceivedMessageHandler.convertSingleChatSmackMessage(chatMessage, false, false)
        if (ReceivedMessageHandler.handleReceivedMessage(flyMessage)) {
            FlyExtensions.runOnUiThread(MessageReceivedAction(flyMessage))
        }
    }

    override fun onGroupMessageReceived(messageId: String, sentFrom: String, chatMessage: Message) {
        LogMessage.v(TAG, "#group onGroupMessageReceived")
        // Group messages take the same path as single chats, with the message id and sender passed
        // to the group converter; both flags are false for a non-carbon message.
        val flyMessage = ReceivedMessageHandler.convertGroupSmackMessage(messageId, sentFrom, false, false, chatMessage)
        if (ReceivedMessageHandler.handleReceivedMessage(flyMessage)) {
            FlyExtensions.runOnUiThread(GroupMessageReceivedAction(flyMessage))
        }
    }

    override fun onCarbonMessageReceived(chatMessage: Message, isSender: Boolean, broadcastMessageId: String?, broadcastId: String?) {
        LogMessage.v(TAG, "#chat onCarbonMessageReceived")
        // A carbon with isSender true is a copy of a message this user sent from another session;
        // it is converted with both flags true and stored through the carbon handler with its
        // broadcast ids. Any other carbon is handled exactly as an ordinary incoming message.
        if (isSender) {
            val flyMessage = ReceivedMessageHandler.convertSingleChatSmackMessage(chatMessage, true, isSender)
            if(ReceivedMessageHandler.handleReceivedCarbonMessage(flyMessage, broadcastMessageId, broadcastId)){
                FlyExtensions.runOnUiThread(CarbonMessageReceivedAction(flyMessage))
            }
        } else {
            onMessageReceived(chatMessage)
        }
    }

    override fun onCarbonGroupMessageReceived(messageId: String, sentFrom: String, chatMessage: Message) {
        LogMessage.v(TAG, "#group onCarbonGroupMessageReceived")
        // Group carbons always use both flags true and pass no broadcast ids, unlike single-chat
        // carbons.
        val flyMessage = ReceivedMessageHandler.convertGroupSmackMessage(messageId, sentFrom, true, true, chatMessage)
        if(ReceivedMessageHandler.handleReceivedCarbonMessage(flyMessage, null, null)){
            FlyExtensions.runOnUiThread(CarbonGroupMessageReceivedAction(flyMessage))
        }
    }

    override fun onMsgAcknowledgementReceived(msgId: String, type: String, sendTo: String, receivedFrom: String?, chatType: String) {
        LogMessage.v(TAG, "#chat#group onMsgAcknowledgementReceived() messageId: $msgId type: $type")
        // For "delivered" and "seen", the receipt is acted on only when receivedFrom is non-null
        // and does not contain the current user's jid, which skips receipts from the user's own
        // sessions. "acknowledge" updates status, notifies the UI and then tries to send the next
        // pending offline message, in that order; any other type is only logged.
        when (type) {
            "delivered" -> if (receivedFrom != null && !receivedFrom.contains(SharedPreferenceManager.instance.getCurrentUserJid())) {
                sendReceivedReceiptAcknowledgedSeenReceipt(msgId, sendTo)
            }
            "seen" -> if (receivedFrom != null && !receivedFrom.contains(SharedPreferenceManager.instance.getCurrentUserJid())) {
                FlyDatabaseManager.OFFLINE_RECEIPTS.deleteOfflineReceiptEntry(msgId)
            }
            "acknowledge" -> {
                updateMessageAcknowledgementStatus(sendTo, msgId, chatType)
                notifyMessageStatusListener(msgId)
                sendPendingOfflineMessages(msgId)
            }
            else -> LogMessage.e(TAG, "#chat#group onMsgAcknowledgementReceived - Unknown type")
        }
    }

    /**
     * Marks the received receipt as acknowledged and sends the read receipt to the server.
     *
     * @param messageId      The unique id for each message
     * @param userJId        The jid of the sent user.
     */
    private fun sendReceivedReceiptAcknowledgedSeenReceipt(messageId: String, userJId: String) {
        // Acts only when the stored message has status "S" and the offline receipt's seen flag is
        // not yet set. The received-acknowledged flag is then saved and a read receipt is sent,
        // with the group id only for "groupchat" messages and an empty string otherwise.
        val offlineReceipt = FlyDatabaseManager.OFFLINE_RECEIPTS.getOfflineReceipt(messageId)
        val message = FlyDatabaseManager.MESSAGE.getMessage(messageId)
        if (message != null && message.status == "S") {
            if (!offlineReceipt.doesSeenReceiptAcknowledged) {
                offlineReceipt.setDoesReceivedReceiptAcknowledged(true)
                FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipts(offlineReceipt)
                FlyXMPP.getXMPPController().sendMessageReadReceipt(messageId, userJId,
                        if ("groupchat" == message.chatType) Constants.getGroupId(message.chatUser) else "", null)
            }
        }
    }

    /**
     * Update the acknowledge status of the message.
     *
     * @param jId       user jabber id
     * @param messageId messageId of one to one chat and group chat.
     * @param chatType  whether the chat is one to one chat or a group chat.
     */
    private fun updateMessageAcknowledgementStatus(jId: String, messageId: String, chatType: String) {
        LogMessage.d(TAG, "#chat#group updateMessageAcknowledgementStatus() jId = $jId messageId = $messageId chatType = $chatType")
        val timeStamp = Utils.getCurrentTime()
        // Only "chat" uses the per-user update keyed by jId; every other chat type goes to the
        // group update, which is keyed by message id alone and ignores jId.
        if ("chat" == chatType) {
            FlyDatabaseManager.MESSAGE_STATUS.updateMessageStatus(jId, messageId,
                    "A", timeStamp)
        } else {
            FlyDatabaseManager.MESSAGE_STATUS.updateGroupMsgAckStatus(messageId, "A",
                    timeStamp)
        }
    }

    override fun onMsgDeliveryReceived(jId: String, msgId: String, timestamp: String, stanzaId: String) {
        LogMessage.v(TAG, "#chat#group Delivery Receipt#" + JABBER_ID + jId + MESSAGE_ID + msgId + TIMESTAMP + timestamp)
        // The status code "D" is stored with the server's timestamp, the UI is notified, and then
        // the stanza is acknowledged back to the server with the trimmed phone number of the jid.
        FlyDatabaseManager.MESSAGE_STATUS.updateMessageStatus(jId, msgId, "D", timestamp)
        notifyMessageStatusListener(msgId)
        FlyXMPP.getXMPPController().sendAckForMessageReceipt(stanzaId, Utils.getTrimmedPhoneNumber(jId),
                "delivered", timestamp, jId)
    }

    override fun onMsgDeliveryOnWeb(jId: String, msgId: String, timestamp: String) {
        LogMessage.v(TAG, "#chat#group Delivery Receipt from web#" + JABBER_ID + jId + MESSAGE_ID + msgId + TIMESTAMP + timestamp)
        // Same status update as onMsgDeliveryReceived, but no acknowledgement is sent back for
        // receipts coming from web.
        FlyDatabaseManager.MESSAGE_STATUS.updateMessageStatus(jId, msgId, "D", timestamp)
        notifyMessageStatusListener(msgId)
    }

    override fun onMsgSeenReceived(jId: String, msgId: String, timestamp: String, stanzaId: String) {
        LogMessage.v(TAG, "#chat#group Seen Receipt#" + JABBER_ID + jId + MESSAGE_ID + msgId + TIMESTAMP + timestamp)
        // Stores status code "S" with the server timestamp, notifies the UI, then acknowledges the
        // stanza with type "seen".
        FlyDatabaseManager.MESSAGE_STATUS.updateMessageStatus(jId, msgId, "S", timestamp)
        notifyMessageStatusListener(msgId)
        FlyXMPP.getXMPPController().sendAckForMessageReceipt(stanzaId, Utils.getTrimmedPhoneNumber(jId),
                "seen", timestamp, jId)
    }

    /**
     * NotificationManager.activeNotifications needs API 23, which this annotation records.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onMsgSeenOnWeb(jId: String, msgId: String, timestamp: String) {
        LogMessage.d(TAG, "#chat#Message Seen On Web#" + JABBER_ID + jId + MESSAGE_ID + msgId)
        // The message is looked up twice. If it is missing, the chat falls back to jId and
        // isSender to false. Nothing happens for messages this user sent.
        val chatUserJid = FlyDatabaseManager.MESSAGE.getMessage(msgId)?.chatUser ?: jId
        val isSender = FlyDatabaseManager.MESSAGE.getMessage(msgId)?.isSender ?: false

        if (chatUserJid.isNotEmpty() && !isSender) {
            FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(chatUserJid)
            FlyDatabaseManager.MESSAGE.deleteUnreadMessageSeparator(chatUserJid)
            FlyDatabaseManager.MESSAGE_STATUS.updateMessageStatus(chatUserJid, msgId, "S", timestamp)
            notifyMessageStatusListener(msgId)
            // The notification posted under the chat jid's hashCode is cancelled. Because && binds
            // tighter than ||, id 0 is also cancelled when it is the only active notification, or
            // whenever the unread count is zero or below. Example: three active notifications and
            // an unread count of 0 still cancels id 0.
            val notificationId = chatUserJid.hashCode()
            NotificationManagerCompat.from(context).cancel(notificationId)
            val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val barNotifications = notificationManager.activeNotifications
            if (barNotifications.size == 1 && barNotifications[0].id == 0 || FlyMessenger.getUnreadMessagesCount() <= 0) {
                NotificationManagerCompat.from(context).cancel(0)
            }
        }

    }

    override fun onChatTypingStatus(fromUserJid: String, status: TypingStatus) {
        // Typing events touch no storage and are passed unchanged to the UI thread.
        FlyExtensions.runOnUiThread(ChatTypingStatusAction(fromUserJid, status))
    }

    override fun onGroupTypingStatus(groupJid: String, groupUserJid: String, status: TypingStatus) {
        FlyExtensions.runOnUiThread(GroupTypingStatusAction(groupJid, groupUserJid, status))
    }

    /**
     * A roster marked "deleted_contact" is revived as "unknown_contact" only when mobile-number
     * login is enabled; it is written directly through the DAO and the UI is told. Otherwise the
     * profile is fetched. The flag is true when there is no roster, or when the roster is neither
     * unknown nor deleted, because && binds before ||. Example: a deleted contact with mobile
     * login disabled fetches with false.
     */
    override fun onNotifyUserRegister(fromUser: String) {
        val roster = FlyDatabaseManager.ROSTER.getRoster(fromUser)
        if (roster != null && roster.isActiveType == "deleted_contact" && ChatManager.isMobileNumberLoginEnabled()) {
            roster.isActiveType = ("unknown_contact")
            FlyDatabase.getDaoSession().rosterDao.update(roster)
            executeOnMainThread(NotifyUserRegisterAction)
        } else {
            FlyXMPP.getXMPPController().getProfile(fromUser, roster == null || !roster.isUnknownContact && roster.isActiveType != "deleted_contact", null)
        }
    }

    private fun sendPendingOfflineMessages(messageId: String) {
        LogMessage.v(TAG, "#chat#group Inside sendPendingOfflineMessages()")
        // Runs only when the acknowledged id equals the id stored under "offline_message_id" and
        // the connection is authenticated. The offline copy is deleted and the stored id cleared
        // before the next sendOfflineMessages call, so this acknowledgement is what moves the
        // offline queue forward.
        if (SharedPreferenceManager.instance.getString("com.contus.flycommons.offline_message_id") == messageId && FlyXMPP.isConnectedAndAuthenticated()) {
            FlyDatabaseManager.MESSAGE.deleteOfflineMessage(messageId)
            SharedPreferenceManager.instance.storeString("com.contus.flycommons.offline_message_id", null)
            LogMessage.d(TAG, " #chat#group sendOfflineMessages() is called from sendPendingOfflineMessages()")
            OutgoingMessageHandler.sendOfflineMessages()
        }
    }

    /**
     * Notify the message status listeners on UI Thread.
     *
     * @param messageId message Id
     */
    private fun notifyMessageStatusListener(messageId: String) {
        // Unlike executeOnMainThread, this goes through FlyExtensions.runOnUiThread and is not
        // tied to job.
        FlyExtensions.runOnUiThread(MessageStatusUpdatedAction(messageId))
    }

    @Synchronized
    override fun onGroupGetGroupsCallback(stanzaId: String, groupModels: List<GroupModel>,
                                          stanzaResponseListener: StanzaResponseListener) {
        LogMessage.d(TAG, "#group onGroupGetGroupsCallback groupsListSize => " + groupModels.size)
        // Each model's groupId is rewritten in place to the full group jid, so the UI task
        // receives the rewritten models. Groups whose roster needs no sync are otherwise skipped.
        for (groupModel in groupModels) {
            val groupId = groupModel.groupId
            groupModel.groupId = FlyUtils.getGroupJid(groupId)
            if (UserOperations.doesRosterNeedSync(groupModel.groupId)) {
                val groupContactObject = Contact()
                groupContactObject.nickName = groupModel.groupName
                groupContactObject.name = groupModel.groupName
                groupContactObject.image = groupModel.groupImage
                groupContactObject.created_at = groupModel.groupCreatedTime
                groupContactObject.jid = groupModel.groupId
                groupContactObject.isAdminBlocked = groupModel.isAdminBlocked
                // The synced group's status is set from R.string.fly_live; the roster row, the
                // group-created message and the sync-disabled flag are written in this order.
                groupContactObject.status = context.getString(R.string.fly_live)
                FlyDatabaseManager.ROSTER.insertOrUpdateRoster(groupContactObject, "groupchat")
                GroupOperations.insertGroupCreatedMessage(groupModel.groupId,
                        groupModel.groupCreatedTime, false)
                FlyDatabaseManager.ROSTER.disableSyncForThisRoster(groupModel.groupId)
                //  Insert into GroupUsers Table - Start
                val groupAffiliation = groupModel.groupAffiliation
                // A non-empty affiliation means this user belongs to the group, so their
                // membership is stored, participant sync is marked as needed and participants are
                // requested. Without one, participant sync is turned off so no request is made
                // later.
                if (!groupAffiliation.isNullOrEmpty()) {
                    FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(
                            groupModel.groupId,
                            Prefs.getUserJID(),
                            groupModel.groupAffiliation,
                            groupModel.groupItemId
                    )
                    GroupOperations.enableParticipantsSyncedNeeded(groupModel.groupId)
                    FlyXMPP.getXMPPController().getParticipants(groupModel.groupId)
                } else {
                    GroupOperations.disableParticipantsSyncedNeeded(groupModel.groupId)
                }
                //  Insert into GroupUsers Table - End
            }
        }
        serviceScope.launch(Dispatchers.Main.immediate) {
            notifyGroupListFetched(groupModels, stanzaResponseListener)
        }
    }


    /**
     * The lock covers only launching the coroutine; GroupProfileUpdateTask runs later on IO, so
     * the order of updates is not guaranteed by this lock.
     */
    @Synchronized
    override fun onGroupProfileUpdated(stanzaId: String, groupId: String, updatedBy: String,
                                       timestamp: String, groupInfo: Contact) {
        LogMessage.v(TAG, "#group onGroupProfileUpdated  groupJid => $groupId")
        serviceScope.launch {
            GroupProfileUpdateTask(groupInfo, groupId, timestamp, stanzaId, updatedBy).run()
        }
    }

    override fun onGroupUpdated(isError: Boolean, jid: String, successMessage: String) {
        LogMessage.v(TAG, "#group onGroupUpdated groupJId => $jid")
        // Only the group being created, whose jid is stored under "group_creating", gets its
        // recent chat pointed at its last message and the listener called, and that call runs on
        // the callback thread. The offline handler is always informed, even on error or an empty
        // jid.
        val groupCreatingJid = SharedPreferenceManager.instance.getString("group_creating")
        if (!TextUtils.isEmpty(jid)) {
            if (jid == groupCreatingJid) {
                val message = FlyDatabaseManager.MESSAGE.getLastMessage(jid)
                if (message != null) {
                    FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid,
                            message.msgTime, jid,
                            0)
                }
                groupEventsListener?.onGroupProfileUpdated(jid)
            }
        }
        offlineActionServiceHandler.onGroupUpdated(isError, jid)
    }

    @Synchronized
    override fun onGroupNewUser(stanzaId: String, groupJid: String, participants: List<Participant>,
                                timestamp: String, sentFrom: String, contact: Contact?) {
        // participants must be non-empty, because first() is read for logging and for the group
        // name.
        LogMessage.v(TAG, "#group onGroupNewUser() groupJId => " + groupJid + "SentFrom => " + sentFrom +
                " Participant Added => " + participants.first().jid)
        // When the group roster needs sync, a temporary roster is created only if none exists. The
        // group profile is then fetched and a group-created message is inserted with the sender.
        if (UserOperations.doesRosterNeedSync(groupJid)) {
            // Insert GroupCreated row in Message Table
            if (FlyDatabaseManager.ROSTER.getRoster(groupJid) == null) {
                UserOperations.insertTempRoster(groupJid, participants.first().groupName,
                        "groupchat")
                GroupOperations.enableParticipantsSyncedNeeded(groupJid)
            }
            GroupManager.getGroupProfile(groupJid, true,
                    GroupNewUserCallback)
            GroupOperations.insertGroupCreatedMessage(groupJid, timestamp, true, sentFrom)
        }
        // The add is processed only when no message with this stanza id exists yet, so a repeated
        // delivery of the same event changes nothing.
        if (!FlyDatabaseManager.MESSAGE.isMessageExist(stanzaId)) {
            updateGroupNewUserData(stanzaId, groupJid, participants, timestamp, sentFrom)
        }
    }

    /**
     * Update the group new users data to the data base.
     *
     * @param stanzaId  id of the group event message
     * @param groupJId  group jid
     * @param members   the added user followed by the user who added
     * @param timeStamp the time when the message is received
     * @param sentFrom  user insert group user into database
     */
    private fun updateGroupNewUserData(stanzaId: String, groupJId: String, members: List<Participant>,
                                       timeStamp: String, sentFrom: String) {

        // Membership is read before onNewUserAddProcessing writes the new users, so it reflects
        // the state before this event. members must hold the added user at index 0 and the adding
        // user at index 1.
        val ownProfileJid = Prefs.getUserJID()
        val isCurrentUserAlreadyAdded = FlyDatabaseManager.GROUP_USER.isUserOfGroup(groupJId, ownProfileJid)

        val newUserJid = members[0].jid
        val sentUserJid = members[1].jid
        GroupOperations.onNewUserAddProcessing(groupJId, members[0], members[1], stanzaId, timeStamp, sentFrom)

        // When someone else was added, the general UI task runs. When this user was added by
        // another user and was not already a member, the admin task runs with the stored event
        // message instead.
        if (newUserJid != ownProfileJid) {
            serviceScope.launch(Dispatchers.Main.immediate) {
                updateGroupNewUserData(groupJId, newUserJid, sentUserJid)
            }
        }

        // The current user was newly added to the group by another user
        if (sentUserJid != ownProfileJid && newUserJid == ownProfileJid && !isCurrentUserAlreadyAdded) {
            val message = FlyDatabaseManager.MESSAGE.getMessage(stanzaId)
            serviceScope.launch(Dispatchers.Main.immediate) {
                updateGroupNewUserNotification(groupJId, message)
            }
        }

        // Participants are fetched only when connected, when participant sync is still marked
        // needed, and when the new member is this user.
        if (FlyXMPP.isConnected() && GroupOperations.doesRosterNeedParticipantSync(groupJId) && newUserJid == ownProfileJid) {
            // Fetch the group participants
            FlyXMPP.getXMPPController().getParticipants(groupJId)
        }
    }

    @Synchronized
    override fun onGroupRemoveUser(stanzaId: String, groupId: String, participants: List<Participant>,
                                   timestamp: String, sentFrom: String, adminUser: String?) {
        LogMessage.v(TAG, "#group onGroupRemoveUser groupjid  => $groupId")
        // All removal work, including the database changes, runs in removeGroupUser on the
        // IO dispatcher.
        serviceScope.launch {
            removeGroupUser(stanzaId, participants, groupId, adminUser, sentFrom, timestamp)
        }
    }

    /**
     * Update the group remove user to the database and notify the user who was removed from group to ui.
     *
     * @param groupId            group Jid
     * @param sentFrom           user who removed the user
     * @param removedParticipant user who removed
     */
    suspend fun updateGroupRemoveUserDetails(groupId: String, sentFrom: String,
                                             removedParticipant: Participant) {
        // When this user is the one removed, participant and roster sync are both turned off
        // first. The function then switches to Main.immediate and suspends until the UI task
        // finishes, so callers need a coroutine.
        if (removedParticipant.jid == Prefs.getUserJID()) {
            // Disable sync to make sure not unnecessarily getting group participants
            GroupOperations.disableParticipantsSyncedNeeded(groupId)

            UserOperations.disableRosterSync(groupId)
        }
        withContext(Dispatchers.Main.immediate) {
            updateGroupRemoveUserDetails(groupId, removedParticipant, sentFrom)
        }
    }

    /**
     * Method to make the participant as admin do modify the Role ot the group user to owner in our database
     *
     * @param groupUsers Array of group exit user
     * @param adminUser  Group admin
     * @param groupId    Group jid
     */
    fun makeParticipantAsAdmin(groupUsers: List<GroupUser>, adminUser: String?, groupId: String?) {
        // Only the part before "@" is compared, so adminUser must be the bare user name: for a
        // userJid of "u1@d" the compared value is "u1". Only the first match is promoted; with no
        // match nothing changes.
        for (user in groupUsers) {
            if (user.userJid.split("@")[0] == adminUser) {
                FlyDatabaseManager.GROUP_USER.makeParticipantAsAdmin(groupId, user.userJid, "o")
                break
            }
        }
    }

    override fun onUserDeleteGroup(stanzaId: String?, groupJid: String?) {
        // stanzaId is not used; the nullable group jid goes straight to the IO task.
        serviceScope.launch {
            deleteGroupData(groupJid)
        }
    }

    override fun onMessagesDeleted(messageIds: String, lastMessageId: String) {
        LogMessage.v(TAG, "#chat #group onMessagesDeleted onMessagesDeleted => $messageIds")
        // Post task in the main thread.
        // Post progress to the foreground
        val deletedMsgIds = ArrayList<String>()
        // messageIds is a comma-separated list whose ids may be wrapped in single quotes, for
        // example "'a','b'", which gives ids a and b. An empty string deletes nothing but still
        // posts the UI task with an empty list.
        var isSuccess = true
        if (!messageIds.isEmpty()) {
            val messageIdentities = TextUtils.split(messageIds, ",")
            // The chat jid comes from the stored message of the first listed entry. If it is not
            // found, the messages are still deleted, but the recent chat is left unchanged and no
            // UI task is posted.
            val jid = FlyDatabaseManager.MESSAGE.getMessage(messageIdentities[0].replace("'", ""))?.chatUser ?: FlyExtensions.emptyStringFE()


            for (messageId in messageIdentities) {
                val mId = messageId.replace("'", "") // Remove the single quotes around the message id
                FlyDatabaseManager.MESSAGE.deleteMessage(mId)
                deletedMsgIds.add(mId)
            }
            if (jid.isNotEmpty()) {
                deleteRecentChatMessage(lastMessageId, jid)
            } else {
                isSuccess = false
            }
        }
        if (isSuccess) {
            FlyExtensions.runOnUiThread(MessagesDeletedAction(deletedMsgIds))
        }
    }

    /**
     * By providing the updated
     * remain message for updating into the recent_chat
     *
     * @param lastMessageId To provide the updated last message id to update.
     * @param jid           The jid of the sent user.
     */
    private fun deleteRecentChatMessage(lastMessageId: String, jid: String) {
        // An empty lastMessageId leaves the recent chat with a null message id and its old time;
        // otherwise both id and time come from that message.
        val updatedLastMessage =
                if (lastMessageId.isNotEmpty())
                    FlyDatabaseManager.MESSAGE.getMessage(lastMessageId)
                else null
        // Update the Recent chat if messages are cleared/delted
        val recentChat = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid) ?: return
        // When archive settings are off, deleting messages also moves the chat out of the archive.
        if (!FlyCore.isArchivedSettingsEnabled()) {
            recentChat.isArchive = false
        }

        recentChat.mid = updatedLastMessage?.mid
        updatedLastMessage?.apply { recentChat.msgTime = updatedLastMessage.msgTime }
        FlyDatabaseManager.RECENT_CHAT.updateRecentChat(recentChat)
    }

    override fun onMessagesCleared(jid: String, timestamp: String) {
        LogMessage.v(TAG, "#chat #group onMessagesCleared jid  => $jid")
        // Post task in the main thread.
        // Post progress to the foreground
        val jidFromUser = if (FlyDatabaseManager.MESSAGE.isJidExist(Utils.getJidFromUser(jid)).isNullOrEmpty()) {
            Utils.getJidFromGroupUser(jid)
        } else {
            Utils.getJidFromUser(jid)
        }
        val myJid = jidFromUser
        // A non-empty timestamp must be numeric for toLong. The recent chat's last message is
        // cleared only if its time is at or before the timestamp; for example, a last message at
        // 1000 with "1500" clears it. Older messages are then deleted. An empty timestamp deletes
        // all messages and clears the recent chat.
        if (timestamp.isNotEmpty()) {
            val recentChat = FlyCore.getRecentChatOf(myJid)
            if (recentChat != null && recentChat.lastMessageId != null) {
                val lastMsgTime = recentChat.lastMessageTime
                if (lastMsgTime <= timestamp.toLong()) {
                    FlyDatabaseManager.RECENT_CHAT.clearRecentChatMessage(myJid)
                }
            }
            // If messages are cleared before a specific timestamp
            FlyDatabaseManager.MESSAGE.deleteMessagesBeforeTime(timestamp, myJid)
        } else {
            FlyDatabaseManager.MESSAGE.deleteMessagesOfUser(myJid)
            // Update the Recent chat if all messages are cleared/delted
            FlyDatabaseManager.RECENT_CHAT.clearRecentChatMessage(myJid)
        }
        FlyExtensions.runOnUiThread(MessagesClearedAction(myJid))
    }

    override fun onRecentChatDeleted(jid: String) {
        LogMessage.v(TAG, "#chat #group onRecentChatDeleted jid  => $jid")
        // Post task in the main thread.
        // Post progress to the foreground
        var myJid = jid
        // The server domain is appended when missing, so a bare id becomes id@domain before
        // lookup.
        if (!jid.contains(Constants.getDomain())) {
            myJid += "@" + Constants.getDomain()
        }
        val recentChat = FlyCore.getRecentChatOf(myJid)
        // Nothing happens when no recent chat exists. Otherwise favourites are cleared first, then
        // the recent chat is deleted and the UI is told.
        if (recentChat != null) {

            // unfavourite messages of the recent chat by jid
            FlyDatabaseManager.MESSAGE.unFavouriteAllMessagesOfUser(myJid)

            FlyDatabaseManager.RECENT_CHAT.deleteRecentChat(myJid)

            FlyExtensions.runOnUiThread(RecentChatDeletedAction(myJid))
        }

    }

    override fun onAllMessagesCleared() {
        LogMessage.v(TAG, "#chat #group onAllMessagesCleared")
        // Post task in the main thread.
        // Post progress to the foreground
        FlyDatabaseManager.getDatabaseManager().deleteAllMessages()
        FlyExtensions.runOnUiThread(AllMessagesClearedAction)

    }

    override fun onDeleteAllConversation() {
        LogMessage.v(TAG, "#chat #group #settings onDeleteAllConversation")
        // The whole local database is wiped, then the admin profile, roster, groups (only when
        // connected) and broadcasts are requested again to repopulate it. The UI task is posted
        // right away, before any of those responses arrive.
        FlyDatabaseManager.getDatabaseManager().deleteAll()
        val adminJid = SharedPreferenceManager.instance.getString("adminUser")
        ContactManager.getUnknownProfile(adminJid)
        ContactManager.getRoster()
        if (FlyXMPP.isConnected()) {
            GroupManager.getAllGroups(true, IgnoredResponseCallback)
        }
        BroadcastManager.getBroadcasts()
        // Post task in the main thread.
        // Post progress to the foreground
        FlyExtensions.runOnUiThread(AllConversationsDeletedAction)

    }

    override fun onSetOrUpdateFavouriteMessage(fromUser: String, msgId: String?, favouriteType: String) {
        LogMessage.v(TAG, "#chat #group onSetOrUpdateFavouriteMessage fromUserJid => $fromUser messageId => $msgId favouriteType => $favouriteType")
        // The list holds at most one id. "delete_favourite_message" unstars every message whatever
        // id is given, and an unknown type changes nothing.
        val messageIds = ArrayList<String>()
        if (!msgId.isNullOrEmpty()) {
            messageIds.add(msgId)
        }

        when (favouriteType) {
            "set_favourite_message" ->
                FlyDatabaseManager.MESSAGE.updateMessageFavouriteOrUnFavouriteStatus(messageIds, true)
            "delete_favourite_message" ->
                FlyDatabaseManager.MESSAGE.unStarAllMessage()
            "update_favourite_message" ->
                FlyDatabaseManager.MESSAGE.updateMessageFavouriteOrUnFavouriteStatus(messageIds, false)
        }

        // With an id, only that message's status listener is notified; without one, the unstar-all
        // notification is posted, whatever the favourite type.
        if (!msgId.isNullOrEmpty()) {
            notifyMessageStatusListener(msgId)
        } else {
            notifiyUnStarAllMessages()
        }
    }

    private fun notifiyUnStarAllMessages() {
        FlyExtensions.runOnUiThread(AllMessagesUnStarredAction)
    }

    override fun onFavouriteMessageListReceived(isError: Boolean, messageIds: String) {
    }

    override fun onArchivedSettings(archivedSettingsStatus: String, type: String) {
        LogMessage.v(TAG, "#ArchivedSettings  type => $type , Status => $archivedSettingsStatus")
        // Only "1" enables archived settings. The value is saved to preferences before the UI is
        // told, so FlyCore.isArchivedSettingsEnabled reads the new value.
        val isArchivedSettingsEnabled = if (archivedSettingsStatus == "1") true else false
        Prefs.save("com.contus.flycommons.is_archived_settings_enabled", isArchivedSettingsEnabled)
        FlyExtensions.runOnUiThread(ArchivedSettingsUpdatedAction(isArchivedSettingsEnabled))
    }

    override fun onClearUnseenMessage(toUser: String?) {
        LogMessage.v(TAG, "#onClearUnseenMessage toUser => $toUser")
        // A null toUser does nothing; otherwise the unseen count is cleared before the UI is told.
        toUser?.let { userJid ->
            FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(userJid)
            FlyExtensions.runOnUiThread(GroupProfileFetchedAction(userJid))
        }
    }

    override fun onArchivedChatsListCallback(archivedChatsListModel: List<ArchivedChatsListModel>) {
        LogMessage.v(TAG, "#profile onArchivedChatsListCallback listSize  => ${archivedChatsListModel.size}")
        // "normal" entries get the "@mix." domain and all other types the plain domain; for
        // example "g1" of type "normal" becomes "g1@mix." plus the domain. Each chat is marked
        // archived with the current time, and an empty list changes nothing.
        if (archivedChatsListModel.isNotEmpty()) {
            for (archivedChat in archivedChatsListModel) {
                var archiveJid = archivedChat.archivedJid
                if (archivedChat.archivedChatType == "normal")
                    archiveJid += "@mix." + Constants.getDomain()
                else
                    archiveJid += "@" + Constants.getDomain()
                FlyDatabaseManager.RECENT_CHAT.updateAllArchivedChats(archiveJid, Utils.getCurrentTime())
            }
        }
    }


    override fun onArchiveOrUnArchiveChat(toUser: String?, archiveStatus: String?, statusType: String?) {

        LogMessage.v(TAG, "#chat #ArchiveUnArchiveChat jid => $toUser")
        // Only "1" archives, and archiving also unpins the chat; any other value unarchives.
        val isArchivedStatus = if (archiveStatus == "1") true else false
        val recentChat = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(toUser)// from userJid
        if (recentChat != null) {
            if (isArchivedStatus) {
                recentChat.isArchive = true
                recentChat.isPinned = false
            } else {
                recentChat.isArchive = false
            }
            recentChat.update()
            FlyExtensions.runOnUiThread(RecentChatArchiveStatusAction(toUser, isArchivedStatus))
        } else {
            // With no recent chat, archiving goes through updateAllArchivedChats only when a
            // roster exists; with neither, nothing is stored or posted.
            val isRosterAvailable = FlyDatabaseManager.ROSTER.isRosterAvailable(toUser)
            if (isRosterAvailable) {
                //when recentChat is null but rosterAvailable.
                if (isArchivedStatus) {
                    FlyDatabaseManager.RECENT_CHAT.updateAllArchivedChats(toUser, Utils.getCurrentTime())
                }
                FlyExtensions.runOnUiThread(RosterChatArchiveStatusAction(toUser, isArchivedStatus))
            }
        }

    }

    override fun onMsgRecall(fromUser: String, msgId: String) {
        LogMessage.v(TAG, "#chat#group On recall::" + msgId)
        // The ids are comma-separated and may be quoted, as in onMessagesDeleted. Only stored
        // messages not yet recalled are changed: their media transfer is cancelled, the content
        // replaced, and a notification is built when someone else recalled it. Every listed id is
        // still reported to the status listener.
        val deletedMsgIds = TextUtils.split(msgId, ",")
        for (messageId in deletedMsgIds) {
            val message = messageId.replace("'", "")
            val messageDB = FlyDatabaseManager.MESSAGE.getMessage(message)
            if (messageDB != null && !messageDB.recall) {
                FlyMessenger.cancelMediaUploadOrDownload(message)
                val messageID = java.util.ArrayList<String>()
                messageID.add(message)
                FlyDatabaseManager.MESSAGE.updateRecallMessageContent(messageID)
                //If sender, no need to create notification.
                if (fromUser != Prefs.getUserJID()) {
                    updateMessageRecallNotification(message, messageDB)
                }
            }
            notifyMessageStatusListener(message)
        }
    }

    /**
     * This method will generate recall message notification and handle archived chat case.
     *
     * @param messageId messageId of the recall message id
     * @param message   message bundle object.
     */
    private fun updateMessageRecallNotification(messageId: String, message: com.talvotra.model.Message) {
        LogMessage.d(TAG, "#chat#group recall notification: ")
        val archivedChatJid = message.chatUser
        // The message is read again after its content was replaced, so the notification shows the
        // recalled content.
        val msgDB = FlyDatabaseManager.MESSAGE.getMessage(messageId)
        // The unread separator is stored as a message whose id is "M" followed by the chat jid. A
        // notification is built only when that separator exists and is at or before the recalled
        // message: with a separator at 100, a message at 150 notifies and one at 90 does not.
        val unReadSeparater = "M$archivedChatJid"
        val unReadMessage: com.talvotra.model.Message? = FlyDatabaseManager.MESSAGE.getMessage(unReadSeparater)
        if (msgDB != null && unReadMessage != null) {
            val unReadMessageTime = unReadMessage.msgTime
            val messageTime = message.msgTime
            if (unReadMessageTime.compareTo(messageTime) <= 0) {
                //Generate only notification when the recall message is new message. hide if that is older message of the other user
                ReceivedMessageHandler.createNotification(msgDB)
            }
        }

        // A recall in an archived chat moves the chat out of the archive.
        if (FlyCore.isUserArchived(archivedChatJid)) {
            // If the user is archived, un archive it from archived list and move to normal recent list.
            FlyCore.updateArchiveUnArchiveChat(message.chatUser, false, UpdateMessageRecallCallback)
        }
    }

    @Synchronized
    override fun onGroupNewAdmin(stanzaId: String, groupJid: String, doneBy: String,
                                 newAdmin: Participant, timestamp: String) {
        LogMessage.v(TAG, "#group onGroupNewAdmin::$groupJid")
        // Admin changes are processed entirely in the IO task.
        serviceScope.launch {
            GroupNewAdminTask(stanzaId, groupJid, newAdmin, timestamp, doneBy).run()
        }
    }

    /**
     * Only logs; group state changes arrive through the other group callbacks.
     */
    override fun onGroupParticipantAdded(groupJid: String, successMessage: String) {
        LogMessage.v(TAG, "#group onGroupParticipantAdded groupJid => $groupJid")
    }

    override fun onGroupParticipantRemoved(groupJid: String, successMessage: String) {
        LogMessage.v(TAG, "#group onGroupParticipantRemoved groupJid => $groupJid")
    }

    override fun onGroupUserExit(groupJid: String, successMessage: String) {
        LogMessage.v(TAG, "#group onGroupUserExit groupJid => $groupJid")
    }

    @Synchronized
    override fun onGroupGetParticipants(groupJid: String, participants: List<Participant>,
                                        groupDetails: Contact?, stanzaResponseListener: StanzaResponseListener?) {
        LogMessage.v(TAG, "#group onGroupGetParticipants groupJid => $groupJid membersListSize => ${participants.size}")
        // Participant storage runs on IO inside the task; the lock covers only launching it.
        serviceScope.launch {
            GroupParticipantsResponseTask(groupJid, participants, groupDetails, stanzaResponseListener).run()
        }
    }

    override fun onCreateBroadcastResponse(isError: Boolean, jid: String, successMessage: String) {
        LogMessage.v(TAG, "#broadcast broadcast created::$jid")
        // Only forwards the outcome, including errors, to the offline action handler.
        offlineActionServiceHandler.onCreateBroadcastResponse(isError, jid)
    }

    override fun onGetBroadcastResponse(isError: Boolean, broadcasts: List<Broadcast>) {
        LogMessage.v(TAG, "#broadcast broadcasts list::$broadcasts")
        val broadcastsIn = broadcasts.size
        var index = 0
        // A broadcast is inserted only when it has a name and no roster exists for its jid, so
        // broadcasts already stored are not updated from this list.
        while (index < broadcastsIn) {
            val broadcast = broadcasts[index]
            if (!TextUtils.isEmpty(broadcast.name) &&
                    !FlyDatabaseManager.ROSTER.isRosterAvailable(broadcast.jid)) {
                BroadcastUtils.insertBroadcast(context, broadcast.jid,
                        broadcast.name, broadcast.participants)
            }
            index++
        }
    }

    override fun onBroadcastUsersRemoveResponse(isError: Boolean, jid: String, successMessage: String) {
        // Only logs.
        LogMessage.v("#broadcast broadcast user removed", "::$jid")
    }

    override fun onBroadcastUsersAddResponse(isError: Boolean, jid: String, successMessage: String) {
        LogMessage.v("#broadcast broadcast user added", "::$jid")
    }

    override fun onBroadcastUpdateResponse(isError: Boolean, jid: String, successMessage: String) {
        LogMessage.v("#broadcast broadcast updated", "::$jid")
        // The update and delete results are forwarded to the offline action handler, which
        // receives the error flag too.
        offlineActionServiceHandler.onBroadcastUpdateResponse(isError, jid)
    }

    override fun onBroadcastDeleteResponse(isError: Boolean, jid: String, successMessage: String) {
        LogMessage.v("broadcast deleted", "::$jid")
        offlineActionServiceHandler.onBroadcastDeleteResponse(isError, jid)
    }

    override fun onUserSessionExists() {
        LogMessage.d(TAG, "onUserSessionExists")
    }

    override fun onWebPasswordChanged(isError: Boolean) {
        // The error flag is posted unchanged to the UI thread.
        FlyExtensions.runOnUiThread(NotifyWebPasswordChanged(isError))
    }

    override fun onTimeOffsetCallback(serverTime: String, deviceTime: String) {
        // Only logs both times; no offset is stored here.
        LogMessage.d(TAG, "TIME_OFFSET: serverTime: $serverTime deviceTime: $deviceTime")
    }

    override fun onConnected() {
        // Every connection event resends pending work.
        sendOffline()
    }

    /**
     * Send offline messages while connecting from offline.
     */
    private fun sendOffline() {
        // Order: offline receipts first, then messages, then other queued actions. Each later
        // message send is driven by acknowledgements through sendPendingOfflineMessages.
        LogMessage.d(TAG, "#chat#group sendOffline() is called from connected()")
        UserOperations.sendOfflineReceipts()
        OutgoingMessageHandler.sendOfflineMessages()
        offlineActionServiceHandler.sendOfflineActions()
    }

    override fun onDisconnected() {}

    override fun onConnectionNotAuthorized() {}

    private fun executeOnMainThread(code: () -> Unit) {
        // Main.immediate runs the task at once when already on the main thread, and queues it
        // otherwise. Because it uses serviceScope, cancelling job drops tasks that have not run
        // yet.
        serviceScope.launch(Dispatchers.Main.immediate) {
            code()
        }
    }

    @JvmStatic
    fun detachProfileEventsListener(listener: ProfileEventsListener) {
        // Detaching compares classes, not instances: any object of the attached listener's class
        // clears it. A listener of a different class leaves the field unchanged and logs an error,
        // as does detaching when nothing is attached.
        if (this.profileEventsListener != null) {
            val attachedInstance = this.profileEventsListener!!.javaClass
            val detachedInstance = listener.javaClass
            if (attachedInstance == detachedInstance) {
                this.profileEventsListener = null
                LogMessage.d(TAG, "detachProfileEventsListener called from class " + attachedInstance.name)
            } else {
                LogMessage.e(TAG, "detachProfileEventsListener called from class which doesn't call attachProfileEventsListener")
            }
        } else {
            LogMessage.e(TAG, "listener for RosterEventsListener is already null")
        }
    }


    @JvmStatic
    fun detachGroupEventsListener(listener: GroupEventsListener) {
        // Same class-based match as detachProfileEventsListener, applied to the group listener.
        if (this.groupEventsListener != null) {
            val attachedInstance = this.groupEventsListener!!.javaClass
            val detachedInstance = listener.javaClass
            if (attachedInstance == detachedInstance) {
                this.groupEventsListener = null
                LogMessage.d(TAG, "detachGroupEventsListener called from class " + attachedInstance.name)
            } else {
                LogMessage.e(TAG, "detachGroupEventsListener called from class which doesn't call attachProfileEventsListener")
            }
        } else {
            LogMessage.e(TAG, "listener for detachGroupEventsListener is already null")
        }
    }

    @JvmStatic
    fun detachLoginEventsListener(listener: LoginEventsListener) {
        // Same class-based match, applied to the login listener.
        if (this.loginEventsListener != null) {
            val attachedInstance = this.loginEventsListener!!.javaClass
            val detachedInstance = listener.javaClass
            if (attachedInstance == detachedInstance) {
                this.loginEventsListener = null
                LogMessage.d(TAG, "detachLoginEventsListener called from class " + attachedInstance.name)
            } else {
                LogMessage.e(TAG, "detachLoginEventsListener called from class which doesn't call detachLoginEventsListener")
            }
        } else {
            LogMessage.e(TAG, "listener for detachLoginEventsListener is already null")
        }
    }

    @JvmStatic
    fun detachTypingEventListener(listener: TypingEventListener) {
        // Same class-based match, applied to the typing listener.
        if (this.typingEventListener != null) {
            val attachedInstance = this.typingEventListener!!.javaClass
            val detachedInstance = listener.javaClass
            if (attachedInstance == detachedInstance) {
                this.typingEventListener = null
                LogMessage.d(TAG, "detachTypingEventListener called from class " + attachedInstance.name)
            } else {
                LogMessage.e(TAG, "detachTypingEventListener called from class which doesn't call detachTypingEventListener")
            }
        } else {
            LogMessage.e(TAG, "listener for detachTypingEventListener is already null")
        }
    }

    override fun onCallMessageReceived(roomId: String, groupId: String, callMode: String, callTime: String, callType: String, callStatus: String, sessionStatus: String?, callerJid: String, isCarbon: Boolean, users: ArrayList<String>, invitedUsers: ArrayList<String>) {

        // Call messages are dropped while this user's profile is blocked by the admin.
        if (FlyCore.getIsProfileBlockedByAdmin()) {
            return
        }

        // The caller and every participant get a temporary "chat" roster when missing, so the call
        // UI has rows to show. Profiles are requested only when connected.
        if (!FlyDatabaseManager.ROSTER.isRosterAvailable(callerJid)) {
            LogMessage.d(TAG, "onCallMessageReceived: roster not available" + callerJid)
            UserOperations.insertTempRoster(callerJid, "chat")
            if (FlyXMPP.isConnected()) {
                // If connected to the server, Call user profile api.
                FlyXMPP.getXMPPController().getProfile(callerJid, false, null)
            }
        }
        // The invited users are appended to the caller-supplied users list itself, so EXTRA_USERS
        // carries both groups.
        users.addAll(invitedUsers)

        for (user in users) {
            if (!FlyDatabaseManager.ROSTER.isRosterAvailable(user)) {
                LogMessage.d(TAG, "onCallMessageReceived: roster not available" + user)
                UserOperations.insertTempRoster(user, "chat")
                if (FlyXMPP.isConnected()) {
                    // If connected to the server, Call user profile api.
                    FlyXMPP.getXMPPController().getProfile(user, false, null)
                }
            }
        }
        LogMessage.d(TAG, "onCallMessageReceived called")
        val callServiceIntent = Intent(context,
                ChatManager.callService)
        callServiceIntent.putExtra(EXTRA_ACTION, ACTION_MEDIA_CALL_MESSAGE_RECEIVED)
        callServiceIntent.putExtra(EXTRA_CALL_STATUS_MESSAGE, callStatus)
        callServiceIntent.putExtra(EXTRA_ROOM_ID, roomId)
        callServiceIntent.putExtra(EXTRA_GROUP_ID, groupId)
        callServiceIntent.putExtra(EXTRA_CALL_MODE, callMode)
        callServiceIntent.putExtra(EXTRA_CALL_TIME, callTime)
        callServiceIntent.putExtra(EXTRA_CALL_TYPE, callType)
        callServiceIntent.putExtra(EXTRA_USER_JID, callerJid)
        callServiceIntent.putExtra(EXTRA_SESSION_STATUS, sessionStatus)
        callServiceIntent.putExtra(EXTRA_CALL_DIRECTION, "incoming_call")
        callServiceIntent.putExtra(EXTRA_IS_CARBON, isCarbon)
        callServiceIntent.putExtra(EXTRA_USERS, users)
        // From Android O onward the service is started as a foreground service, which then has to
        // call startForeground; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(callServiceIntent);
        } else {
            context.startService(callServiceIntent)
        }
    }

    override fun onCallInviteMessageReceived(roomId: String, groupId: String, callMode: String, callTime: String, callType: String, callStatus: String, sessionStatus: String?, callerJid: String, isCarbon: Boolean, users: ArrayList<String>, inviteUsers: ArrayList<String>) {

        LogMessage.d(TAG, "onCallInviteMessageReceived called")

        // Invites are also ignored while the profile is blocked by the admin.
        if (FlyCore.getIsProfileBlockedByAdmin()) {
            return
        }

        if (!FlyDatabaseManager.ROSTER.isRosterAvailable(callerJid)) {
            LogMessage.d(TAG, "onCallInviteMessageReceived: roster not available" + callerJid)
            UserOperations.insertTempRoster(callerJid, "chat")
            if (FlyXMPP.isConnected()) {
                // If connected to the server, Call user profile api.
                FlyXMPP.getXMPPController().getProfile(callerJid, false, null)
            }
        }
        // Only the invited users get temporary rosters and profile fetches here; the users list is
        // not read.
        for (user in inviteUsers) {
            if (!FlyDatabaseManager.ROSTER.isRosterAvailable(user)) {
                LogMessage.d(TAG, "onCallInviteMessageReceived: roster not available" + user)
                UserOperations.insertTempRoster(user, "chat")
                if (FlyXMPP.isConnected()) {
                    // If connected to the server, Call user profile api.
                    FlyXMPP.getXMPPController().getProfile(user, false, null)
                }
            }
        }
        // The invite intent leaves out the call time, status and session status extras. It always
        // is started the same way as in onCallMessageReceived.
        val callServiceIntent = Intent(context,
                ChatManager.callService)
        callServiceIntent.putExtra(EXTRA_ACTION, ACTION_INVITE_CALL_MESSAGE_RECEIVED)
        callServiceIntent.putExtra(EXTRA_ROOM_ID, roomId)
        callServiceIntent.putExtra(EXTRA_GROUP_ID, groupId)
        callServiceIntent.putExtra(EXTRA_CALL_MODE, callMode)
        callServiceIntent.putExtra(EXTRA_CALL_TYPE, callType)
        callServiceIntent.putExtra(EXTRA_USER_JID, callerJid)
        callServiceIntent.putExtra(EXTRA_IS_CARBON, isCarbon)
        callServiceIntent.putExtra(EXTRA_INVITE_USERS, inviteUsers)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(callServiceIntent)
        } else {
            context.startService(callServiceIntent)
        }
    }


}
