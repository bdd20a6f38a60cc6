// Stand-in for the maker's XMPP client library: the client of the chat server. Instead of a socket it talks to the
// in-process stand-in server standin.ChatServer; Smack's own types (Message, ConnectionListener, ...) are real.
package com.contus.xmpp

import com.contus.flycommons.Constants
import com.contus.flycommons.SharedPreferenceManager
import com.contus.xmpp.chat.ChatContentExtension
import com.contus.xmpp.chat.iqresponse.ResponseTimeStamp
import com.contus.xmpp.chat.listener.BroadcastListener
import com.contus.xmpp.chat.listener.ChatConnectionListener
import com.contus.xmpp.chat.listener.GroupCallListener
import com.contus.xmpp.chat.listener.GroupListener
import com.contus.xmpp.chat.listener.LoginListener
import com.contus.xmpp.chat.listener.MessageListener
import com.contus.xmpp.chat.listener.RosterCallbackListener
import com.contus.xmpp.chat.listener.TimeOffsetListener
import com.contus.xmpp.chat.listener.TypingStatusListener
import com.contus.xmpp.chat.models.ConnectionSettings
import com.contus.xmpp.chat.models.CreateGroupModel
import com.contus.xmpp.chat.models.Profile
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import standin.ChatServer
import java.util.concurrent.CopyOnWriteArrayList

object FlyXMPP {
    private var settings: ConnectionSettings? = null
    @Volatile private var connected = false
    @Volatile private var userJid: String? = null
    private val connectionListeners = CopyOnWriteArrayList<ConnectionListener>()
    private val controller = XMPPController()

    var rosterEvents: RosterCallbackListener? = null
        private set
    var messageEvents: MessageListener? = null
        private set
    var groupEvents: GroupListener? = null
        private set
    var broadcastEvents: BroadcastListener? = null
        private set
    var loginEvents: LoginListener? = null
        private set
    var timeOffsetEvents: TimeOffsetListener? = null
        private set
    var groupCallEvents: GroupCallListener? = null
        private set
    var typingEvents: TypingStatusListener? = null
        private set

    /** The signed-in user's bare jid, or null. */
    val currentJid: String? get() = userJid

    /** Starts a new connection with [connectionSettings]; the old one, if any, is dropped. */
    @JvmStatic
    fun initialize(connectionSettings: ConnectionSettings) {
        dropSession()
        connectionListeners.clear()
        settings = connectionSettings
        ProviderManager.addExtensionProvider(ChatContentExtension.ELEMENT, ChatContentExtension.NAMESPACE, ChatContentExtension.Provider())
        ProviderManager.addExtensionProvider(ResponseTimeStamp.ELEMENT, ResponseTimeStamp.NAMESPACE, ResponseTimeStamp.Provider())
    }

    /** The in-process server answers at once, so there is no reply to wait for. */
    @JvmStatic
    fun setReplyTimeOut(timeout: Long) {}

    @JvmStatic
    fun addConnectionListener(listener: ConnectionListener) { connectionListeners.add(listener) }

    /** The server sends the roster only when asked (getRoster). */
    @JvmStatic
    fun setIsRosterLoadedAtLogin() {}

    /** The in-process connection never drops, so there is nothing to reconnect. */
    @JvmStatic
    fun enableAutomaticReconnection() {}

    @JvmStatic
    fun disableAutomaticReconnection() {}

    @JvmStatic
    fun connect(listener: ChatConnectionListener) {
        if (settings == null) return listener.onDisconnected()
        connected = true
        // Smack hands each ConnectionListener the live XMPPConnection; here every listener gets
        // null, so one that reads the connection argument gets null.
        connectionListeners.forEach { it.connected(null) }
        listener.onConnected()
    }

    /** Signs in with the settings' user name and password: onConnected, or onNotAuthorized when refused. */
    @JvmStatic
    fun login(listener: ChatConnectionListener) {
        val s = settings
        if (s == null || !connected) return listener.onDisconnected()
        val jid = ChatServer.signIn(s.userName, s.password, s.xmppDomain) ?: return listener.onNotAuthorized()
        userJid = jid
        ChatServer.startSession(jid, s.xmppResource)
        SharedPreferenceManager.instance.storeString("resource_old", s.xmppResource)
        // As with connected above, the connection is passed as null, and resumed is always false
        // because this stub never resumes a session.
        connectionListeners.forEach { it.authenticated(null, false) }
        listener.onConnected()
    }

    @JvmStatic
    fun disconnect(listener: ChatConnectionListener) {
        val wasConnected = connected
        dropSession()
        if (wasConnected) connectionListeners.forEach { it.connectionClosed() }
        listener.onDisconnected()
    }

    /** Drops the connection and its settings without telling anyone. */
    @JvmStatic
    fun clearConnection() {
        dropSession()
        connectionListeners.clear()
        settings = null
    }

    private fun dropSession() {
        userJid?.let { ChatServer.signOut(it) }
        userJid = null
        connected = false
    }

    @JvmStatic
    fun isConnected(): Boolean = connected

    @JvmStatic
    fun isAuthenticated(): Boolean = userJid != null

    @JvmStatic
    fun isConnectedAndAuthenticated(): Boolean = connected && userJid != null

    @JvmStatic
    fun isInitialised(): Boolean = settings != null

    @JvmStatic
    fun sendMessage(message: Message) {
        ChatServer.receive(userJid ?: throw SmackException.NotConnectedException(), message)
    }

    /** Seconds since [jid] was last signed in (0 while signed in), or null for an unknown user. */
    @JvmStatic
    fun getLastActivity(jid: String): LastActivity? = ChatServer.lastActivity(jid)

    @JvmStatic
    fun getXMPPController(): XMPPController = controller

    @JvmStatic
    fun setRosterListener(listener: RosterCallbackListener) { rosterEvents = listener }

    @JvmStatic
    fun setMessageListener(listener: MessageListener) { messageEvents = listener }

    @JvmStatic
    fun setGroupListener(listener: GroupListener) { groupEvents = listener }

    @JvmStatic
    fun setBroadcastListener(listener: BroadcastListener) { broadcastEvents = listener }

    @JvmStatic
    fun setLoginListener(listener: LoginListener) { loginEvents = listener }

    @JvmStatic
    fun setTimeOffsetListener(listener: TimeOffsetListener) { timeOffsetEvents = listener }

    @JvmStatic
    fun setGroupCallListener(listener: GroupCallListener) { groupCallEvents = listener }

    @JvmStatic
    fun setTypingStatusListener(listener: TypingStatusListener) { typingEvents = listener }
}

/** The requests to the chat server; answers come through the listener passed or the listeners set on FlyXMPP. */
class XMPPController internal constructor() {

    /** Runs [request] as the signed-in user, or fails [listener] when nobody is signed in. */
    private inline fun asMe(listener: StanzaResponseListener?, request: (String) -> Unit) {
        val me = FlyXMPP.currentJid
        if (me == null) listener?.onFailure("Not connected to the chat server") else request(me)
    }

    fun getProfile(jid: String, saveAsLiveUser: Boolean, listener: StanzaResponseListener?) =
        asMe(listener) { ChatServer.getProfile(jid, saveAsLiveUser, listener) }

    fun getRoster(listener: StanzaResponseListener?) = asMe(listener) { ChatServer.getRoster(it, listener) }

    @JvmOverloads
    fun getParticipants(groupJid: String, listener: StanzaResponseListener? = null) =
        asMe(listener) { ChatServer.getParticipants(groupJid, listener) }

    fun getGroups(query: String, listener: StanzaResponseListener) = asMe(listener) { ChatServer.getGroups(it, listener) }

    fun getGroupProfile(groupJid: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.getGroupProfile(it, groupJid, listener) }

    /** While the server creates the group its jid is kept under "group_creating" (read by the SDK's group handlers). */
    fun createGroup(model: CreateGroupModel, listener: StanzaResponseListener) = asMe(listener) { me ->
        val groupJid = if ('@' in model.groupId) model.groupId else Constants.getGroupJid(model.groupId)
        SharedPreferenceManager.instance.storeString("group_creating", groupJid)
        ChatServer.createGroup(me, groupJid, model, object : StanzaResponseListener {
            override fun onSuccess(resultData: Any?) {
                SharedPreferenceManager.instance.storeString("group_creating", "")
                listener.onSuccess(resultData)
            }

            override fun onFailure(message: String) {
                SharedPreferenceManager.instance.storeString("group_creating", "")
                listener.onFailure(message)
            }
        })
    }

    fun addParticipants(groupJid: String, groupName: String, memberJids: List<String>, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.addParticipants(it, groupJid, memberJids, listener) }

    fun removeParticipant(groupJid: String, memberJid: String, status: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.removeParticipant(it, groupJid, memberJid, listener) }

    fun exitParticipantFromGroup(groupJid: String, status: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.exitGroup(it, groupJid, listener) }

    fun makeAdmin(groupJid: String, userJid: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.makeAdmin(it, groupJid, userJid, listener) }

    fun sendDeleteGroup(groupJid: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.deleteGroup(it, groupJid, listener) }

    fun setGroupInfo(profile: Profile, listener: StanzaResponseListener) = asMe(listener) { ChatServer.setGroupInfo(it, profile, listener) }

    fun updateProfile(profile: Profile, listener: StanzaResponseListener) = asMe(listener) { ChatServer.updateProfile(it, profile, listener) }

    fun blockedList(listener: StanzaResponseListener?) = asMe(listener) { ChatServer.blockedList(it, listener) }

    /** The answer comes through RosterCallbackListener.onBlockContact / onUnBlockContact. */
    fun blockUser(jid: String) = asMe(null) { ChatServer.setBlocked(it, jid, true) }

    fun unblockUser(jid: String) = asMe(null) { ChatServer.setBlocked(it, jid, false) }

    fun sendMessageReadReceipt(messageId: String, toJid: String, groupId: String, listener: StanzaResponseListener?) =
        asMe(listener) { ChatServer.receipt(it, messageId, toJid, groupId, true, listener) }

    fun sendMessageDeliveredReceipt(messageId: String, toJid: String, groupId: String, listener: StanzaResponseListener?) =
        asMe(listener) { ChatServer.receipt(it, messageId, toJid, groupId, false, listener) }

    /** Confirms a receipt the server pushed. */
    fun sendAckForMessageReceipt(stanzaId: String, toUserId: String, type: String, timestamp: String, jid: String) =
        asMe(null) { ChatServer.unconfirmedReceipts.remove(stanzaId) }

    fun sendAddParticipantSeenMessage(groupJid: String, listener: StanzaResponseListener?) = asMe(listener) { ChatServer.accept(listener) }

    fun sendChatTypingStatus(jid: String, state: ChatState) = asMe(null) { ChatServer.typing(it, jid, state) }

    fun sendGroupTypingStatus(groupJid: String, state: ChatState) = asMe(null) { ChatServer.typing(it, groupJid, state) }

    fun setFavouriteMessage(messageId: String, chatJid: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.setFavourite(it, messageId, true, listener) }

    fun updateUnFavouriteMessage(messageId: String, chatJid: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.setFavourite(it, messageId, false, listener) }

    /** [messageIds] comma-separated. */
    fun sendDeleteMessage(chatJid: String, messageIds: String, deleteType: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.deleteForMe(it, chatJid, messageIds.split(","), listener) }

    fun sendGroupRecallStatus(groupJid: String, status: String, messageId: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.recall(it, groupJid, messageId, listener) }

    fun sendRecallStatusForSingleChat(messageId: String, toJid: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.recall(it, toJid, messageId, listener) }

    /** [userId] the id part of the chat's jid; [deleteType] "1" clears the chat, "0" deletes it from the recent chats. */
    fun sendClearMessage(userId: String, chatType: String, skipFavourite: String, deleteType: String, listener: StanzaResponseListener) =
        asMe(listener) { ChatServer.clear(it, userId, deleteType, listener) }

    fun sendClearAllMessages(chatType: String, listener: StanzaResponseListener) = asMe(listener) { ChatServer.clearAll(it, listener) }

    /** Registration is complete once the user signed in; nothing more to tell the server. */
    fun sendRegisterSuccess(username: String) {}

    fun sendNotifyAllRosters(currentUserJid: String) = asMe(null) { ChatServer.notifyRegistered(it) }

    /** Asks the server time and saves the offset the SDK applies to received times (time_offset sign, time_offset_value ms). */
    fun getServerTime() {
        val deviceTime = System.currentTimeMillis()
        ChatServer.serverTime { serverTime ->
            val prefs = SharedPreferenceManager.instance
            prefs.storeString("time_offset", if (serverTime >= deviceTime) "+" else "-")
            prefs.storeInt("time_offset_value", Math.abs(serverTime - deviceTime).toInt())
            prefs.storeBoolean("time_offset_set", true)
            FlyXMPP.timeOffsetEvents?.onTimeOffsetCallback(serverTime.toString(), deviceTime.toString())
        }
    }

    fun logoutWebUser(token: String) = asMe(null) { ChatServer.logoutWebUser(it, token) }

    fun changeWebPassword(password: String) = asMe(null) { ChatServer.changeWebPassword(it, password) }

    fun sendGroupCallMessage(
        roomId: String, groupId: String, callType: String, callMode: String, callTime: String, startTime: String,
        endTime: String, callStatus: String, callFrom: String, callLink: String, users: List<String>, invitedUsers: List<String>
    ) = asMe(null) { ChatServer.groupCall(it, roomId, groupId, callType, callMode, callTime, callStatus, callFrom, users, invitedUsers) }

    fun sendMeetingStatusMessage(
        roomId: String, callType: String, callMode: String, callTime: String, startTime: String, endTime: String,
        callStatus: String, sessionStatus: String?, callFrom: String
    ) = asMe(null) { ChatServer.meetingStatus(it, roomId, callType, callMode, callTime, callStatus, sessionStatus, callFrom) }

    fun createBroadcast(broadcastId: String, name: String, users: List<String>) =
        asMe(null) { ChatServer.createBroadcast(it, broadcastId, name, users) }

    fun updateBroadcastName(broadcastId: String, name: String) = asMe(null) { ChatServer.updateBroadcastName(it, broadcastId, name) }

    fun deleteBroadcast(broadcastId: String) = asMe(null) { ChatServer.deleteBroadcast(it, broadcastId) }

    fun getBroadcasts() = asMe(null) { ChatServer.getBroadcasts(it) }
}
