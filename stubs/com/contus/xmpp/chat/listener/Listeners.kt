// Stand-in for the maker's XMPP client library: the listeners through which the chat server's answers and pushes reach the SDK.
package com.contus.xmpp.chat.listener

import com.contus.flycommons.TypingStatus
import com.contus.flycommons.models.Contact
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.ArchivedChatsListModel
import com.contus.xmpp.chat.models.Broadcast
import com.contus.xmpp.chat.models.GroupModel
import com.contus.xmpp.chat.models.Participant
import com.contus.xmpp.chat.models.Profile
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence

/** Result of FlyXMPP.connect / login / disconnect. */
interface ChatConnectionListener {
    fun onConnected()
    fun onDisconnected()
    fun onNotAuthorized()
}

interface RosterCallbackListener {
    fun onUserBlockedOrUnblocked(jid: String, type: String)
    fun onRosterCallback(contacts: List<Contact>, listener: StanzaResponseListener?)
    fun onProfileListener(status: Boolean)
    fun onProfileCallback(profile: Profile, isLiveUser: Boolean, listener: StanzaResponseListener?)
    fun onProfileUpdated(userName: String, contact: Contact)
    fun onProfileDeleted(jid: String)
    fun onRosterPresenceChanged(presence: Presence)
    fun onAdminBlockedStatus(status: String?, jid: String?, type: String?)
    fun onBlockContact(isError: Boolean, jid: String)
    fun onUnBlockContact(isError: Boolean, jid: String)
    fun onBlockedUsersListCallback(blockedUsersJid: List<String>)
    fun onBlockedContactListCallback(blockedContacts: List<String>)
    fun onNotifyUserRegister(fromUser: String)
}

interface MessageListener {
    fun onMessageReceived(chatMessage: Message)
    fun onGroupMessageReceived(messageId: String, sentFrom: String, chatMessage: Message)
    fun onCarbonMessageReceived(chatMessage: Message, isSender: Boolean, broadcastMessageId: String?, broadcastId: String?)
    fun onCarbonGroupMessageReceived(messageId: String, sentFrom: String, chatMessage: Message)
    fun onMsgAcknowledgementReceived(msgId: String, type: String, sendTo: String, receivedFrom: String?, chatType: String)
    fun onMsgDeliveryReceived(jId: String, msgId: String, timestamp: String, stanzaId: String)
    fun onMsgDeliveryOnWeb(jId: String, msgId: String, timestamp: String)
    fun onMsgSeenReceived(jId: String, msgId: String, timestamp: String, stanzaId: String)
    fun onMsgSeenOnWeb(jId: String, msgId: String, timestamp: String)
    fun onMessagesDeleted(messageIds: String, lastMessageId: String)
    fun onMessagesCleared(jid: String, timestamp: String)
    fun onRecentChatDeleted(jid: String)
    fun onAllMessagesCleared()
    fun onDeleteAllConversation()
    fun onSetOrUpdateFavouriteMessage(fromUser: String, msgId: String?, favouriteType: String)
    fun onFavouriteMessageListReceived(isError: Boolean, messageIds: String)
    fun onArchivedSettings(archivedSettingsStatus: String, type: String)
    fun onClearUnseenMessage(toUser: String?)
    fun onArchivedChatsListCallback(archivedChatsListModel: List<ArchivedChatsListModel>)
    fun onArchiveOrUnArchiveChat(toUser: String?, archiveStatus: String?, statusType: String?)
    fun onMsgRecall(fromUser: String, msgId: String)
}

interface GroupListener {
    fun onGroupGetGroupsCallback(stanzaId: String, groupModels: List<GroupModel>, stanzaResponseListener: StanzaResponseListener)
    fun onGroupProfileUpdated(stanzaId: String, groupId: String, updatedBy: String, timestamp: String, groupInfo: Contact)
    fun onGroupUpdated(isError: Boolean, jid: String, successMessage: String)
    fun onGroupNewUser(stanzaId: String, groupJid: String, participants: List<Participant>, timestamp: String, sentFrom: String, contact: Contact?)
    fun onGroupRemoveUser(stanzaId: String, groupId: String, participants: List<Participant>, timestamp: String, sentFrom: String, adminUser: String?)
    fun onUserDeleteGroup(stanzaId: String?, groupJid: String?)
    fun onGroupNewAdmin(stanzaId: String, groupJid: String, doneBy: String, newAdmin: Participant, timestamp: String)
    fun onGroupParticipantAdded(groupJid: String, successMessage: String)
    fun onGroupParticipantRemoved(groupJid: String, successMessage: String)
    fun onGroupUserExit(groupJid: String, successMessage: String)
    fun onGroupGetParticipants(groupJid: String, participants: List<Participant>, groupDetails: Contact?, stanzaResponseListener: StanzaResponseListener?)
}

interface BroadcastListener {
    fun onCreateBroadcastResponse(isError: Boolean, jid: String, successMessage: String)
    fun onGetBroadcastResponse(isError: Boolean, broadcasts: List<Broadcast>)
    fun onBroadcastUsersRemoveResponse(isError: Boolean, jid: String, successMessage: String)
    fun onBroadcastUsersAddResponse(isError: Boolean, jid: String, successMessage: String)
    fun onBroadcastUpdateResponse(isError: Boolean, jid: String, successMessage: String)
    fun onBroadcastDeleteResponse(isError: Boolean, jid: String, successMessage: String)
}

interface LoginListener {
    fun onLogOutCalled(socketId: String?, to: String?)
    fun onUserSessionExists()
    fun onWebPasswordChanged(isError: Boolean)
}

interface TimeOffsetListener {
    fun onTimeOffsetCallback(serverTime: String, deviceTime: String)
}

interface TypingStatusListener {
    fun onChatTypingStatus(fromUserJid: String, status: TypingStatus)
    fun onGroupTypingStatus(groupJid: String, groupUserJid: String, status: TypingStatus)
}

interface GroupCallListener {
    fun onCallMessageReceived(roomId: String, groupId: String, callMode: String, callTime: String, callType: String, callStatus: String,
                              sessionStatus: String?, callerJid: String, isCarbon: Boolean, users: ArrayList<String>, invitedUsers: ArrayList<String>)
    fun onCallInviteMessageReceived(roomId: String, groupId: String, callMode: String, callTime: String, callType: String, callStatus: String,
                                    sessionStatus: String?, callerJid: String, isCarbon: Boolean, users: ArrayList<String>, invitedUsers: ArrayList<String>)
}
