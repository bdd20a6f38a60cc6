/*
 * Exercises chat backup and restore end to end: alice and bob trade messages by switching signIn
 * between them, BackupManager writes a file and reports its path, and RestoreManager reads that
 * file back on a device signed in as "alice-new". Each private helper turns a listener-based SDK
 * call into a blocking one: the callback writes a local variable, and pumpUntil is given the
 * condition that it is set. The helpers therefore expect the callbacks to run while the test
 * thread pumps. Rows from chatWithBob taken before and after a restore are compared field by
 * field.
 */
package com.talvotra.backup

import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.MessageStatus
import com.talvotra.api.SendMessageListener
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.models.ChatMessage
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Before
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Builds on SdkTest, whose signIn, jid, pump and pumpUntil drive every step below.
 */
class BackupTest : SdkTest() {
    /** Android's part: the device's shared storage, where the backup folder lies. */
    @Before
    fun mountStorage() {
        // Runs before every test, so each test finds the shared directory registered before it
        // starts a backup.
        ShadowEnvironment.addExternalDir("shared")
    }

    /**
     * Returns the id of a sent text, but only once the stored copy of that message has reached
     * ACKNOWLEDGED.
     */
    private fun send(to: String, text: String): String {
        var sent: ChatMessage? = null
        FlyMessenger.sendTextMessage(to, text, listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = chatMessage }
        })
        // The && short-circuits, so sent!! is only reached after onResponse has set it; the wait
        // then goes on until the stored status reads ACKNOWLEDGED.
        pumpUntil { sent != null && FlyMessenger.getMessageOfId(sent!!.messageId)?.messageStatus == MessageStatus.ACKNOWLEDGED }
        return sent!!.messageId
    }

    /** What the app shows of the chat with bob. */
    private fun chatWithBob() = FlyMessenger.getMessagesOfJid(jid("bob")).map {
        // Each message becomes five fields in a fixed order: index 0 is the id and index 1 the
        // text, which the first test reads; the whole list also carries status, direction and sent
        // time into the equality check after restore.
        listOf(it.messageId, it.messageTextContent, it.messageStatus, it.isMessageSentByMe, it.messageSentTime)
    }

    /** Backs the signed-in user's chats up, recording the progress in [progress]; returns the backup file's path. */
    private fun backUp(progress: MutableList<Int> = ArrayList()): String {
        // Stays null until onSuccess; onFailure throws AssertionError from inside the callback
        // instead of recording a reason.
        var path: String? = null
        BackupManager.startBackup(object : BackupListener {
            override fun onProgressChanged(percentage: Int) { progress.add(percentage) }
            override fun onSuccess(backUpFilePath: String) { path = backUpFilePath }
            override fun onFailure(reason: String) = throw AssertionError(reason)
        })
        pumpUntil { path != null }
        return path!!
    }

    /**
     * Waits for onSuccess, then pumps once more, so anything the SDK queued after calling
     * onSuccess has run before the caller reads the chat.
     */
    private fun restore(path: String) {
        var restored = false
        RestoreManager.restoreData(File(path), object : RestoreListener {
            override fun onSuccess() { restored = true }
            override fun onFailure(reason: String) = throw AssertionError(reason)
            // Restore progress is not checked here.
            override fun onProgressChanged(percentage: Int) {}
        })
        pumpUntil { restored }
        pump()
    }

    @Test
    fun chatsBackedUpAndRestoredOnANewDeviceAsTheyWere() {
        // Bob signs in once first, so he is known before alice messages him.
        signIn("bob")
        signIn("alice")
        val delivered = send(jid("bob"), "first")
        signIn("bob")
        send(jid("alice"), "hello alice")
        signIn("alice")
        send(jid("bob"), "second")
        // Bob signs in again so that alice's earlier message can reach him; back on alice, the
        // wait is for "first" to read DELIVERED.
        signIn("bob")
        signIn("alice")
        pumpUntil { FlyMessenger.getMessageOfId(delivered)?.messageStatus == MessageStatus.DELIVERED }
        val chat = chatWithBob()
        // Checks texts only, since ids and times are not known in advance.
        assertTrue(chat.map { it[1] }.containsAll(listOf("first", "hello alice", "second")))

        val progress = ArrayList<Int>()
        val path = backUp(progress)
        // The last progress value reported during backup is 100.
        assertEquals(100, progress.last())

        // A new device for alice starts with no chat with bob, so what follows can only come from
        // the file.
        signIn("alice", device = "alice-new")
        assertTrue(chatWithBob().isEmpty())
        restore(path)
        // After restore every row matches, in the same order, including ids, statuses and sent
        // times.
        assertEquals(chat, chatWithBob())
        // The recent chat entry for bob is rebuilt too, pointing at the last restored message id.
        assertEquals(chat.last()[0], FlyCore.getRecentChatOf(jid("bob"))?.lastMessageId)
        assertNotNull(ContactManager.getProfileDetails(jid("bob")))

        // Cancelling after a finished backup deletes the file it wrote.
        BackupManager.cancelBackup()
        assertFalse(File(path).exists())
    }

    @Test
    fun backupWithoutChatsSucceedsAndAFileWithoutItsHeaderIsRefused() {
        // Alice has no chats, yet the backup still succeeds and its file holds more than two
        // lines.
        signIn("alice")
        val path = backUp()
        assertTrue(File(path).readLines().size > 2)
        var refused: String? = null
        // An empty file written next to the backup is refused through onFailure; onSuccess would
        // fail the test.
        RestoreManager.restoreData(File(path).resolveSibling("empty").apply { writeText("") }, object : RestoreListener {
            override fun onSuccess() = throw AssertionError("an empty file restored")
            override fun onFailure(reason: String) { refused = reason }
            override fun onProgressChanged(percentage: Int) {}
        })
        pumpUntil { refused != null }
    }

    @Test
    fun restoreOntoADeviceWithTheChatAddsTheUnreadCounts() {
        signIn("alice"); signIn("bob")
        send(jid("alice"), "one")
        signIn("alice")
        pumpUntil { FlyCore.getRecentChatOf(jid("bob"))?.unreadMessageCount == 1 }
        val path = backUp()
        signIn("bob")
        send(jid("alice"), "two")
        signIn("alice", device = "alice-new")
        pumpUntil { FlyCore.getRecentChatOf(jid("bob"))?.unreadMessageCount == 1 }
        restore(path)
        assertEquals(2, FlyCore.getRecentChatOf(jid("bob"))?.unreadMessageCount)
    }
}
