/*
 * Tests reads over stored chat history. These cover paging in both directions and reading by id,
 * media, document, link, starred and recalled lists, and contact search. They also cover unread
 * counts, drafts and custom values, message actions, copying, sharing and deleting all messages.
 * Messages are sent through `HistoryBase`, switching the signed-in user to build two-sided chats.
 * `page` turns a query callback into the list of message texts it delivered.
 */
package com.talvotra.history

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.exception.FlyException
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.chat.FetchMessageListParams
import com.talvotra.api.chat.FetchMessageListQuery
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.models.ChatMessage
import com.talvotra.utils.ChatUtilsOperations
import com.talvotra.utils.MediaShareUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HistoryTest : HistoryBase() {

    private fun page(load: (FlyCallback) -> Unit): List<String> {
        var got: List<String>? = null
        // Reads the page from `data["data"]`; an element that is not a `ChatMessage` makes the
        // cast throw.
        load(FlyCallback { _, _, data -> got = (data["data"] as List<*>).map { (it as ChatMessage).messageTextContent } })
        pumpUntil { got != null }
        return got!!
    }

    @Test
    fun messagesOfAChatArePagedBothWaysAndReadById() {
        signIn("alice")
        // Alice's chat with bob ends up holding m1 to m5, where m3 was sent by bob.
        val ids = mutableListOf(sendText("bob", "m1"), sendText("bob", "m2"))
        signIn("bob")
        ids += sendText("alice", "m3")
        signIn("alice")
        ids += listOf(sendText("bob", "m4"), sendText("bob", "m5"))
        // The third entry has the text "1" rather than m3; the separator is then deleted before
        // paging.
        assertEquals("1", FlyMessenger.getMessagesOfJid(jid("bob"))[2].messageTextContent)
        FlyMessenger.deleteUnreadMessageSeparatorOfAConversation(jid("bob"))
        val query = FetchMessageListQuery(FetchMessageListParams().apply { chatJid = jid("bob"); limit = 2 })
        // With a limit of 2, the first page is the newest two, and each earlier page ends where
        // the previous one began.
        assertEquals(listOf("m4", "m5"), page(query::loadMessages))
        assertEquals(listOf("m2", "m3"), page(query::loadPreviousMessages))
        assertTrue(query.hasPreviousMessages())
        assertEquals(listOf("m1"), page(query::loadPreviousMessages))
        assertFalse(query.hasPreviousMessages())
        // A query that starts at the newest messages has nothing after it.
        assertFalse(query.hasNextMessages())
        val fromId = FetchMessageListQuery(FetchMessageListParams().apply { chatJid = jid("bob"); messageId = ids[1]; limit = 2 })
        // Starting from m2's id, the page begins after that message: m3 and m4, then m5.
        assertEquals(listOf("m3", "m4"), page(fromId::loadMessages))
        assertEquals(listOf("m5"), page(fromId::loadNextMessages))
        assertEquals("m3", FlyMessenger.getMessageOfId(ids[2])?.messageTextContent)
        // An unknown id is skipped, and the result holds only the found messages.
        assertEquals(setOf("m1", "m5"), FlyMessenger.getMessagesUsingIds(listOf(ids[0], ids[4], "none")).map { it.messageTextContent }.toSet())
        // After the separator is deleted, the chat holds exactly the five messages.
        assertEquals(5, FlyMessenger.getMessagesOfJid(jid("bob")).size)
    }

    @Test
    fun mediaDocumentLinkStarredAndRecalledListsAndContactSearch() {
        signIn("alice")
        val link = sendText("bob", "see https://example.test/a")
        // Only the first text counts as a link. The second has no full address, and the third is
        // recalled, so it drops from the link list.
        val plain = sendText("bob", "no link, www")
        val gone = sendText("bob", "www.example.test")
        val image = sendImage("bob")
        val doc = sendDocument("bob")
        star(plain, "bob")
        recall("bob", gone)
        assertEquals(listOf(image), ChatManager.getMediaMessages(jid("bob")).map { it.messageId })
        assertEquals(listOf(doc), ChatManager.getDocsMessages(jid("bob")).map { it.messageId })
        assertEquals(listOf(link), ChatManager.getLinkMessages(jid("bob")).map { it.messageId })
        assertEquals(listOf(plain), FlyMessenger.getFavouriteMessages().map { it.messageId })
        assertEquals(listOf(gone), FlyMessenger.getRecalledMessagesOfAConversation(jid("bob")).map { it.messageId })
        // Search matches on a prefix of the name, so "bo" finds bob only.
        assertEquals(listOf(jid("bob")), ContactManager.searchContact("bo").map { it.jid })
        assertTrue(ContactManager.searchContact("zz").isEmpty())
    }

    @Test
    fun unreadCountsAndLastUnreadMessages() {
        signIn("carol")
        sendText("bob", "c1")
        signIn("alice")
        sendText("bob", "a1"); sendText("bob", "a2"); sendText("bob", "a3")
        signIn("bob")
        // With two chats holding four unread messages, the unread count is expected to be 2 and
        // the count excluding muted chats 4.
        assertEquals(2, FlyMessenger.getUnreadMessagesCount())
        assertEquals(4, FlyMessenger.getUnreadMessageCountExceptMutedChat())
        assertEquals("a3", FlyMessenger.getLastUnreadMessage()?.messageTextContent)
        // The last two unread messages come oldest first, while the per-user lists come newest
        // first.
        assertEquals(listOf("a2", "a3"), FlyMessenger.getLastNUnreadMessages(2).map { it.messageTextContent })
        val each = FlyMessenger.getNUnreadMessagesOfEachUsers(2)
        assertEquals(listOf("a3", "a2"), each[jid("alice")]?.map { it.messageTextContent })
        assertEquals(listOf("c1"), each[jid("carol")]?.map { it.messageTextContent })
    }

    @Test
    fun draftsAndCustomValues() {
        signIn("alice")
        val id = sendText("bob", "hello")
        FlyMessenger.saveUnsentMessage(jid("bob"), "half written")
        assertEquals("half written", FlyMessenger.getUnsentMessageOfAJid(jid("bob")))
        FlyMessenger.setCustomValue(id, "tag", "x")
        assertEquals("x", FlyMessenger.getCustomValue(id, "tag"))
        assertEquals(mapOf("tag" to "x"), FlyMessenger.getMessageOfId(id)?.messageCustomField)
        FlyMessenger.removeCustomValue(id, "tag")
        // A removed custom value reads as an empty string.
        assertEquals("", FlyMessenger.getCustomValue(id, "tag"))
        // If nothing is thrown, the result is null and the assertion fails.
        assertEquals(808, runCatching { FlyMessenger.setCustomValue("none", "", "v") }.exceptionOrNull()?.let { (it as FlyException).errorCode })
    }

    @Test
    fun messageActionsCopyShareAndDeleteAll() {
        signIn("alice")
        val a = sendText("bob", "first")
        val b = sendText("bob", "second")
        val image = sendImage("bob")
        val one = ChatManager.getMessageActions(listOf(a))
        // A single text can be copied, replied to and starred, but not shared.
        assertTrue(one.canBeCopied && one.canBeReplied && one.canBeFavourite && !one.canBeUnFavourite && !one.canBeShared)
        val mixed = ChatManager.getMessageActions(listOf(a, image))
        // Mixing text and image disables copy, reply and share but keeps forward.
        assertTrue(!mixed.canBeCopied && mixed.canBeForwarded && !mixed.canBeShared && !mixed.canBeReplied)
        assertTrue(ChatManager.getMessageActions(listOf(image)).canBeShared)
        star(a, "bob")
        val starred = ChatManager.getMessageActions(listOf(a, b))
        // With one starred and one unstarred message selected, neither star nor unstar is offered.
        assertTrue(!starred.canBeFavourite && !starred.canBeUnFavourite)
        recall("bob", b)
        // A recalled message in the selection disables forwarding.
        assertFalse(ChatManager.getMessageActions(listOf(a, b)).canBeForwarded)

        // Only text messages are copied, each followed by a newline; the image and the unknown id
        // are skipped.
        ChatManager.copyTextMessages(listOf(a, image, "none"))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("first\n", clipboard.primaryClip!!.getItemAt(0).text.toString())

        MediaShareUtils().shareMediaExternal(listOf(image), RuntimeEnvironment.getApplication())
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The chooser wraps the real share intent, which carries the stream list.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.single()
        assertEquals("content", uri.scheme)
        // The image is shared through a content URI under the SDK's file provider authority.
        assertEquals(ChatManager.fileProviderAuthority, uri.authority)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChatUtilsOperations().copyOrShareMsg(listOf(image), activity)
        // Sharing from an activity starts the share intent directly, with a single stream equal to
        // the chooser's URI.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals(uri, shared)

        FlyMessenger.deleteAllMessages()
        assertTrue(FlyMessenger.getMessagesOfJid(jid("bob")).isEmpty())
        // Deleting all messages empties the chat but keeps its recent-chat entry.
        assertEquals(1, ChatManager.getRecentChats().size)
    }
}
