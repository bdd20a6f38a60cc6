/*
 * Exercises chat management against the test ChatServer and the RestState request log: starring,
 * delete-for-me, recall, forwarding, clearing one or all chats, and deleting recent chats. Each
 * test acts as a user through the inherited helpers. It then checks local state through
 * FlyMessenger and ChatManager, and server state through the ChatServer maps and
 * RestState.records. Several tests disconnect, act offline, then sign in again and pump until the
 * queued actions show on the server, so the order disconnect, act, reconnect matters. The last
 * test drives the server with otherDevice = true to check that changes from elsewhere are applied
 * here.
 */
package com.talvotra.history

import com.contus.flycommons.ChatTypeEnum
import com.contus.flycommons.models.MessageType
import com.contus.flynetwork.model.DeleteRequest
import com.contus.xmpp.FlyXMPP
import com.talvotra.api.ChatManager
import com.talvotra.api.DeleteChatType
import com.talvotra.api.FlyMessenger
import com.talvotra.api.MessageStatus
import com.talvotra.api.broadcast.BroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer
import standin.RestState

class ManageTest : HistoryBase() {
    /**
     * A getter, so the full jid is rebuilt through jid on each use rather than fixed at
     * construction.
     */
    private val alice get() = jid("alice")

    /**
     * Message ids of one chat, in the order getMessagesOfJid returns them; an empty list when the
     * chat has none.
     */
    private fun ids(chat: String) = FlyMessenger.getMessagesOfJid(jid(chat)).map { it.messageId }

    /**
     * The recent-chat entry for that user, or null once the chat has left the recent list.
     */
    private fun recent(chat: String) = ChatManager.getRecentChats().firstOrNull { it.jid == jid(chat) }

    /**
     * The cast assumes every record of that kind carries a DeleteRequest; a record of the kind
     * with another payload throws ClassCastException.
     */
    private fun requests(kind: String) = RestState.records.filter { it.kind == kind }.map { it.payload as DeleteRequest }

    private fun goOffline() {
        ChatManager.disconnect()
        // Waiting until the connection is really down makes the actions that follow happen offline
        // instead of racing the disconnect.
        pumpUntil { !FlyXMPP.isConnected() }
    }

    @Test
    fun starIsKeptByTheServerOnlineAndReplayedOnConnectWhenMadeOffline() {
        signIn("alice")
        val a = sendText("bob", "one")
        val b = sendText("bob", "two")
        assertTrue(star(a, "bob"))
        // While online, the star reaches the server at once.
        assertEquals(setOf(a), ChatServer.favourites[alice])
        goOffline()
        assertTrue(star(b, "bob"))
        assertTrue(star(a, "bob", false))
        // While offline, neither the new star nor the unstar has reached the server yet.
        assertEquals(setOf(a), ChatServer.favourites[alice])
        signIn("alice")
        // After reconnecting, the queued star of b and unstar of a are replayed, turning {a} into
        // {b}.
        pumpUntil { ChatServer.favourites[alice] == setOf(b) }
        assertEquals(listOf(b), FlyMessenger.getFavouriteMessages().map { it.messageId })
    }

    @Test
    fun deleteForMeReachesTheServerAndTheRecentChatFollowsTheNewestLeft() {
        signIn("alice")
        val a = sendText("bob", "one")
        val b = sendText("bob", "two")
        assertTrue(answer { ChatManager.deleteMessagesForMe(jid("bob"), listOf(b), DeleteChatType.chat, false, it) })
        // The server records deleted ids per user, so only alice's copy is removed.
        assertEquals(setOf(b), ChatServer.deletedFor[alice])
        assertEquals(listOf(a), ids("bob"))
        // With b gone, the recent chat's last message falls back to a.
        assertEquals(a, recent("bob")?.mid)
    }

    @Test
    fun recallReachesTheOtherUserAndRevokesMediaAccess() {
        signIn("alice")
        val image = sendImage("bob")
        val text = sendText("bob", "oops")
        star(text, "bob")
        // single() also asserts that the image produced exactly one stored media entry.
        val token = ChatServer.media.keys.single()
        assertTrue(recall("bob", image, text))
        assertTrue(FlyMessenger.getMessageOfId(text)!!.isMessageRecalled)
        // Recalling clears the star set just before.
        assertFalse(FlyMessenger.getMessageOfId(text)!!.isMessageStarred)
        pumpUntil { RestState.revoked[alice]?.contains(token) == true }
        // Only the last path segment is compared, e.g. a file token "x/y/tok" becomes "tok",
        // matching the key in ChatServer.media.
        assertEquals(listOf(token), requests("deleteForMe").single().fileTokens.map { it.substringAfterLast('/') })
        signIn("bob")
        pumpUntil { FlyMessenger.getMessageOfId(image)?.isMessageRecalled == true }
        assertTrue(FlyMessenger.getMessageOfId(text)!!.isMessageRecalled)
        // On bob's side, the recalled text message keeps no content.
        assertEquals("", FlyMessenger.getMessageOfId(text)!!.messageTextContent)
    }

    @Test
    fun forwardingAMediaMessageGetsTheServersCopyAndReachesTheOtherUser() {
        signIn("alice")
        val image = sendImage("bob")
        assertTrue(answer { ChatManager.forwardMessages(listOf(image), jid("carol"), ChatTypeEnum.chat, it) })
        // A second media entry on the server shows the forward made its own copy instead of
        // reusing the original token.
        pumpUntil { ChatServer.media.size == 2 && ids("carol").size == 1 }
        val copy = ids("carol").single()
        // Waits for the forwarded copy to be acknowledged before switching to carol.
        pumpUntil { FlyMessenger.getMessageOfId(copy)?.messageStatus == MessageStatus.ACKNOWLEDGED }
        signIn("carol")
        assertEquals(MessageType.IMAGE, FlyMessenger.getMessageOfId(copy)?.messageType)
    }

    @Test
    fun clearChatKeepsStarredMessagesOnlyWhenAsked() {
        signIn("alice")
        val a = sendText("bob", "keep")
        sendText("bob", "drop")
        star(a, "bob")
        // The third argument true keeps starred messages, so the starred "keep" survives while
        // "drop" goes.
        assertTrue(answer { ChatManager.clearChat(jid("bob"), ChatTypeEnum.chat, true, it) })
        assertEquals(listOf(a), ids("bob"))
        assertTrue(ChatServer.clearedFor[alice]!!.containsKey(jid("bob")))
        // The REST request must mark starred messages as kept and name bob's chat by user name
        // together with its chat type.
        pumpUntil { requests("deleteMultipleConversation").any { it.starredMessage == true && it.toUsers == mapOf("bob" to "chat") } }
        // Clearing again with false removes the starred message too.
        assertTrue(answer { ChatManager.clearChat(jid("bob"), ChatTypeEnum.chat, false, it) })
        assertTrue(ids("bob").isEmpty())
        assertEquals(null, recent("bob")?.mid)
    }

    @Test
    fun clearAllConversationsGoesThroughTheServerFirst() {
        signIn("alice")
        sendText("bob", "x")
        sendText("carol", "y")
        assertTrue(answer { ChatManager.clearAllConversation(it) })
        // Exactly one REST call clears every chat.
        assertEquals(1, requests("deleteAllConversation").size)
        assertTrue(ChatServer.clearedFor[alice]!!.containsKey(jid("carol")))
        assertTrue(ids("bob").isEmpty() && ids("carol").isEmpty())
    }

    @Test
    fun deletingRecentChatsDropsThemAndDeletesABroadcastList() {
        signIn("alice")
        sendText("bob", "x")
        sendText("carol", "y")
        // The broadcast exists only on the server until getBroadcasts pulls it in; the pump waits
        // for it to appear as a recent chat.
        ChatServer.createBroadcast(alice, "b1", "Friends", listOf(jid("bob"), jid("carol")))
        BroadcastManager.getBroadcasts()
        pumpUntil { ChatManager.getRecentChats().any { it.jid == jid("b1") } }
        // Deletes one user chat and the broadcast list in a single call.
        assertTrue(answer { ChatManager.deleteRecentChats(listOf(jid("bob"), jid("b1")), it) })
        assertEquals(listOf(jid("carol")), ChatManager.getRecentChats().map { it.jid })
        assertTrue(ids("bob").isEmpty())
        // Deleting a broadcast's recent chat also empties alice's broadcast lists on the server.
        pumpUntil { ChatServer.broadcasts[alice]?.isEmpty() == true }
        assertTrue(ChatServer.clearedFor[alice]!!.keys.containsAll(listOf(jid("bob"), jid("b1"))))
    }

    @Test
    fun actionsMadeOfflineReachTheServerOnConnect() {
        signIn("alice")
        val a = sendText("bob", "one")
        val b = sendText("bob", "two")
        val c = sendText("carol", "three")
        goOffline()
        assertTrue(answer { ChatManager.deleteMessagesForMe(jid("bob"), listOf(a), DeleteChatType.chat, false, it) })
        recall("bob", b)
        ChatManager.clearChat(jid("carol"), ChatTypeEnum.chat, false, ignore)
        // While offline, none of the three actions has reached the server.
        assertTrue(ChatServer.deletedFor[alice] == null && ChatServer.clearedFor[alice] == null)
        signIn("alice")
        pumpUntil { ChatServer.deletedFor[alice] == setOf(a) && ChatServer.clearedFor[alice]?.containsKey(jid("carol")) == true }
        signIn("bob")
        pumpUntil { FlyMessenger.getMessageOfId(b)?.isMessageRecalled == true }
        // Delete-for-me only touches alice's copy, so bob still reads "one".
        assertEquals("one", FlyMessenger.getMessageOfId(a)?.messageTextContent)
        // c.isNotEmpty() only checks that carol's message got an id before the clear.
        assertTrue(ids("carol").isEmpty() && c.isNotEmpty())
    }

    @Test
    fun deletionsAndClearsMadeOnAnotherDeviceApplyHere() {
        signIn("alice")
        val a = sendText("bob", "one")
        val b = sendText("bob", "two")
        sendText("carol", "three")
        sendText("dave", "four")
        // Each of these calls models an action on another of alice's devices; the pump lets them
        // arrive here.
        ChatServer.deleteForMe(alice, jid("bob"), listOf(b), null, otherDevice = true)
        ChatServer.setFavourite(alice, a, true, null, otherDevice = true)
        // The two clears differ only in the third argument; afterwards carol's chat stays in
        // recent chats and dave's leaves it.
        ChatServer.clear(alice, "carol", "1", null, otherDevice = true)
        ChatServer.clear(alice, "dave", "0", null, otherDevice = true)
        pump()
        assertEquals(listOf(a), ids("bob"))
        assertEquals(a, recent("bob")?.mid)
        assertTrue(FlyMessenger.getMessageOfId(a)!!.isMessageStarred)
        assertTrue(ids("carol").isEmpty() && ids("dave").isEmpty())
        assertEquals(setOf(jid("carol"), jid("bob")), ChatManager.getRecentChats().map { it.jid }.toSet())
        signIn("bob")
        // The clear-all happens while bob is signed in, so alice picks it up when she signs in
        // again.
        ChatServer.clearAll(alice, null, otherDevice = true)
        signIn("alice")
        assertTrue(ids("bob").isEmpty())
    }
}
