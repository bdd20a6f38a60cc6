/*
 * Checks the recent-chat list. It covers ordering by newest message, paging through
 * RecentChatListBuilder, and archived and muted chats leaving the unread counts. It also checks
 * that an archived chat comes back on a new message unless the archive setting is on. The page
 * helper turns the callback-style loaders into a returned list.
 */
package com.talvotra.history

import com.contus.flycommons.FlyCallback
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.RecentChatListBuilder
import com.talvotra.api.models.RecentChat
import com.talvotra.models.RecentChatListParams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer

class RecentChatTest : HistoryBase() {

    /**
     * runBlocking waits for the suspend loader, and the callback stores the list found under the
     * "data" key; if the loader returns without calling back, got stays null and got!! throws.
     */
    private fun page(load: suspend (FlyCallback) -> Unit): List<RecentChat> {
        var got: List<RecentChat>? = null
        runBlocking { load(FlyCallback { _, _, data -> got = (data["data"] as List<*>).map { it as RecentChat } }) }
        return got!!
    }

    @Test
    fun recentChatsFollowTheNewestMessageAndArePaged() {
        signIn("alice")
        sendText("bob", "b1")
        sendText("carol", "c1")
        sendText("dave", "d1")
        val newest = sendText("bob", "b2")
        // Bob leads because "b2" is the newest message, then dave and carol follow by their latest
        // message.
        assertEquals(listOf("bob", "dave", "carol").map(::jid), ChatManager.getRecentChats().map { it.jid })
        assertEquals(newest, ChatManager.getRecentChats().first().mid)
        // With limit 2, the first page holds bob and dave and nextSetOfData returns the remaining
        // carol, so the same builder carries the position between the two calls.
        val builder = RecentChatListBuilder(RecentChatListParams().apply { limit = 2 })
        val first = page(builder::loadRecentChatList)
        assertEquals(listOf("bob", "dave").map(::jid), first.map { it.jid })
        assertEquals("b2", first[0].lastMessageContent)
        assertEquals(listOf(jid("carol")), page(builder::nextSetOfData).map { it.jid })
        signIn("carol")
        sendText("alice", "reply")
        signIn("alice")
        // A message received from carol moves her chat to the top.
        assertEquals(jid("carol"), ChatManager.getRecentChats().first().jid)
    }

    @Test
    fun archivedChatsLeaveTheUnreadCountsAndComeBackOnANewMessageUnlessArchiveSettingIsOn() {
        signIn("alice")
        sendText("bob", "a1")
        signIn("carol")
        sendText("bob", "c1")
        signIn("bob")
        var answered = false
        // answered is read straight after the call, so the callback must have run by the time
        // updateArchiveUnArchiveChat returns.
        FlyCore.updateArchiveUnArchiveChat(jid("alice"), true, FlyCallback { ok, _, _ -> answered = ok })
        assertTrue(answered && FlyCore.isUserArchived(jid("alice")))
        // The archived chat with alice leaves both the recent list and the unread counts, so only
        // carol's remains.
        assertEquals(listOf(jid("carol")), ChatManager.getRecentChats().map { it.jid })
        assertEquals(1, FlyMessenger.getUnreadMessagesCount())
        assertEquals(setOf(jid("carol")), FlyMessenger.getNUnreadMessagesOfEachUsers().keys)
        signIn("alice")
        sendText("bob", "a2")
        signIn("bob")
        // A new message from alice unarchives the chat because the archive setting is still off.
        assertFalse(FlyCore.isUserArchived(jid("alice")))
        assertEquals(2, FlyMessenger.getUnreadMessagesCount())
        // With the archive setting turned on, the server archives carol's chat, and pump applies
        // both changes here.
        ChatServer.archiveSetting(jid("bob"), true)
        ChatServer.archive(jid("bob"), jid("carol"), true)
        pump()
        assertTrue(FlyCore.isArchivedSettingsEnabled() && FlyCore.isUserArchived(jid("carol")))
        signIn("carol")
        sendText("bob", "c2")
        signIn("bob")
        // Now a new message from carol leaves her chat archived and out of the count.
        assertTrue(FlyCore.isUserArchived(jid("carol")))
        assertEquals(1, FlyMessenger.getUnreadMessagesCount())
    }

    @Test
    fun mutedChatsLeaveTheUnreadMessageCount() {
        signIn("alice")
        sendText("bob", "a1")
        sendText("bob", "a2")
        signIn("carol")
        sendText("bob", "c1")
        signIn("bob")
        FlyCore.updateChatMuteStatus(jid("alice"), true)
        assertTrue(ChatManager.isMuted(jid("alice")))
        assertFalse(ChatManager.isMuted(jid("carol")))
        // Alice's two unread messages sit in a muted chat, so only carol's one is counted.
        assertEquals(1, FlyMessenger.getUnreadMessageCountExceptMutedChat())
        assertTrue(FlyCore.getRecentChatOf(jid("alice"))!!.isMuted)
    }
}
