/*
 * Feeds push payloads to PushNotificationManager.handleReceivedMessage while the receiver is in
 * the background. It checks what is fetched, stored and notified for text, group, admin-block,
 * group-creation and call pushes. It also covers the FCM token update and its resend.
 * Notifications land in pushed through the listener handed to each push, while received collects
 * ids from the message event listener, so the two delivery paths can be told apart.
 */
package com.talvotra.receiving

import android.net.ConnectivityManager
import com.contus.flycommons.FlyCallback
import com.talvotra.SdkLifecycleListener
import com.talvotra.api.AdminBlockHelper
import com.talvotra.api.ChatActionListener
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.GroupManager
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.notification.NotificationEventListener
import com.talvotra.api.notification.PushNotificationManager
import com.talvotra.test.SdkTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import standin.RestState
import java.util.concurrent.CopyOnWriteArrayList

/** D5 and D6: push payloads as the app's FCM service hands them over, and the FCM token. */
class PushTest : SdkTest() {
    /**
     * Concurrent lists, so callbacks can append from any thread while the test reads them.
     */
    private val received = CopyOnWriteArrayList<String>()
    private val pushed = CopyOnWriteArrayList<String>()

    /**
     * Records the message text for chat pushes, "group:" plus the title for group pushes, and
     * "cancel" for cancellations.
     */
    private val notifications = object : NotificationEventListener {
        override fun onMessageReceived(chatMessage: ChatMessage) { pushed.add(chatMessage.messageTextContent) }
        override fun onGroupNotification(groupJid: String, titleContent: String, chatMessage: ChatMessage) { pushed.add("group:$titleContent") }
        override fun onCancelNotification() { pushed.add("cancel") }
    }

    @Before
    fun listen() = ChatEventsManager.setupMessageEventListener(object : MessageEventsListener {
        override fun onMessageReceived(message: ChatMessage) { received.add(message.messageId) }
        override fun showOrUpdateOrCancelNotification(jid: String, chatMessage: ChatMessage?) {}
    })

    @After
    fun backToForeground() { if (!SdkLifecycleListener.isForeground()) toForeground() }

    private fun send(to: String, text: String): String {
        // Stays empty if the send listener has not answered by the end of pump.
        var id = ""
        FlyMessenger.sendTextMessage(to, text, listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { id = chatMessage!!.messageId }
        })
        pump()
        return id
    }

    /**
     * Spreads the pairs into the data map a push carries.
     */
    private fun push(vararg data: Pair<String, String>) = PushNotificationManager.handleReceivedMessage(mapOf(*data), notifications)

    @Test
    fun messagePushIsFetchedStoredAndNotifiedOnce() {
        signIn("bob"); signIn("alice")
        val id = send(jid("bob"), "are you there")
        // Bob goes to the background, so the message reaches him only through the push below.
        inBackground("bob")
        push("type" to "text", "title" to "alice", "message_id" to id, "chat_type" to "chat",
            "user_jid" to jid("alice"), "to_jid" to jid("bob"))
        pumpUntil { pushed.isNotEmpty() }
        // Exactly one notification, carrying the fetched text.
        assertEquals(listOf("are you there"), pushed)
        assertEquals("are you there", FlyMessenger.getMessageOfId(id)?.messageTextContent)
        assertEquals(1, FlyCore.getRecentChatOf(jid("alice"))?.unreadMessageCount)
        toForeground()
        // Returning to the foreground must not store the message a second time, and the message
        // event listener must have seen nothing.
        assertEquals(1, FlyMessenger.getMessagesOfJid(jid("alice")).count { it.messageId == id })
        assertTrue(received.isEmpty())
    }

    @Test
    fun messagePushesHandedOverTogetherAreAllCountedUnread() {
        signIn("bob"); signIn("alice")
        // All eight messages are sent first, then their pushes are handed over back to back.
        val ids = (1..8).map { send(jid("bob"), "m$it") }
        inBackground("bob")
        for (id in ids) push("type" to "text", "title" to "alice", "message_id" to id, "chat_type" to "chat",
            "user_jid" to jid("alice"), "to_jid" to jid("bob"))
        pumpUntil { pushed.size == 8 }
        // An extra pump lets the unread count settle after the eighth notification.
        pump()
        assertEquals(8, FlyCore.getRecentChatOf(jid("alice"))?.unreadMessageCount)
    }

    @Test
    fun groupMessagePushNamesTheGroupAndTheSender() {
        signIn("bob"); signIn("carol"); signIn("alice")
        var ok = false
        GroupManager.createGroup("Team", listOf(jid("bob"), jid("carol")), "", FlyCallback { done, _, _ -> ok = done })
        pumpUntil { ok }
        val group = ChatServer.groups.values.single().jid
        signIn("bob")
        signIn("alice")
        val id = send(group, "meeting at 5")
        inBackground("bob")
        // In a group push, user_jid carries the group and sent_from carries the sender; the stored
        // message must keep them as chat and sender.
        push("type" to "text", "title" to "Team", "message_id" to id, "chat_type" to "normal", "user_jid" to group, "sent_from" to jid("alice"))
        pumpUntil { pushed.isNotEmpty() }
        val message = FlyMessenger.getMessageOfId(id)!!
        assertEquals(listOf(group, jid("alice")), listOf(message.chatUserJid, message.senderUserJid))
    }

    @Test
    fun adminBlockPushMarksTheOtherUser() {
        signIn("alice"); signIn("bob")
        // Loads alice's profile so the block has a profile to mark; the pump below waits for it.
        ContactManager.getUserProfile(jid("alice"), true, false) { _, _, _ -> }
        var told = ""
        ChatManager.setAdminBlockHelper(object : AdminBlockHelper {
            override fun onAdminBlockedUser(jid: String, status: Boolean) {}
            override fun onAdminBlockedOtherUser(jid: String, type: String, status: Boolean) { told = "$jid:$status" }
        })
        pumpUntil { ContactManager.getProfileDetails(jid("alice")) != null }
        // A block_status of "1" must reach the helper as true and mark the stored profile
        // admin-blocked.
        push("type" to "adminblock", "user_jid" to jid("alice"), "block_status" to "1")
        // told is read with no pump, so the helper has to be called before handleReceivedMessage
        // returns.
        assertEquals("${jid("alice")}:true", told)
        assertTrue(ContactManager.getProfileDetails(jid("alice"))!!.isAdminBlocked)
    }

    @Test
    fun newGroupPushStoresTheGroup() {
        signIn("alice"); signIn("bob")
        // The group jid the push refers to; notify_id below joins "groupcreated" with this jid.
        val group = "team1@mix.$domain"
        push("type" to "normal", "title" to "Team", "group_id" to "team1", "group_vcard" to "<vCard><image>t.jpg</image></vCard>",
            "publisher_profile" to "<vCard><nickName></nickName></vCard>", "sent_from" to "${jid("alice")}/phone",
            "notify_id" to "groupcreated$group", "message_time" to "1700000000000000")
        // The push alone stores the group profile, bob's membership and alice as admin, with no
        // pump in between.
        assertTrue(ContactManager.getProfileDetails(group)!!.isGroupProfile)
        assertTrue(GroupManager.isMemberOfGroup(group, jid("bob")))
        assertTrue(GroupManager.isAdmin(group, jid("alice")))
        assertEquals(listOf("group:Team"), pushed)
    }

    @Test
    fun callPushKnowsTheCaller() {
        signIn("carol"); signIn("alice"); signIn("bob")
        // One boolean per user, true when that user's profile is stored.
        val known = { listOf("alice", "carol").map { ContactManager.getProfileDetails(jid(it)) != null } }
        assertEquals(listOf(false, false), known())
        // The caller and the invited user named in a call push get their profiles stored before
        // handleReceivedMessage returns.
        push("type" to "mediacall", "caller_id" to jid("alice"), "users" to jid("alice"), "inviteusers" to jid("carol"))
        assertEquals(listOf(true, true), known())
    }

    @Test
    fun fcmTokenIsSentAndResentWhenPending() {
        signIn("bob")
        var answer: String? = null
        val listener = object : ChatActionListener {
            override fun onResponse(isSuccess: Boolean, message: String) { answer = "$isSuccess:$message" }
        }
        PushNotificationManager.updateFcmToken("token-1", listener)
        pumpUntil { answer != null }
        assertEquals("true:success", answer)
        // The first update reaches the REST side under bob's jid.
        assertEquals("token-1", RestState.fcmTokens[jid("bob")])
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the second update fails straight away, with no pump before the
        // check.
        connectivity.setActiveNetworkInfo(null)
        PushNotificationManager.updateFcmToken("token-2", listener)
        assertTrue(answer!!.startsWith("false:"))
        connectivity.setActiveNetworkInfo(network)
        // Once the network is back, checkAndUpdateFcmToken resends the token that failed.
        PushNotificationManager.checkAndUpdateFcmToken()
        pumpUntil { RestState.fcmTokens[jid("bob")] == "token-2" }
    }
}
