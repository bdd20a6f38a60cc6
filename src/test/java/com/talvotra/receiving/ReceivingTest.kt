/*
 * Drives the SDK through receiving flows by signing users in one after another on the same device
 * and checking each user's local store after every switch. A listener registered before each test
 * records incoming messages, status-update ids and notified chat jids in lists that the tests read
 * while pumping. The send helper returns only once the stored message is ACKNOWLEDGED, so the next
 * user can count on it being on ChatServer. statusList and code turn callback and exception
 * results into plain values to compare. Statuses, unread counts and receipt lists are read back
 * through the SDK's own queries.
 */
package com.talvotra.receiving

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.getData
import com.contus.xmpp.FlyXMPP
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.GroupManager
import com.talvotra.api.MarkReadService
import com.talvotra.api.MessageStatus
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.models.MessageStatusDetail
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import java.util.concurrent.CopyOnWriteArrayList

/** D1–D4: receiving messages, receipts, marking read and message info, between users signed in in turn. */
class ReceivingTest : SdkTest() {
    /**
     * Copy-on-write lists let the listener add entries while pumpUntil conditions iterate them,
     * without a ConcurrentModificationException.
     */
    private val received = CopyOnWriteArrayList<ChatMessage>()
    private val statusUpdates = CopyOnWriteArrayList<String>()
    private val notified = CopyOnWriteArrayList<String>()

    /**
     * Registered before every test, so messages arriving during any signIn in the test are
     * captured; JUnit makes a new instance per test, so the lists start empty.
     */
    @Before
    fun listen() = ChatEventsManager.setupMessageEventListener(object : MessageEventsListener {
        override fun onMessageReceived(message: ChatMessage) { received.add(message) }
        override fun onMessageStatusUpdated(messageId: String) { statusUpdates.add(messageId) }
        // Only the jid is kept; an empty list later means this hook was never called.
        override fun showOrUpdateOrCancelNotification(jid: String, chatMessage: ChatMessage?) { notified.add(jid) }
    })

    /**
     * Waits for ACKNOWLEDGED on the stored copy, not just for the listener's answer, before the
     * test switches to another user.
     */
    private fun send(to: String, text: String): String {
        var sent: ChatMessage? = null
        FlyMessenger.sendTextMessage(to, text, listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = chatMessage }
        })
        // Both checks are needed: until the listener answers there is no id to look up.
        pumpUntil { sent != null && status(sent!!.messageId) == MessageStatus.ACKNOWLEDGED }
        return sent!!.messageId
    }

    /**
     * Null when the current user's store has no message with this id.
     */
    private fun status(id: String) = FlyMessenger.getMessageOfId(id)?.messageStatus

    /**
     * Null when no recent chat exists for the jid, so an assertion against 0 or 1 fails rather
     * than passes.
     */
    private fun unread(jid: String) = FlyCore.getRecentChatOf(jid)?.unreadMessageCount

    /**
     * Runs a callback-based group query, fails the test at once if the callback reports an error,
     * and sorts the member jids so the comparison ignores server order.
     */
    private fun statusList(request: (FlyCallback) -> Unit): List<String> {
        var list: List<String>? = null
        request(FlyCallback { ok, e, data ->
            assertTrue(e.toString(), ok)
            // The cast is unchecked; an element of another type fails only when userJid is read
            // inside the callback.
            @Suppress("UNCHECKED_CAST")
            list = (data.getData() as List<MessageStatusDetail>).map { it.userJid }.sorted()
        })
        pumpUntil { list != null }
        return list!!
    }

    @Test
    fun textMessageIsReceivedDeliveredAndSeen() {
        // alice signs in last, so she is the current user who sends.
        signIn("bob"); signIn("alice")
        val id = send(jid("bob"), "hi bob")
        // Waiting for the id among status updates shows alice's device learned of the
        // acknowledgement before switching away.
        pumpUntil { id in statusUpdates }
        // bob's sign-in brings the message; his copy is DELIVERED, and alice reads DELIVERED too
        // after signing in again.
        signIn("bob")
        pumpUntil { received.isNotEmpty() }
        assertEquals(listOf("hi bob"), received.map { it.messageTextContent })
        assertEquals(MessageStatus.DELIVERED, status(id))
        // 1 for the chat with alice and 1 in total, since this is bob's only unread message.
        assertEquals(1, unread(jid("alice")))
        assertEquals(1, FlyMessenger.getUnreadMessagesCount())
        assertEquals(listOf(jid("alice")), notified)
        signIn("alice")
        assertEquals(MessageStatus.DELIVERED, status(id))
        signIn("bob")
        // Marking read drops the chat's unread count to 0 at once and sets bob's copy to SEEN;
        // alice sees SEEN after her next sign-in.
        ChatManager.markAsRead(jid("alice"))
        assertEquals(0, unread(jid("alice")))
        assertEquals(MessageStatus.SEEN, status(id))
        signIn("alice")
        assertEquals(MessageStatus.SEEN, status(id))
        // After the full round trip the info must carry a sent, a delivered and a seen time, each
        // non-empty, and the short status for SEEN is "S".
        val info = FlyMessenger.getMessageStatusOfASingleChatMessage(id)
        assertTrue(info.toString(), listOf(info.sentTime, info.deliveredTime, info.seenTime).all { it.isNotEmpty() })
        assertEquals("S", FlyMessenger.getMessageStatusOfMid(id))
        ChatServer.receipt(jid("bob"), id, jid("alice"), "", false, null) // a late delivered receipt: no step back
        // pump lets the late receipt be processed before checking that the status stays SEEN.
        pump()
        assertEquals(MessageStatus.SEEN, status(id))
    }

    @Test
    fun groupMessageStatusIsKeptPerMember() {
        // alice signs in last and creates the group with bob and carol as members.
        signIn("bob"); signIn("carol"); signIn("alice")
        var ok = false
        GroupManager.createGroup("Team", listOf(jid("bob"), jid("carol")), "", FlyCallback { done, _, _ -> ok = done })
        pumpUntil { ok }
        // single() fails unless ChatServer holds exactly one group, tying the jid to the group
        // just created.
        val group = ChatServer.groups.values.single().jid
        // Waits until local membership includes carol before sending to the group.
        pumpUntil { GroupManager.isMemberOfGroup(group, jid("carol")) }
        val id = send(group, "hello team")
        signIn("alice", device = "alice-tablet") // the copy for alice's other device
        // The tablet's copy is filed under the group's chat jid, with alice as sender and marked
        // as sent by her.
        pumpUntil { FlyMessenger.getMessageOfId(id) != null }
        val copy = FlyMessenger.getMessageOfId(id)!!
        assertEquals(listOf(group, jid("alice"), true), listOf(copy.chatUserJid, copy.senderUserJid, copy.isMessageSentByMe))
        // Cleared so only what bob receives is checked next.
        received.clear()
        signIn("bob")
        pumpUntil { received.any { it.messageId == id } }
        assertEquals(jid("alice"), received.first { it.messageId == id }.senderUserJid)
        // bob reads; carol only receives, so when alice checks, both have received but only bob
        // has read.
        ChatManager.markAsRead(group)
        signIn("carol")
        signIn("alice")
        // The count is 2 here, with both members having received the message.
        assertEquals(2, FlyMessenger.getGroupMessageStatusCount(id))
        assertEquals(listOf(jid("bob"), jid("carol")), statusList { GroupManager.getGroupMessageDeliveredToList(id, it) })
        assertEquals(listOf(jid("bob")), statusList { GroupManager.getGroupMessageReadByList(id, it) })
        // Stays DELIVERED while carol has not read, and turns SEEN once she marks the group read.
        assertEquals(MessageStatus.DELIVERED, status(id))
        signIn("carol")
        ChatManager.markAsRead(group)
        signIn("alice")
        assertEquals(MessageStatus.SEEN, status(id))
    }

    @Test
    fun carbonCopyReachesTheSendersOtherDevice() {
        signIn("bob"); signIn("alice")
        val id = send(jid("bob"), "from my phone")
        // Signing in on alice's other device brings the carbon copy of her own message.
        signIn("alice", device = "alice-tablet")
        pumpUntil { received.isNotEmpty() }
        val copy = FlyMessenger.getMessageOfId(id)!!
        // Being sent by alice and flagged carbon, the copy adds no unread count and triggers no
        // notification.
        assertTrue(copy.isMessageSentByMe && copy.isItCarbonMessage)
        assertEquals(listOf("from my phone"), FlyMessenger.getMessagesOfJid(jid("bob")).map { it.messageTextContent })
        assertEquals(0, unread(jid("bob")))
        assertTrue(notified.isEmpty())
        received.clear()
        signIn("alice") // the sending device gets the copy too: kept once, not told again
        // Still one message in the chat with bob: the second copy is not stored twice.
        assertEquals(1, FlyMessenger.getMessagesOfJid(jid("bob")).size)
        assertTrue(received.isEmpty())
    }

    @Test
    fun readWhileOfflineIsToldOnReconnect() {
        signIn("bob"); signIn("carol"); signIn("alice")
        val toBob = send(jid("bob"), "one")
        val toCarol = send(jid("carol"), "two")
        signIn("bob")
        // bob goes offline before reading, so his read is applied locally while the test checks
        // that alice still sees DELIVERED.
        ChatManager.disconnect()
        pumpUntil { !FlyXMPP.isConnected() }
        ChatManager.markAsRead(jid("alice"))
        assertEquals(0, unread(jid("alice")))
        // carol reads through MarkReadService instead of calling markAsRead directly.
        signIn("carol")
        MarkReadService.start(jid("alice")) // Android starts the service the intent names
        // Robolectric does not run started services by itself, so the service is built from the
        // intent the shadow application recorded and given one start command.
        Robolectric.buildService(MarkReadService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            .create().startCommand(0, 1)
        pumpUntil { unread(jid("alice")) == 0 }
        signIn("alice")
        // carol's read went out through the service, while bob's has not yet reached alice.
        assertEquals(MessageStatus.DELIVERED, status(toBob))
        assertEquals(MessageStatus.SEEN, status(toCarol))
        // bob signs in again, online now, and the read he made offline reaches alice as SEEN.
        signIn("bob")
        signIn("alice")
        assertEquals(MessageStatus.SEEN, status(toBob))
    }

    @Test
    fun unreadCountsPerChatLeaveOutArchivedChats() {
        // bob sends two messages and carol one, all to alice, who signs in last to receive them.
        signIn("alice"); signIn("carol"); signIn("bob")
        send(jid("alice"), "b1"); send(jid("alice"), "b2")
        signIn("carol")
        send(jid("alice"), "c1")
        signIn("alice")
        pumpUntil { received.size == 3 }
        // Per-chat counts are 2 and 1, yet the total is 2 with three unread messages, and 1 once
        // carol's chat is archived: it counts unarchived chats with unread messages.
        assertEquals(listOf(2, 1), listOf(unread(jid("bob")), unread(jid("carol"))))
        assertEquals(2, FlyMessenger.getUnreadMessagesCount())
        // The callback is ignored and the next assertion runs without pumping, so it relies on the
        // archive flag being applied before the call returns.
        FlyCore.updateArchiveUnArchiveChat(jid("carol"), true) { _, _, _ -> }
        assertEquals(1, FlyMessenger.getUnreadMessagesCount())
        // Cleared so only the handling of carol's next message is checked.
        notified.clear()
        signIn("carol")
        send(jid("alice"), "c2")
        signIn("alice")
        pumpUntil { received.size == 4 }
        assertTrue(notified.isEmpty()) // archived: not notified, but unarchived (archive settings are off)
        // carol's chat now has 2 unread: c1 and c2.
        assertEquals(2, unread(jid("carol")))
        assertFalse(FlyCore.getRecentChatOf(jid("carol"))!!.isChatArchived)
    }

    @Test
    fun messageInTheOpenChatIsSeenAtOnce() {
        signIn("bob"); signIn("alice")
        val id = send(jid("bob"), "look")
        // The test relies on this value surviving bob's sign-in, so his device treats the chat
        // with alice as open.
        ChatManager.onGoingChatUser = jid("alice")
        signIn("bob")
        pumpUntil { received.isNotEmpty() }
        // A message arriving in the open chat goes straight to SEEN, with no unread count and no
        // notification.
        assertEquals(MessageStatus.SEEN, status(id))
        assertEquals(0, unread(jid("alice")))
        assertTrue(notified.isEmpty())
        // Reset so the open-chat setting does not carry over into alice's sign-in.
        ChatManager.onGoingChatUser = ""
        signIn("alice")
        assertEquals(MessageStatus.SEEN, status(id))
    }

    /**
     * Returns 0 when the call does not throw, else the FlyException's code; any other exception
     * fails the test.
     */
    private fun code(call: () -> Unit) = try { call(); 0 } catch (e: FlyException) { e.errorCode }

    @Test
    fun messageInfoIsOnlyForOwnSentMessages() {
        signIn("bob"); signIn("alice")
        val id = send(jid("bob"), "x")
        signIn("bob")
        pumpUntil { received.isNotEmpty() }
        // Expected codes in order: 808 for a message bob received rather than sent, 799 for an
        // unknown id, 803 for an empty id.
        assertEquals(listOf(808, 799, 803), listOf(id, "unknown", "").map { code { FlyMessenger.getMessageStatusOfASingleChatMessage(it) } })
        var error = 0
        // The group query reports 799, the same code as for an unknown id, through the callback
        // rather than by throwing.
        GroupManager.getGroupMessageDeliveredToList(id, FlyCallback { _, e, _ -> error = (e as FlyException).errorCode })
        pumpUntil { error != 0 }
        assertEquals(799, error)
        // A malformed jid gives 803, the code also given for an empty id.
        assertEquals(803, code { ChatManager.markAsRead("not a jid") })
    }
}
