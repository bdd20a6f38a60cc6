/*
 * Handles push payloads and the push token for the messaging SDK. It keeps the device token
 * registered on the server, tracking a stored sync flag so a failed upload can be retried later.
 * It also routes incoming push data by its "type" field to one of four paths: call setup,
 * admin-block handling, group-creation bookkeeping, or a delivery acknowledgement. For the
 * delivery path, the server's reply carries the full message, which is parsed and written to the
 * local database before a NotificationEventListener is told what to show or cancel. All network
 * work runs in GlobalScope coroutines, so callbacks arrive off the caller's thread.
 */
package com.talvotra.api.notification

import android.content.Context
import android.text.TextUtils

import com.contus.flycommons.Constants
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.TAG
import com.contus.flycommons.emptyStringFE
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.getString
import com.contus.flycommons.models.ApiMessageData
import com.contus.flycommons.models.Contact
import com.contus.flycommons.returnEmptyIfNull
import com.contus.webrtc.api.FcmCallNotificationHandler
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.chat.models.Participant
import com.contus.xmpp.chat.utils.XmppUtils
import com.talvotra.AppUtils
import com.talvotra.DatabaseUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.ChatActionListener
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.UserBusyStatusHandler
import com.talvotra.api.senderJid
import com.talvotra.api.isGroupMessage
import com.talvotra.model.ContactMessage
import com.talvotra.model.LocationMessage
import com.talvotra.model.MediaDetail
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail
import com.talvotra.model.OfflineReceipt
import com.talvotra.model.Roster
import com.talvotra.service.GroupOperations
import com.talvotra.service.UserOperations
import com.talvotra.utils.ChatUserUtils
import com.talvotra.utils.MediaChecker
import com.talvotra.utils.Utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException

/**
 * Stateless singleton: every method reads and writes shared stores (SharedPreferenceManager,
 * Prefs, FlyDatabaseManager tables), so concurrent pushes touch the same rows; only
 * sendingDeliveryStatus is synchronized.
 */
object PushNotificationManager {

    /**
     * Attached to every GlobalScope launch here, so an exception thrown inside postToken or
     * callDeliveryStatusAPI (for example from await on a failed request) is logged rather than
     * reaching the default uncaught handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception -> LogMessage.e(exception) }

    /**
     * Update the FCM token to the server.
     *
     * @param fcmToken firebase token
     * @param chatActionListener callback
     * @throws FlyException -  If an empty value is passed as the FCM token
     */
    @JvmStatic
    fun updateFcmToken(fcmToken: String, chatActionListener: ChatActionListener){

        // Saves the token and raises the sync flag before any network check, so a token received
        // offline or before login is kept and can be sent later by checkAndUpdateFcmToken.
        LogMessage.d(TAG, "#fcm updateFcmToken()")
        // An empty token throws synchronously, before anything is stored, so the previous token
        // and flag stay untouched.
        if (fcmToken.isEmpty()) {
            throw FlyException(getString(R.string.fly_error_empty_fcm_token), 803)
        }
        // Stored first so checkAndUpdateFcmToken can re-read the same value if this attempt fails;
        // the flag on the next line stays true until postToken sees a "200" status.
        SharedPreferenceManager.instance.storeString("firebase_token", fcmToken)
        SharedPreferenceManager.instance.storeBoolean("is_fcm_token_sync_needed", true)

        // With no network the listener is answered at once with the no-internet message and no
        // request is made; the flag remains true for a later retry.
        if (AppUtils.isNetConnected(ChatManager.applicationContext)) {
            val username = SharedPreferenceManager.instance.getString("sender_user_jid")
            // A stored sender jid is used as a sign that a user is logged in; without one the
            // upload is skipped and the listener gets a failure.
            if (username.isNullOrEmpty().not()) {
                val requestHashMap = HashMap<String, String>()
                requestHashMap["deviceToken"] = fcmToken
                requestHashMap["deviceType"] = "android"
                // The request map carries only the token and the fixed device type; the listener
                // is invoked from inside the coroutine, not on the calling thread.
                GlobalScope.launch(exceptionHandler) { postToken(requestHashMap, chatActionListener) }
            } else
                chatActionListener.onResponse(false, getString(R.string.fly_error_user_name_not_found))
        } else {
            chatActionListener.onResponse(false, getString(com.contus.flycommons.R.string.fly_no_internet_toast_message))
        }

    }

    /**
     * Update the firebase token when firebase token reset occurred.
     *
     * @param params token request parameters
     */
    suspend fun postToken(params: HashMap<String, String>, chatActionListener: ChatActionListener) {
        // Awaits the deferred API call and reports one result to the listener: true with "success"
        // only for an HTTP-successful response whose body status is "200"; every other outcome
        // reports false.
        LogMessage.d(TAG, "#fcm postToken()")
        val deferred = ChatManager.sdkComponent.exposeApiCalls().updateFirebaseToken(params)
        val tokenResponse = deferred.await()
        if (tokenResponse.isSuccessful) {
            try {
                // The status is compared as a string, so a numeric status 200 becomes "200" via
                // toString and matches the check below.
                val status = tokenResponse.body()!!.status.toString()
                if ("200" == status) {
                    LogMessage.i(TAG, "Token updated successfully")
                    // Clearing the flag only here means any non-"200" status, HTTP failure or
                    // thrown exception leaves the token marked for another upload.
                    SharedPreferenceManager.instance.storeBoolean("is_fcm_token_sync_needed", false)
                    chatActionListener.onResponse(true, "success")
                } else if ("401" == status) {
                    chatActionListener.onResponse(false, "Server error, kindly try again later")
                    LogMessage.e(TAG, "Token refresh error")
                } else {
                    chatActionListener.onResponse(false, "Server error, kindly try again later")
                    LogMessage.d(TAG, "Server error, kindly try again later")
                }
            } catch (e: JSONException) {
                // A JSONException while reading the body is passed to the listener as its text, so
                // the caller sees the exception string instead of the generic message.
                chatActionListener.onResponse(false, e.toString())
                LogMessage.e(TAG, e.toString())
            }
        } else {
            // Reached when the HTTP response itself is unsuccessful; the body is never read on
            // this path.
            chatActionListener.onResponse(false, "Server error, kindly try again later")
            LogMessage.e(TAG, "Server error, kindly try again later")
        }
    }

    /**
     * Update the refreshed/new FCM token to the server, if not sent previously.
     *
     * @throws FlyException -  If the stored FCM token is empty
     */
    @JvmStatic
    fun checkAndUpdateFcmToken(){
        // Safe to call on every start or reconnect: it only uploads when the sync flag is still
        // true, and its listener merely logs the outcome.
        LogMessage.d(TAG, "#fcm checkAndUpdateFcmToken()")
        if (SharedPreferenceManager.instance.getBoolean("is_fcm_token_sync_needed")) {
            // The token saved by updateFcmToken is reused; if it is empty, updateFcmToken throws
            // the FlyException out of this method.
            val fcmToken = SharedPreferenceManager.instance.getString("firebase_token")
            // The anonymous listener has no side effects, so success is visible only through the
            // cleared sync flag.
            updateFcmToken(fcmToken, object : ChatActionListener {
                override fun onResponse(isSuccess: Boolean, message: String) {
                    LogMessage.d(TAG,"#fcm checkAndUpdateFcmToken: isSuccess :" + isSuccess)
                }
            })
        } else
            LogMessage.i(TAG, "#fcm checkAndUpdateFcmToken: token update not needed")
    }

    /**
     * Handles the message received from the FCM.
     *
     * @param notificationData received data of message
     * @param notificationEventListener
     * @throws FlyException -  If there is no 'type' value in the notificationData.
     */
    @JvmStatic
    fun handleReceivedMessage(notificationData: Map<String, String>, notificationEventListener: NotificationEventListener?) {
        // Dispatches by the payload's "type" field. A missing or empty type throws before any
        // work, and each type takes exactly one branch.
        LogMessage.d(TAG, "#fcm handleReceivedMessage: $notificationData")
        // Example: {"type":"mediacall", ...} goes to processCallNotification,
        // {"type":"adminblock", ...} to processAdminBlock, and any other type, such as "recall",
        // reaches sendDelivery.
        val messageType = notificationData["type"]
        if (messageType.isNullOrEmpty())
            throw FlyException(getString(R.string.fly_error_empty_type_value_in_notification_payload), 803)

        // Call pushes are handled regardless of app visibility; the call layer receives the raw
        // payload after rosters are prepared.
        if ("mediacall" == messageType)
            processCallNotification(notificationData)
        else if("adminblock" == messageType) {
                processAdminBlock(notificationData)
        } else if ("normal" == messageType && AppUtils.isApplicationVisible().not()) {
            // A "normal" push creates group records only while the app is in the background. When
            // the app is visible it falls through to sendDelivery, which then sends nothing,
            // because sendDelivery also requires the app to be invisible.
            createNewGroup(ChatManager.applicationContext, notificationData, notificationEventListener)
        } else {
            // The title is used only as a non-empty gate in sendDelivery, and a push without a
            // title sends no delivery receipt.
            val message: String = Utils.returnEmptyStringIfNull(notificationData["title"])
            val groupChatUser: String = Utils.returnEmptyStringIfNull(notificationData["sent_from"])
            // sent_from is passed as the group chat user; for recalls sendDelivery may replace it
            // with the stored message's sender.
            sendDelivery(message, groupChatUser, notificationData, notificationEventListener)
        }
    }

    /**
     * Admin block status
     *
     * @param notificationData Remote message data
     */
    private fun processAdminBlock(notificationData: Map<String, String>) {
        // Ignored while logged out, so a late push cannot change state that belongs to a
        // signed-out session.
        if (SharedPreferenceManager.instance.getBoolean("is_logged_in").not()) {
            LogMessage.e(TAG, "#fcm #processAdminBlock: SharedPreferenceManager.IS_LOGGED_IN is false")
            return
        }
        // Missing keys become empty strings; an empty user jid stops processing below, and a
        // missing block_status counts as unblocked.
        val userJid = Utils.returnEmptyStringIfNull(notificationData["user_jid"])
        val blockStatus = Utils.returnEmptyStringIfNull(notificationData["block_status"])
        LogMessage.v(TAG, "#fcm #processAdminBlock Jid => $userJid Status => $blockStatus")
        if (userJid.isNullOrEmpty()) {
            return
        }
        // Only the exact string "1" means blocked; "0", "" or any other value is treated as an
        // unblock.
        val adminBlockedStatus = blockStatus == "1"
        // Two cases follow: the block targets this device's own user, or it targets a contact
        // stored locally.
        if (Prefs.getUserJID() == userJid) {
            // An unblock of the own user only notifies the helper; no stored data is changed here.
            if (!adminBlockedStatus) {
                ChatManager.adminBlockHelper?.onAdminBlockedUser(userJid, adminBlockedStatus)
            } else if (Prefs.getString("profile_name").isNullOrBlank().not()) {
                // Order matters: the active call and chat connection are closed before preferences
                // are cleared and the user logged out, and the helper is called last, after local
                // state is already gone.
                FlyCore.disconnectFromCall()
                ChatManager.disconnect()
                FlyCore.clearAllPreferenceAndLogoutFromChatSDK()
                ChatManager.adminBlockHelper?.onAdminBlockedUser(userJid, adminBlockedStatus)
            }
        } else {
            // Both the recent-chat row and the roster row get the flag, and each is skipped
            // independently when absent.
            FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(userJid)?.let {
                it.isAdminBlocked = adminBlockedStatus
                it.update()
            }
            FlyDatabaseManager.ROSTER.getRoster(userJid)?.let {
                it.setIsAdminBlocked(adminBlockedStatus)
                it.update()
                // The other-user callback fires only when a roster entry exists, because it needs
                // that entry's rosterType.
                ChatManager.adminBlockHelper?.onAdminBlockedOtherUser(userJid, it.rosterType, adminBlockedStatus)
            }

        }
    }

    /**
     * For process the incoming call notification
     *
     * @param notificationData
     */
    private fun processCallNotification(notificationData: Map<String, String>) {
        // Skips all call handling, including roster inserts, while the own profile is
        // admin-blocked.
        if (FlyCore.getIsProfileBlockedByAdmin())
            return
        val users = notificationData["users"].returnEmptyIfNull()
        LogMessage.d(TAG, "#fcm RemoteMessage users:$users")
        // Comma-separated jids; for example "a@d,b@d" yields two entries, and the invite list is
        // appended after them, so a jid present in both lists is checked twice.
        val listOfUsers: MutableList<String> = users.split(",").toMutableList()
        val inviteUsers = notificationData["inviteusers"].returnEmptyIfNull()
        LogMessage.d(TAG, "#fcm RemoteMessage inviteUsers:$inviteUsers")
        val inviteListOfUsers = inviteUsers.split(",").toMutableList()
        // The merged list holds both current call members and invited users so that each gets a
        // roster row before the call layer looks them up.
        listOfUsers.addAll(inviteListOfUsers)

        // for insert caller user as temp user if not available in roster
        val tempUserName = notificationData["caller_id"].returnEmptyIfNull()
        // The caller is checked on its own because caller_id need not appear in the users list.
        if ((!FlyDatabaseManager.ROSTER.isRosterAvailable(tempUserName))) {
            LogMessage.d(TAG, "#fcm processCallNotification: roster not available $tempUserName")
            UserOperations.insertTempRoster(
                    tempUserName,
                    "chat"
            )
            // The profile is requested only while connected; offline, the temporary roster row
            // stays in place until some later profile fetch.
            if (FlyXMPP.isConnected())
                FlyXMPP.getXMPPController().getProfile(tempUserName, false, null)
        }

        // The loop variable shadows the outer users string; each entry is a single jid from the
        // merged list.
        for (users in listOfUsers) {
            if (!FlyDatabaseManager.ROSTER.isRosterAvailable(users)) {
                LogMessage.d(TAG, "#fcm processCallNotification: roster not available$users")
                UserOperations.insertTempRoster(users, "chat")
                if (FlyXMPP.isConnected())
                    FlyXMPP.getXMPPController().getProfile(users, false, null)
            }
        }

        // Called last, so the call handler sees roster rows for the caller and every listed user.
        FcmCallNotificationHandler.processCallNotification(ChatManager.applicationContext, notificationData)
    }

    /**
     * Prepares the ids for the delivery receipt. For a recall push it first marks the stored
     * message as recalled and takes chat type, peer and sender from that message instead of the
     * payload.
     */
    private fun sendDelivery(message: String, groupChatUser: String, notificationData: Map<String, String>, notificationEventListener: NotificationEventListener?) {
        //sent push notification delivery to server
        var type = notificationData["type"]!!
        val messageId: String? = notificationData["message_id"]
        var chatType = notificationData["chat_type"]
        var messageFrom = Utils.returnEmptyStringIfNull(notificationData["user_jid"])
        var messageTo = Utils.returnEmptyStringIfNull(notificationData["to_jid"])
        val sentFrom = SharedPreferenceManager.instance.getCurrentUserJid()
        var groupUser = groupChatUser
        // Recall handling runs even when the receipt is not sent below, so the local message is
        // flagged recalled whenever it exists.
        if (type == "recall") {
            val recalearMsg = FlyDatabaseManager.MESSAGE.getMessage(messageId)
            recalearMsg?.let {
              recalearMsg.isRecall = true
              recalearMsg.update()
                // Group messages are re-labelled "normal" so sendDeliveryStatusApiCall takes its
                // group branch; single-chat messages keep their stored chat type.
                chatType = if(recalearMsg.isGroupMessage)
                    "normal"
                else recalearMsg.chatType
                // An empty to_jid falls back to the current user's jid, which makes the carbon
                // check in sendDeliveryStatusApiCall compare against the stored chat user.
                messageTo = if(messageTo.isNullOrEmpty()) sentFrom else messageTo
                messageFrom = recalearMsg.chatUser
                groupUser = recalearMsg.senderJid
            }

        }
        // Both conditions must hold: a non-empty title and the app in the background. Otherwise
        // nothing is sent and nothing further happens for this push.
        if (message.isNotEmpty() && !AppUtils.isApplicationVisible()) {
            sendDeliveryStatusApiCall(groupUser, sentFrom, notificationData, chatType, messageFrom, messageTo, notificationEventListener)
        }

    }

    /**
     * Decides whether this push is a carbon, meaning a copy of the current user's own message, and
     * arranges the ids so that sendingDeliveryStatus builds the right request for each chat type.
     */
    private fun sendDeliveryStatusApiCall(groupChatUser: String, sentFrom: String, notificationData: Map<String, String>, chatType: String?, messageFrom: String, messageTo: String, notificationEventListener: NotificationEventListener?) {
        val type = notificationData["type"]!!
        val messageId: String? = notificationData["message_id"]
        when {
            "normal" == chatType -> {
                // In a group push a carbon is detected when the group sender equals the current
                // user; the first two arguments are then swapped relative to the non-carbon call
                // below.
                if (groupChatUser == sentFrom) // carbon
                    sendingDeliveryStatus(type, messageId, messageFrom, sentFrom, groupChatUser, chatType, true, notificationEventListener)
                else
                    sendingDeliveryStatus(type, messageId, sentFrom, messageFrom, groupChatUser, chatType, false, notificationEventListener)
            }
            "seen" == chatType -> updateCarbonSeenStatus(messageId, notificationEventListener)
            else -> {
                // For single chats a carbon is a push whose user_jid is the current user; the
                // receipt then names the to_jid peer instead of the sender.
                if (messageFrom == sentFrom) // carbon
                    sendingDeliveryStatus(type, messageId, messageTo, sentFrom, groupChatUser, chatType, true, notificationEventListener)
                else
                    sendingDeliveryStatus(type, messageId, messageFrom, sentFrom, groupChatUser, chatType, false, notificationEventListener)
            }
        }
    }


    /**
     * Synchronized on the singleton, so concurrent pushes build their request maps one at a time;
     * the network call itself is launched outside the lock.
     */
    @Synchronized
    private fun sendingDeliveryStatus(type: String, messageId: String?, messageFrom: String, messageTo: String, groupChatUser: String, chatType: String?, isDeliveryStatus: Boolean, notificationEventListener: NotificationEventListener?) {
        LogMessage.d(TAG, "#fcm sendingDeliveryStatus: messageId" + messageId + "messageFrom" + messageFrom + "messageTo" + messageTo + "groupChatUser" + groupChatUser)
        // A null chat type sends nothing, since the server request needs it.
        chatType?.let {
            val requestHashMap = HashMap<String, String>()
            requestHashMap["messageId"] = messageId!!
            requestHashMap["chatType"] = chatType
            requestHashMap["offline"] = "false"
            // The carbon flag sent to the server is the isDeliveryStatus argument, which
            // sendDeliveryStatusApiCall sets true only for carbon pushes.
            requestHashMap["carbon"] = isDeliveryStatus.toString()
            val sentFrom: String
            // For "chat" the two jid parameters go into the map swapped, and sentFrom is left
            // empty so callDeliveryStatusAPI keeps the server's own sentFrom.
            if ("chat" == chatType) {
                requestHashMap["messageTo"] = messageFrom
                requestHashMap["messageFrom"] = messageTo
                sentFrom = ""
            } else {
                // For group types the group chat user goes to messageTo and the jid passed as
                // messageTo supplies both the groupId and the sentFrom override.
                requestHashMap["messageTo"] = groupChatUser
                requestHashMap["messageFrom"] = messageFrom
                // groupId is derived from the messageTo argument only in this branch, so
                // single-chat requests carry no groupId key.
                val groupId = Constants.getGroupId(messageTo)
                requestHashMap["groupId"] = groupId
                sentFrom = messageTo
            }
            // Runs the API call in a GlobalScope coroutine, so the database writes in
            // callDeliveryStatusAPI happen asynchronously after this method returns.
            GlobalScope.launch(exceptionHandler) { callDeliveryStatusAPI(type, sentFrom, requestHashMap, notificationEventListener) }
        }

    }
    /**
     * Update the message status and unseen chat list based on the carbon seen message.
     *
     * @param messageId  Message id.
     */
    private fun updateCarbonSeenStatus(messageId: String?, notificationEventListener: NotificationEventListener?) {
        // A null id or an unknown message does nothing. Messages sent by this user are skipped
        // through the non-local return from the inline let.
        LogMessage.d(TAG, "#fcm updateCarbonSeenStatus messageId: $messageId")
        messageId?.let {
            val message = FlyDatabaseManager.MESSAGE.getMessage(it)
            message?.let {
                if (message.isSender) {
                    return
                }
                // Single-chat messages get status "S" directly; group messages update the
                // per-member status table instead.
                if ("chat" == message.chatType) {
                    FlyDatabaseManager.MESSAGE.updateMessageStatus(messageId, "S")
                } else {
                    FlyDatabaseManager.MESSAGE_STATUS.updateGroupMessage(message)
                }
                // Collects this chat's remaining unseen messages; in both branches below the
                // unseen count and the unread separator are cleared, and only a non-empty list
                // also gets its statuses updated.
                val messages = FlyDatabaseManager.MESSAGE.getUnSeenSentMessages(message.chatUser)

                if (messages.isEmpty()) {
                    FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(message.chatUser)
                    FlyDatabaseManager.MESSAGE.deleteUnreadMessageSeparator(message.chatUser)
                } else {
                    updateMessageSeenStatus(messages)
                    FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(message.chatUser)
                    FlyDatabaseManager.MESSAGE.deleteUnreadMessageSeparator(message.chatUser)
                }
                // Runs after the database writes so that the emptiness check in updateNotification
                // sees the cleared state.
                updateNotification(notificationEventListener)
            }
        }

    }

    /**
     * Builds the local group record from a background "normal" push: ensures the sender has a
     * roster row, normalises the group jid, extracts the image from the vcard and upserts the
     * group roster before syncing participants.
     */
    private fun createNewGroup(context: Context, notificationData: Map<String, String>, notificationEventListener: NotificationEventListener?) {
        val groupName: String = Utils.returnEmptyStringIfNull(notificationData["title"])
        var groupJid: String = Utils.returnEmptyStringIfNull(notificationData["group_id"])
        val groupVcardString: String = Utils.returnEmptyStringIfNull(notificationData["group_vcard"])
        val groupUserVcardString: String = Utils.returnEmptyStringIfNull(notificationData["publisher_profile"])
        val groupUserId: String = Utils.returnEmptyStringIfNull(notificationData["sent_from"])
        // The resource part is removed so roster lookups use the bare jid.
        val groupUserJid: String = XmppUtils.getJidWithoutResource(groupUserId)
        val isRosterAvailableForTheGroup: Boolean = FlyDatabaseManager.ROSTER.isRosterAvailable(groupUserJid)
        // The pre-insert availability result is kept and passed on, since
        // checkAndUpdateParticipants uses it to decide which timestamp to trust.
        if (isRosterAvailableForTheGroup.not()) {
            LogMessage.i(TAG, "#fcm#group Temp Roster inserted for unknown group user: $groupUserJid")
            UserOperations.insertGroupUserRoster(groupUserJid, groupUserVcardString, "chat")
        }
        if (groupJid.contains("@").not())
            groupJid += "@mix." + Constants.getDomain()
        var image = ""

        // The image is the text between the tags, and 7 is the length of "<image>". For
        // "<vCard><image>abc.jpg</image></vCard>" the start index is 7, so the substring is (14,
        // 21), giving "abc.jpg"; with no opening tag the image stays empty.
        val imageStartIndex = groupVcardString.indexOf("<image>")
        if (imageStartIndex != -1) {
            val imageEndIndex = groupVcardString.indexOf("</image>")
            image = groupVcardString.substring(imageStartIndex + 7, imageEndIndex)
        }

        // The group name fills both name and nickName; status uses a localized string from the app
        // resources.
        val groupDetails = Contact().apply {
            this.jid = groupJid
            this.name = groupName
            this.nickName = groupName
            this.image = image
            this.status = ChatManager.applicationContext.getString(R.string.fly_live)
        }

        // Upserted as "groupchat" so a repeated push updates the same row rather than adding a
        // duplicate.
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(groupDetails, "groupchat")
        // Marks the group for a later full participant sync; the local participant insert below
        // covers only what the push reveals.
        GroupOperations.enableParticipantsSyncedNeeded(groupJid)
        // Runs after the roster upsert, because the participant and message inserts that follow
        // refer to the group jid.
        checkAndUpdateParticipants(context, groupJid, notificationData, isRosterAvailableForTheGroup, notificationEventListener)
    }

    /**
     * Does nothing when the current user is already a stored member of the group. Otherwise it
     * adds the participants, settles the timestamp, inserts a group-created message and raises the
     * notification once per notify id.
     */
    private fun checkAndUpdateParticipants(context: Context, groupJid: String, notificationData: Map<String, String>, isRosterAvailableForTheGroup: Boolean, notificationEventListener: NotificationEventListener?) {
        val messageId: String = Utils.returnEmptyStringIfNull(notificationData["notify_id"])
        var messageTimeStamp: String = Utils.returnEmptyStringIfNull(notificationData["message_time"])
        val groupUserId: String = Utils.returnEmptyStringIfNull(notificationData["sent_from"])
        val groupUserJid: String = XmppUtils.getJidWithoutResource(groupUserId)
        var updatedTimeStamp: String? = emptyStringFE()
        val groupOperations = com.talvotra.utils.GroupOperations()
        val userJid = Prefs.getUserJID()
        // This check makes repeated pushes for the same group idempotent: once the user is a
        // member, later calls stop here.
        val isCurrentUserAlreadyParticipant = FlyDatabaseManager.GROUP_USER.isUserOfGroup(groupJid, userJid)

        // Participants are looked up by the group sender's jid and added to the group before any
        // message rows are written.
        if (isCurrentUserAlreadyParticipant.not()) {
            val participants = groupOperations.getParticipants(groupUserJid)
            groupOperations.addGroupParticipants(participants, groupJid)

            // If the group roster already existed, its recent-chat time wins over the push time;
            // for example a stored time of "100" overrides a message_time of "200".
            if (isRosterAvailableForTheGroup) {
                val recentChat = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(groupJid)
                recentChat?.let { messageTimeStamp = recentChat.msgTime ?: messageTimeStamp }
            }
            updatedTimeStamp = messageTimeStamp
            // Re-points the recent chat at the latest stored message with an unread count of 0.
            val lastMessage = FlyDatabaseManager.MESSAGE.getLastMessage(groupJid)
            lastMessage?.let { FlyDatabaseManager.RECENT_CHAT.updateRecentChat(lastMessage.mid, lastMessage.msgTime, groupJid, 0) }
            // The notify_id acts as the message id, so a push whose message is already stored
            // inserts nothing and raises no notification.
            if (FlyDatabaseManager.MESSAGE.isMessageExist(messageId).not()) {
                val participant = participants[0]
                val participantJid = participant.jid

                // When the first participant is someone other than the group sender, a created
                // message and a participant-added action are recorded; otherwise the sender is
                // stored as the group's owner ("o") directly.
                if (groupUserJid != participantJid) {
                    GroupOperations.insertGroupCreatedMessage(groupJid, updatedTimeStamp, false, groupUserJid)
                    groupOperations.processParticipantAddedAction(context, messageId, groupJid, participant, updatedTimeStamp, groupUserJid)
                } else {
                    GroupOperations.insertGroupCreatedMessage(groupJid, updatedTimeStamp, true, groupUserJid)
                    FlyDatabaseManager.GROUP_USER.insertOrUpdateGroupUsers(groupJid, participants[0].jid, "o", participant.id)
                }
                // Runs only on the first insert for this notify id, after the created message
                // exists, so updateGroupNotification can load it.
                updateGroupNotification(participants, groupUserJid, groupJid, notificationData, notificationEventListener)
            }
        }
    }

    /**
     * Raises a group notification only when someone else added the current user, loading the
     * stored message by notify_id; nothing is sent if the roster or message row is missing.
     */
    private fun updateGroupNotification(participants: List<Participant>, groupUserJid: String, groupJid: String, notificationData: Map<String, String>, notificationEventListener: NotificationEventListener?) {
        val userJid = Prefs.getUserJID()
        val groupName: String = Utils.returnEmptyStringIfNull(notificationData["title"])
        val messageId: String = Utils.returnEmptyStringIfNull(notificationData["notify_id"])

        for (participant in participants) {
            val newlyAddedParticipants = participant.jid
            // Requires both conditions: the sender is not the current user, and this participant
            // is. A group the user created themselves therefore gives no notification.
            if (groupUserJid != userJid && newlyAddedParticipants == userJid) {
                val roster: Roster? = FlyDatabaseManager.ROSTER.getRoster(groupUserJid)
                roster?.let {
                    val message = FlyDatabaseManager.MESSAGE.getMessage(messageId)
                    message?.let {
                        notificationEventListener?.onGroupNotification(groupJid, groupName, FlyMessenger.convertMessageToChatMessageModel(message))
                    }
                }
                // Stops at the first participant matching the current user, so at most one
                // notification is raised per call.
                break
            }
        }

    }

    /**
     * Posts the delivery receipt and, on an HTTP-successful response with body status "200", hands
     * the returned message data to updateMessageData; every other outcome is only logged.
     */
    suspend fun callDeliveryStatusAPI(type: String, sentFrom: String, params: HashMap<String, String>, notificationEventListener: NotificationEventListener?) {
        LogMessage.d(TAG, "#fcm callDeliveryStatusAPI")
        val deferred = ChatManager.sdkComponent.exposeApiCalls().messageDelivery(params)
        val deliveryResponse = deferred.await()
        if (deliveryResponse.isSuccessful) {
            val body = deliveryResponse.body()!!
            if ("200" == body.status) {
                LogMessage.d(TAG, "#fcm Deliver API Success")
                val apiMessageData = body.data
                // A blank sentFrom, as from single chats, keeps the server's value. A non-blank
                // one replaces it with the jid chosen in sendingDeliveryStatus, which
                // processDeliveryStatusResponse later treats as the chat user for group messages.
                if (sentFrom.isNotBlank())
                    apiMessageData.sentFrom = sentFrom
                updateMessageData(type, apiMessageData, notificationEventListener)
            } else if ("401" == body.status)
                LogMessage.e(TAG, "#fcm Token refresh error")
            else
                LogMessage.v(TAG, "#fcm Internal Server Error!")
        } else
            LogMessage.v(TAG, "#fcm Internal Server Error!")
    }

    /**
     * Parses the returned message content, then either stores a self-sent copy or processes it as
     * a carbon or received message. Separately, for recall pushes, it notifies the listener about
     * the recalled message.
     */
    private fun updateMessageData(type: String, apiMessageData: ApiMessageData, notificationEventListener: NotificationEventListener?) {
        // Empty content skips all parsing and storage, but the recall branch below still runs.
        if (!TextUtils.isEmpty(apiMessageData.messageContent)) {
            val messageId = apiMessageData.messageId
            val messageContent = apiMessageData.messageContent
            // The content is parsed here and again on the next line, and only a non-null result
            // leads to any storage.
            if (DatabaseUtils.getMessageDetail(messageId, messageContent) != null) {
                val messageDetail = DatabaseUtils.getMessageDetail(messageId, messageContent)
                LogMessage.d(TAG, "#fcm deliveryResponse status: " + apiMessageData.status)
                // messageFrom equal to messageTo marks a message the user sent to themselves from
                // another device; it is stored only if the bare id of that jid matches the stored
                // username.
                if (apiMessageData.messageFrom == apiMessageData.messageTo) { // self send message another device
                    // Example: messageTo "u1@domain/res" is reduced by getIdFromJid and compared
                    // with the stored username "u1"; any other value stores nothing.
                    if (Utils.getIdFromJid(Utils.returnEmptyStringIfNull(apiMessageData.messageTo)) == SharedPreferenceManager.instance.getString("username"))
                        insertCarbonMessage(apiMessageData)
                } else
                    processDeliveryStatusResponse(apiMessageData, messageDetail, notificationEventListener)
            }
        }
        // Recall notification is independent of the content branch and depends only on the push
        // type passed through from sendDelivery.
        if (type == "recall") {
            val chatMessage = FlyDatabaseManager.MESSAGE.getMessage(apiMessageData.messageId);
            // The unread separator row uses the id "M" plus the chat user; for example chat user
            // "u1@domain" gives "Mu1@domain". A null message gives "Mnull", which is then not
            // found.
            val separatorMessageId = "M" + chatMessage?.chatUser
            val unreadMessage = FlyDatabaseManager.MESSAGE.getMessage(separatorMessageId)
            // Notifies only while an unread separator exists for the chat, the sender is not
            // archived and the own profile is not admin-blocked; the listener gets the message
            // with isRecall set in memory only.
            if(unreadMessage != null && FlyCore.isUserUnArchived(apiMessageData.sentFrom) && FlyCore.getIsProfileBlockedByAdmin().not()){
              val message = FlyDatabaseManager.MESSAGE.getMessage(apiMessageData.messageId)
                message?.let {
                    message.isRecall = true
                    notificationEventListener?.onMessageReceived(FlyMessenger.convertMessageToChatMessageModel(message))
                }
            }
        }
    }


    /**
     * To check the availability of the unseen message if matches the unseen separator need to be changed immediately.
     *
     * @param from     Sender jid.
     * @param jid      Chat user Jid.
     */
    private fun checkAndUpdateNotification(jid: String, from: String, notificationEventListener: NotificationEventListener?) {
        // Acts only when the event comes from the current user on another device: it marks that
        // chat's unseen messages as seen, clears the unread state and lets the listener cancel the
        // notification when nothing is left unseen.
        val currentUserJid = SharedPreferenceManager.instance.getCurrentUserJid()
        if (from == currentUserJid) {
            val messages = FlyDatabaseManager.MESSAGE.getUnSeenSentMessages(jid)
            // With no unseen messages nothing changes and the listener is not called.
            if (messages.isNotEmpty()) {
                FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(jid)
                FlyDatabaseManager.MESSAGE.deleteUnreadMessageSeparator(jid)
                updateMessageSeenStatus(messages)
                updateNotification(notificationEventListener)
            }
        }

    }

    /**
     * Cancels the notification only when no unseen messages remain for any chat; otherwise the
     * current notification is left as it is.
     */
    private fun updateNotification(notificationEventListener: NotificationEventListener?) {
        val unseenMessages = FlyDatabaseManager.MESSAGE.getAllUnseenMessagesOfUser()
        if(unseenMessages.isEmpty())
            notificationEventListener?.onCancelNotification()
    }

    /**
     * Each message gets an offline receipt first, and then its status is updated in the table that
     * fits the message.
     */
    private fun updateMessageSeenStatus(messages: List<Message>) {
        for (msg in messages) {
            FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipt(msg)
            // Only group messages sent by this user use the per-member status table; every other
            // message gets status "S" on the message row.
            if (msg.isSender && msg.chatType != "chat") {
                FlyDatabaseManager.MESSAGE_STATUS.updateGroupMessage(msg)
            } else {
                FlyDatabaseManager.MESSAGE.updateMessageStatus(msg.mid, "S")
            }
        }
    }

    /**
     * Splits on the server's carbon flag. A carbon is the user's own message echoed from another
     * device and clears unread state before being stored. Anything else is a message from someone
     * else, stored once as offline-received.
     */
    private fun processDeliveryStatusResponse(apiMessageData: ApiMessageData, messageDetail: MessageDetail?, notificationEventListener: NotificationEventListener?) {
        LogMessage.d(TAG, "#fcm processDeliveryStatusResponse")
        if (apiMessageData.carbon) {
            // For groups the chat is messageFrom and the sender is sentFrom; for single chats the
            // chat is messageTo and the sender is messageFrom, because a carbon's sender is the
            // current user.
            if (apiMessageData.chatType != "chat") {
                val chatUser = apiMessageData.messageFrom
                val groupChatSender = apiMessageData.sentFrom
                checkAndUpdateNotification(chatUser, groupChatSender, notificationEventListener)
            } else {
                val chatUser = apiMessageData.messageTo
                val sender = apiMessageData.messageFrom
                checkAndUpdateNotification(chatUser, sender, notificationEventListener)
            }
            // Runs after unread state is cleared, so the newly inserted carbon is not counted as
            // unseen.
            insertCarbonMessage(apiMessageData)
        } else {
            //Message received by other user
            // contact not available in ROSTER table then insert user contact to DB
            val userJid = FlyDatabaseManager.ROSTER.getRoster(apiMessageData.messageFrom)
            // A missing roster row, or one marked "unknown_contact", is replaced by the server's
            // vcard, but only when that vcard has a nickname.
            if (userJid == null || userJid.isActiveType == "unknown_contact") {
                val vcardDetails = apiMessageData.vcardDetails
                val nickName = vcardDetails.nickName
                if (nickName.isNullOrEmpty().not()) {
                    FlyDatabaseManager.ROSTER.insertOrUpdateRoster(vcardDetails)
                }
            }
            // if message not already exist in message DB
            if (FlyDatabaseManager.MESSAGE.getMessageIncludingDeleted(apiMessageData.messageId) == null) {
                // The existence check includes deleted messages, so a message the user deleted
                // locally is not revived by a late push; messageDetail is required to be non-null
                // here, which updateMessageData's check ensures.
                if (apiMessageData.chatType != "chat") {
                    updateOfflineMessage(apiMessageData.messageId, apiMessageData.messageTime, apiMessageData.sentFrom, apiMessageData.messageFrom, apiMessageData.status, messageDetail!!, notificationEventListener)
                } else {
                    updateOfflineMessage(apiMessageData.messageId, apiMessageData.messageTime, apiMessageData.messageFrom, null, apiMessageData.status, messageDetail!!, notificationEventListener)
                }
                // Runs only when a new message was inserted, so a duplicate push sends no busy
                // status.
                checkUserStatus(apiMessageData.messageFrom, apiMessageData.chatType)
            }
        }
    }
    /**
     * Check user status
     *
     * @param msgSenderId Message sender id
     * @param chatType  Chat type
     */
    private fun checkUserStatus(msgSenderId: String, chatType: String?) {
        // Replies with the busy status only when the busy-status preference is on and the message
        // is a single chat; group messages never trigger it.
        if (SharedPreferenceManager.instance.getBoolean("com.contus.flycommons.is_busy_status_enabled") && "chat" == chatType) {
            val handler = UserBusyStatusHandler()
            val currentTime = Utils.getCurrentTime()
            handler.sendUserBusyStatus(msgSenderId, currentTime)
        }
    }

    /**
     * Update offline message in Database
     *
     * @param messageId        Message Id
     * @param msgTime          Message Time
     * @param msgSenderId      Sender jid
     * @param groupChatUser    Group chat sender jid, empty for single chat
     * @param status           Message status
     * @param messageDetailObj Message detail
     */
    private fun updateOfflineMessage(messageId: String, msgTime: String, msgSenderId: String, groupChatUser: String?, status: String, messageDetailObj: MessageDetail, notificationEventListener: NotificationEventListener?) {
        // Builds an incoming (not sender) message from server data, attaches typed media, contact
        // or location details, stores it, ensures a roster row for the chat user and then updates
        // receipts and the recent chat.
        val message = Message()
        message.isSender = false
        message.mid = messageId

        val messageDetail = messageDetailObj
        messageDetail.mid = messageId

        var chatType = ""
        var receiver: String? = null

        // A null or empty groupChatUser means a single chat, with the sender as both chat user and
        // receipt target; otherwise the message is groupchat and receipts go to groupChatUser.
        if (Utils.returnEmptyStringIfNull(groupChatUser).isEmpty()) {
            chatType = "chat"
            message.chatType = "chat"
            message.chatUser = msgSenderId
            receiver = msgSenderId
        } else {
            chatType = "groupchat"
            message.chatType = "groupchat"
            message.chatUser = msgSenderId
            message.groupChatSender = groupChatUser
            receiver = groupChatUser
        } // message time
        // The server's message time is stored unchanged and later used for the recent chat and the
        // unread separator.
        message.msgTime = msgTime

        //replyTo
        message.replyTo = Utils.returnEmptyStringIfNull(messageDetail.replyTo)

        // message type
        message.msgType = messageDetail.messageType

        // If message type is image, video, audio, document
        if (MediaChecker.isMediaType(messageDetail.messageType)) {
            // New media starts with fixed initial download and upload values and zero progress;
            // the metadata is copied from the parsed JSON with nullable strings turned into empty
            // strings.
            val mediaDetail = MediaDetail(messageId)
            mediaDetail.mediaDownloadStatus = 5
            mediaDetail.mediaUploadStatus = 0
            mediaDetail.dataTransferred = 0
            mediaDetail.progressStatus = 0
            val mediaFromJson = messageDetailObj.mediaFromJson
            mediaDetail.duration = mediaFromJson.duration
            mediaDetail.audioType = mediaFromJson.audioType
            mediaDetail.webWidth = mediaFromJson.webWidth
            mediaDetail.webHeight = mediaFromJson.webHeight
            mediaDetail.androidWidth = mediaFromJson.androidWidth
            mediaDetail.androidHeight = mediaFromJson.androidHeight
            mediaDetail.caption = Utils.returnEmptyStringIfNull(mediaFromJson.caption)
            mediaDetail.fileName = Utils.returnEmptyStringIfNull(mediaFromJson.fileName)
            mediaDetail.fileSize = mediaFromJson.fileSize
            mediaDetail.fileType = Utils.returnEmptyStringIfNull(mediaFromJson.fileType)
            mediaDetail.fileKey = Utils.returnEmptyStringIfNull(mediaFromJson.fileKey)
            mediaDetail.fileUrl = Utils.returnEmptyStringIfNull(mediaFromJson.fileUrl)
            mediaDetail.thumbImage = Utils.returnEmptyStringIfNull(mediaFromJson.thumbImage)
            messageDetail.media = mediaDetail
        } else if ("contact" == messageDetail.messageType) {
            val contactMessage = ContactMessage(messageId)
            val contactFromJson = messageDetailObj.contactFromJson
            contactMessage.name = contactFromJson.name
            contactMessage.phoneNumber = contactFromJson.phoneNumber
            contactMessage.activeStatus = contactFromJson.activeStatus
            messageDetail.contact = contactMessage
        } else if ("location" == messageDetail.messageType) {
            val locationMessage = LocationMessage(messageId)
            val locationFromJson = messageDetailObj.locationFromJson
            locationMessage.latitude = locationFromJson.latitude
            locationMessage.longitude = locationFromJson.longitude
            messageDetail.location = locationMessage
        }

        message.msgBody = messageDetail
        // Only the server status "2" stores "S"; any other status string stores "D". That stored
        // value decides the unread path in updateMessageDetailsInDB.
        message.status = if ("2" == status) "S" else "D"
        message.isDeleted = false
        message.isTranslated = false
        // Inserted before the roster check and the receipts, so the later steps can find the
        // message by mid.
        FlyDatabaseManager.MESSAGE.insertMessage(message)

        if (FlyDatabaseManager.ROSTER.isRosterAvailable(message.chatUser).not()) {
            LogMessage.i(TAG, "#fcm Temp Roster inserted for unknown user: " + message.chatUser)
            // Nicknames are decrypted only for single chats; group nicknames are used as
            // delivered.
            val nickName = if (chatType == "chat") FlyUtils.decryptProfileString(messageDetail.nickName, message.chatUser) else messageDetail.nickName
            var userName = nickName
            val vcard = FlyDatabaseManager.VCARD.getVcard(message.chatUser)
            vcard?.let {
                val userMobile = it.serverUserName
                // A non-empty serverUserName from a stored vcard overrides the nickname as the
                // temporary roster name.
                if (userMobile.isNullOrEmpty().not()) userName = vcard.serverUserName
            }

            UserOperations.insertTempRoster(message.chatUser, userName, chatType)
        }
        // The receiver chosen above, the peer for single chats or groupChatUser for groups,
        // becomes the sender of the offline receipt.
        updateMessageDetailsInDB(message, receiver, notificationEventListener)
    }

    /**
     * To update offline message details in DB
     *
     * @param message Message
     * @param sender  Sender
     */
    private fun updateMessageDetailsInDB(message: Message, sender: String?, notificationEventListener: NotificationEventListener?) {
        // Records a received offline receipt, then updates the recent chat and unread marker
        // depending on whether this chat is open and whether the message is already seen.
        val receivedReceipts: OfflineReceipt = ChatUserUtils.getOfflineReceipt(message.mid, true, false, sender)
        FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipts(receivedReceipts)

        // Read before the recent-chat updates below, so the archive check at the end uses the
        // state that existed before this message.
        val recentChat = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(message.chatUser)
        val ongoingChatPerson = ChatManager.onGoingChatUser
        // The open-chat comparison ignores case, so jids that differ only in letter case count as
        // the same chat.
        if ((ongoingChatPerson.equals(message.chatUser, ignoreCase = true).not())) {
            // A message not stored as "S" adds 1 unread, inserts the separator, and notifies the
            // listener only if the profile is not admin-blocked and the chat is unarchived or the
            // message replies to the user's own message.
            if ((message.status == "S").not()) {
                FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, message.chatUser, 1)
                FlyDatabaseManager.MESSAGE.insertUnreadMessageSeparator(ChatManager.applicationContext, message.chatUser, message.msgTime, 1)
                if (!FlyCore.getIsProfileBlockedByAdmin() && (FlyCore.isUserUnArchived(message.chatUser) || FlyCore.isReplyMessageOfSender(message)))
                    notificationEventListener?.onMessageReceived(FlyMessenger.convertMessageToChatMessageModel(message))
            } else {
                // Already-"S" messages update the recent chat with 0 unread and remove the
                // separator, with no notification.
                FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, message.chatUser, 0)
                FlyDatabaseManager.MESSAGE.deleteUnreadMessageSeparator(message.chatUser)
            }
        } else {
            // For the open chat the unread count stays 0 and the separator is refreshed only if
            // one already exists.
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(message.mid, message.msgTime, message.chatUser, 0)
            processNewUnreadMessages(ChatManager.applicationContext, message)
            val offlineReceipt = FlyDatabaseManager.OFFLINE_RECEIPTS.getOfflineReceipt(message.mid)
            // The receipt inserted at the top is re-read and marked as not yet seen-acknowledged,
            // then saved again.
            offlineReceipt.setDoesSeenReceiptAcknowledged(false)
            FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipts(offlineReceipt)
        }
        // Checking the recent chat person is archived while receiving new message
        if (recentChat != null && recentChat.isArchive && !FlyCore.isArchivedSettingsEnabled()) {
            // An archived chat that gets a new message is queued for unarchiving when the
            // archived-settings option is off.
            FlyDatabaseManager.OFFLINE_ACTION.insertOfflineUnArchiveChats(recentChat.jid, "com.contus.unarchive.chats")
        }

        //Set Auto Download permission
        message.msgBody.let {
            // Runs last, after the message and receipts are stored.
            setMediaAutoDownload(it, message)
        }
    }

    /**
     * To set Media auto download feature
     *
     * @param messageDetail Message detail
     */
    private fun setMediaAutoDownload(messageDetail: MessageDetail, message: Message) {
        // Downloads start only when the auto-download preference is on and the type is one of
        // image, video, file or audio.
        val isAutoDownloadEnabled = SharedPreferenceManager.instance.getBoolean("com.contus.flycommons.media_auto_download")
        val type = messageDetail.messageType
        if (isAutoDownloadEnabled && ("image" == type || "video" == type ||
                        "file" == type || "audio" == type))
            ChatUserUtils.mediaAutoDownload(message)
    }

    /**
     * method to save carbon message in db
     *
     * @param apiMessageData
     */
    private fun insertCarbonMessage(apiMessageData: ApiMessageData) {
        // Stores a copy of a message the user sent from another device. If the id already exists,
        // including deleted rows, only the time is refreshed; otherwise a new outgoing message is
        // built and inserted, and its recent chat is updated.
        val messageDetailObj: MessageDetail? = DatabaseUtils.getMessageDetail(apiMessageData.messageId, apiMessageData.messageContent)
        if (messageDetailObj != null) {
            // The check includes deleted rows, so a carbon for a locally deleted message never
            // re-inserts it; getMessage may then return nothing and the update is skipped.
            if (FlyDatabaseManager.MESSAGE.isMessageExistWithDeleteIncluded(apiMessageData.messageId)) {
                val existMessage: Message? = FlyDatabaseManager.MESSAGE.getMessage(apiMessageData.messageId)
                existMessage?.let {
                    // The time is replaced only when the stored message already has one; an empty
                    // stored time is left alone.
                    if (existMessage.msgTime.isNullOrEmpty().not()) {
                        existMessage.msgTime = apiMessageData.messageTime
                        FlyDatabaseManager.MESSAGE.updateMessage(existMessage)
                    }
                }
            } else {
                val message = Message()
                // Any chat type other than "chat" is treated as a group: the chat user is
                // messageFrom and the sender is sentFrom. For single chats the chat user is the
                // recipient messageTo.
                if (apiMessageData.chatType != "chat") {
                    // for group chat
                    message.chatType = "groupchat"
                    message.chatUser = apiMessageData.messageFrom // GroupID
                    message.groupChatSender = apiMessageData.sentFrom
                } else {
                    // for chat
                    message.chatType = "chat"
                    message.chatUser = apiMessageData.messageTo
                }
                message.mid = apiMessageData.messageId

                // message detail
                val messageDetail = messageDetailObj
                messageDetail.mid = apiMessageData.messageId
                message.msgType = messageDetail.messageType
                message.msgTime = apiMessageData.messageTime
                message.isRecall = false
                message.isFavourite = false
                message.isTranslated = false
                // Carbons are stored as sent by this user with status "A" and isCarbon set, so
                // they are not counted as incoming unread messages.
                message.status = "A"
                message.isSender = true
                message.isCarbon = true
                message.isDeleted = false
                message.replyTo = Utils.returnEmptyStringIfNull(messageDetail.replyTo)
                // If message type is image, video, audio, document
                if (MediaChecker.isMediaType(messageDetail.messageType)) {
                    // The media fields use the same initial values and JSON copying as in
                    // updateOfflineMessage.
                    val mediaDetail = MediaDetail(apiMessageData.messageId)
                    mediaDetail.mediaDownloadStatus = 5
                    mediaDetail.mediaUploadStatus = 0
                    mediaDetail.dataTransferred = 0
                    mediaDetail.progressStatus = 0
                    val mediaFromJson = messageDetail.mediaFromJson
                    mediaDetail.duration = mediaFromJson.duration
                    mediaDetail.audioType = mediaFromJson.audioType
                    mediaDetail.webWidth = mediaFromJson.webWidth
                    mediaDetail.webHeight = mediaFromJson.webHeight
                    mediaDetail.androidWidth = mediaFromJson.androidWidth
                    mediaDetail.androidHeight = mediaFromJson.androidHeight
                    mediaDetail.caption = Utils.returnEmptyStringIfNull(mediaFromJson.caption)
                    mediaDetail.fileName = Utils.returnEmptyStringIfNull(mediaFromJson.fileName)
                    mediaDetail.fileSize = mediaFromJson.fileSize
                    mediaDetail.fileType = Utils.returnEmptyStringIfNull(mediaFromJson.fileType)
                    mediaDetail.fileKey = Utils.returnEmptyStringIfNull(mediaFromJson.fileKey)
                    mediaDetail.fileUrl = Utils.returnEmptyStringIfNull(mediaFromJson.fileUrl)
                    mediaDetail.thumbImage = Utils.returnEmptyStringIfNull(mediaFromJson.thumbImage)
                    messageDetail.media = mediaDetail
                } else if ("contact" == messageDetail.messageType) {
                    val contactMessage = ContactMessage(apiMessageData.messageId)
                    val contactFromJson = messageDetail.contactFromJson
                    contactMessage.name = contactFromJson.name
                    contactMessage.phoneNumber = contactFromJson.phoneNumber
                    contactMessage.activeStatus = contactFromJson.activeStatus
                    messageDetail.contact = contactMessage
                } else if ("location" == messageDetail.messageType) {
                    val locationMessage = LocationMessage(apiMessageData.messageId)
                    val locationFromJson = messageDetail.locationFromJson
                    locationMessage.latitude = locationFromJson.latitude
                    locationMessage.longitude = locationFromJson.longitude
                    messageDetail.location = locationMessage
                }

                message.msgBody = messageDetail
                // The message is written through the database manager and then through
                // FlyMessenger.insertMessage with its chat type.
                FlyDatabaseManager.MESSAGE.insertMessage(message)
                val chatType = message.chatType
                FlyMessenger.insertMessage(message, chatType)
                // The recent chat is keyed like the chat user above, messageFrom for groups and
                // messageTo for single chats, with 0 unread.
                if (apiMessageData.chatType != "chat") {
                    FlyDatabaseManager.RECENT_CHAT.updateRecentChat(apiMessageData.messageId, apiMessageData.messageTime, apiMessageData.messageFrom, 0)
                } else {
                    FlyDatabaseManager.RECENT_CHAT.updateRecentChat(apiMessageData.messageId, apiMessageData.messageTime, apiMessageData.messageTo, 0)
                }
                // Since isSender was set above, autoDownloadMedia downloads the four media types
                // without checking the preference.
                autoDownloadMedia(message, messageDetail)
            }
        }
    }

    /**
     * Outgoing messages download image, video, audio or file media unconditionally. Incoming
     * messages download any media type only when the auto-download preference is on.
     */
    private fun autoDownloadMedia(message: Message, messageDetail: MessageDetail) {
        if (message.isSender) {
            val msgType = message.msgBody.messageType
            if (msgType == "image" || msgType == "video"
                    || msgType == "audio" || msgType == "file") {
                ChatUserUtils.mediaAutoDownload(message)
            }
        } else if (SharedPreferenceManager.instance.getBoolean("com.contus.flycommons.media_auto_download")) { //receiver case
            if (MediaChecker.isMediaType(messageDetail.messageType))
                ChatUserUtils.mediaAutoDownload(message)
        }
    }

    /**
     * Method to check and
     * process new unread messages.
     *
     * @param context Application context.
     * @param message object.
     */
    private fun processNewUnreadMessages(context: Context, message: Message) {
        // Re-inserts the unread separator at this message's time only when one already exists for
        // the chat, using the same "M" plus chat user id as updateMessageData.
        val separatorMessageId = "M" + message.chatUser
        val unreadSeparator = FlyDatabaseManager.MESSAGE.getMessage(separatorMessageId)
        // When no separator row exists nothing is inserted, so an open chat with no earlier unread
        // messages gets no separator.
        unreadSeparator?.let {
            FlyDatabaseManager.MESSAGE.insertUnreadMessageSeparator(context, message.chatUser, message.msgTime, 1)
        }
    }

}
