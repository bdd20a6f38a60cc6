/*
 * Tests broadcast lists as alice's SDK sees them and as ChatServer stores them. Lists are created,
 * renamed and deleted through offline actions that a new sign-in replays, or deleted through
 * ChatManager. A text and a document sent to a list should reach each member as a separate copy.
 * `storeOffline` writes the action row and `offline` reads it back. `newList` chains store,
 * sign-in, replay and profile fetch. `send` blocks until the send listener returns a message. The
 * document send relies on the upload-service binding set up in the `@Before` method.
 */
package com.talvotra.groups

import android.content.ComponentName
import android.content.Intent
import com.talvotra.FlyDatabase
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.GroupManager
import com.talvotra.api.SendMessageListener
import com.talvotra.api.broadcast.BroadcastManager
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.models.ChatMessage
import com.talvotra.media.MediaUploadService
import com.talvotra.model.OfflineAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import java.io.File

class BroadcastTest : GroupBase() {
    /**
     * This is a getter, so `jid` runs on every read rather than when the class is built. The first
     * test compares the server's member list against this order, bob then carol.
     */
    private val members get() = listOf(jid("bob"), jid("carol"))

    /** Android's part: binding to the upload service creates it and hands over its binder. */
    @Before
    fun serveUploadService() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MediaUploadService::class.java)
        // `create()` runs the service's `onCreate` before `onBind` is asked for the binder that
        // gets registered below.
        val service = Robolectric.buildService(MediaUploadService::class.java, intent).create().get()
        // Only an intent equal to this one gets the registered binder when the SDK binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, MediaUploadService::class.java), service.onBind(intent))
    }

    /** An action stored while offline by the app's broadcast screens (the SDK only replays these). */
    private fun storeOffline(type: String, vararg params: Pair<String, String>) =
        FlyDatabase.getDaoSession().offlineActionDao.insert(OfflineAction().apply { actionType = type; actionParams = JSONObject(mapOf(*params)).toString() })

    /**
     * Returns every stored action of that type. Tests treat an empty result as proof that the
     * replay finished and removed its rows.
     */
    private fun offline(type: String) = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType(type)

    /** Alice's broadcast list [id] with bob and carol, created through the replay when she signs in again, then fetched. */
    private fun newList(id: String, name: String): String {
        // Member jids are joined with commas and no spaces, for example "bob@d,carol@d".
        storeOffline("com.contus.create.broadcast", "group_id" to id, "group_name" to name, "user_list" to members.joinToString(","))
        signIn("alice")
        // Signing in starts the replay; this waits until the create row is gone.
        pumpUntil { offline("com.contus.create.broadcast").isEmpty() }
        BroadcastManager.getBroadcasts()
        // The broadcast counts as known locally only once its profile shows the new name.
        pumpUntil { ContactManager.getProfileDetails("$id@$domain")?.nickName == name }
        return "$id@$domain"
    }

    private fun send(request: (SendMessageListener) -> Unit): ChatMessage {
        var sent: ChatMessage? = null
        // A listener answer with a null message leaves `sent` null, so that answer does not end
        // the wait.
        request(object : SendMessageListener { override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = chatMessage } })
        pumpUntil { sent != null }
        return sent!!
    }

    @Test
    fun broadcastListsAreCreatedRenamedAndDeletedThroughTheirReplayAndBroadcastManager() {
        // Bob and carol sign in first so the server knows them; alice signs in last and stays the
        // current user.
        signIn("bob"); signIn("carol"); signIn("alice")
        val friends = newList("b1", "Friends")
        assertEquals(members, ChatServer.broadcasts[jid("alice")]!!["b1"]!!.members)
        assertTrue(members.all { GroupManager.isMemberOfGroup(friends, it) })
        // The rename follows the same path as creation: store the row, sign in, wait for it to be
        // replayed.
        storeOffline("com.contus.update.broadcast.name", "group_id" to "b1", "group_name" to "Family")
        signIn("alice")
        pumpUntil { offline("com.contus.update.broadcast.name").isEmpty() }
        assertEquals("Family", ChatServer.broadcasts[jid("alice")]!!["b1"]!!.name)
        val team = newList("b2", "Team")
        // While online, deleting the recent chat of a broadcast removes the list on the server.
        update { ChatManager.deleteRecentChats(listOf(friends), it) }
        pumpUntil { "b1" !in ChatServer.broadcasts[jid("alice")]!! }
        network(false)
        // While offline, the same delete is stored as a `delete.broadcast` action and b2 stays on
        // the server until the next sign-in replays it.
        update { ChatManager.deleteRecentChats(listOf(team), it) }
        assertEquals(1, offline("com.contus.delete.broadcast").size)
        assertTrue("b2" in ChatServer.broadcasts[jid("alice")]!!)
        network(true)
        signIn("alice")
        pumpUntil { offline("com.contus.delete.broadcast").isEmpty() }
        assertTrue(ChatServer.broadcasts[jid("alice")]!!.isEmpty())
    }

    @Test
    fun messageToABroadcastGoesAsACopyPerMemberAndMediaAfterItsUpload() {
        signIn("bob"); signIn("carol"); signIn("alice")
        val list = newList("b1", "Friends")
        // `original` and `media` are the messages alice sent to the list itself; the members'
        // copies must carry other ids.
        val original = send { FlyMessenger.sendTextMessage(list, "hello all", listener = it) }
        // The 64 bytes run from 0 to 63, so the server's media can be matched by content.
        val bytes = ByteArray(64) { it.toByte() }
        val doc = File(RuntimeEnvironment.getApplication().cacheDir, "notes.pdf").apply { writeBytes(bytes) }
        val media = send { FlyMessenger.sendDocumentMessage(list, doc, "notes.pdf", listener = it) }
        // Two messages in each member's chat means both the text copy and the document copy have
        // been made locally.
        pumpUntil { members.all { user -> FlyMessenger.getMessagesOfJid(user).size == 2 } }
        assertTrue(ChatServer.media.values.any { it.contentEquals(bytes) })
        for (user in members) {
            // Destructuring relies on the text copy being stored before the document copy.
            val (text, file) = FlyMessenger.getMessagesOfJid(user)
            assertEquals("hello all", text.messageTextContent)
            assertFalse(text.messageId in listOf(original.messageId, media.messageId))
            assertEquals(user, ChatServer.messages[text.messageId]!!.to)
            // The member's recent chat ends on the document copy, the later of the two.
            assertEquals(file.messageId, FlyCore.getRecentChatOf(user)!!.lastMessageId)
            // The document copy reaches the server only after its upload, so this waits rather
            // than asserting at once.
            pumpUntil { ChatServer.messages[file.messageId]?.to == user }
        }
        val bobsCopies = FlyMessenger.getMessagesOfJid(jid("bob")).map { it.messageId }
        // No copy id is shared between bob and carol, so each member got a distinct message.
        assertFalse(bobsCopies.any { it in FlyMessenger.getMessagesOfJid(jid("carol")).map { m -> m.messageId } })
        signIn("bob")
        // After bob signs in he must receive alice's copies under the same ids, in the order text
        // then document.
        pumpUntil { bobsCopies.all { FlyMessenger.getMessageOfId(it) != null } }
        assertEquals("hello all", FlyMessenger.getMessageOfId(bobsCopies[0])!!.messageTextContent)
        assertEquals("notes.pdf", FlyMessenger.getMessageOfId(bobsCopies[1])!!.mediaChatMessage.mediaFileName)
    }
}
