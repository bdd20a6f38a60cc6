/*
 * Exercises the SDK's send paths for text, location, contact, media and forwarded messages, along
 * with offline queuing, busy replies and refused sends. Each test signs in a user, sends through a
 * listener-based call wrapped by send or action, then waits until the stored message is
 * ACKNOWLEDGED before checking what ChatServer holds. serverBody decrypts the stored body with the
 * message id and URL-decodes it, so assertions read the JSON fields the client wrote. Network loss
 * is simulated by clearing the shadow's active network info, and the upload service is served
 * before each test so media sends can bind to it.
 */
package com.talvotra.sending

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.os.Looper
import com.contus.flycommons.ChatTypeEnum
import com.contus.flycommons.Features
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.MessageType
import com.contus.xmpp.FlyXMPP
import com.talvotra.api.ChatActionListener
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.DeleteChatType
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.MessageStatus
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.network.FlyNetwork
import com.talvotra.media.MediaUploadService
import com.talvotra.test.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import standin.ChatServer
import standin.RestState
import java.io.File
import java.net.URLDecoder
import java.time.Duration

class SendingTest : SdkTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the system service is looked up only when a test touches the network.
     */
    private val connectivity by lazy { app.getSystemService(ConnectivityManager::class.java)!! }
    /**
     * Captured on first use, which happens before the shadow is cleared, so network(true) can put
     * the original info back.
     */
    private val network by lazy { connectivity.activeNetworkInfo }

    /** Android's part: binding to the upload service creates it and hands over its binder. */
    @Before
    fun serveUploadService() {
        serveService(MediaUploadService::class.java)
    }

    /**
     * Disconnects and waits for the connection state to show it, so the following sends run with
     * the SDK offline.
     */
    private fun offline() { ChatManager.disconnect(); pumpUntil { !FlyXMPP.isConnected() } }

    /**
     * Reading network first forces the lazy value before the shadow is cleared, keeping the
     * original info for switching back.
     */
    private fun network(on: Boolean) { val saved = network; shadowOf(connectivity).setActiveNetworkInfo(if (on) saved else null) }

    /**
     * Returns the message handed to the listener, or null when the SDK answers with none, as
     * refused sends do; the success flag is dropped.
     */
    private fun send(request: (SendMessageListener) -> Unit): ChatMessage? {
        var answer: Pair<Boolean, ChatMessage?>? = null
        request(object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { answer = isSuccess to chatMessage }
        })
        pumpUntil { answer != null }
        return answer!!.second
    }

    private fun status(id: String) = FlyMessenger.getMessageOfId(id)?.messageStatus

    /** Waits as a device does: the main looper's clock moves on (delayed uploads and replies run). */
    private fun waitUntil(condition: () -> Boolean) =
        pumpUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /**
     * Uses waitUntil rather than pumpUntil, so delayed uploads and replies on the main looper can
     * run before the status is read.
     */
    private fun acked(id: String) = waitUntil { status(id) == MessageStatus.ACKNOWLEDGED }

    /**
     * Returns only the id; the !! fails the test if the send answers with no message.
     */
    private fun text(to: String, text: String, reply: String = "") =
        send { FlyMessenger.sendTextMessage(jid(to), text, reply, it) }!!.messageId

    /** The message body the server took, decrypted with the message id as the client encrypted it. */
    private fun serverBody(id: String) =
        JSONObject(URLDecoder.decode(FlyUtils.decryptString(ChatServer.messages[id]!!.body!!, id), "UTF-8"))

    /**
     * Writes size bytes counting 0, 1, 2 and wrapping within the byte range, so any two files of
     * the same size have identical content.
     */
    private fun file(name: String, size: Int = 2000) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /**
     * Only the success flag is kept, as the string "true" or "false".
     */
    private fun action(request: (ChatActionListener) -> Unit): String {
        var answer: String? = null
        request(object : ChatActionListener { override fun onResponse(isSuccess: Boolean, message: String) { answer = "$isSuccess" } })
        pumpUntil { answer != null }
        return answer!!
    }

    @Test
    fun textMessageAndReply() {
        signIn("alice")
        val updated = ArrayList<String>()
        // Replaces the listener for this test to collect ids whose status changed.
        ChatEventsManager.setupMessageEventListener(object : MessageEventsListener {
            override fun onMessageStatusUpdated(messageId: String) { updated.add(messageId) }
            override fun showOrUpdateOrCancelNotification(jid: String, chatMessage: ChatMessage?) {}
        })
        val first = send { FlyMessenger.sendTextMessage(jid("bob"), "hi <bob>", listener = it) }!!
        assertEquals("hi <bob>", first.messageTextContent)
        acked(first.messageId)
        pumpUntil { first.messageId in updated }
        // The body sent to the server has < and > escaped, while the local message keeps the raw
        // text.
        assertEquals("hi &lt;bob&gt;", serverBody(first.messageId).getString("message"))
        // Passing the first id as reply parent links the two; both alice's copy and bob's received
        // copy carry that parent.
        val reply = text("bob", "re", first.messageId)
        acked(reply)
        assertEquals(first.messageId, FlyMessenger.getMessageOfId(reply)!!.replyParentChatMessage.messageId)
        // The recent chat points at the newest message, the reply.
        assertEquals(reply, FlyCore.getRecentChatOf(jid("bob"))!!.lastMessageId)
        signIn("bob")
        assertEquals("re", FlyMessenger.getMessageOfId(reply)!!.messageTextContent)
        assertEquals(first.messageId, FlyMessenger.getMessageOfId(reply)!!.replyParentChatMessage.messageId)
    }

    @Test
    fun location() {
        signIn("alice")
        val id = send { FlyMessenger.sendLocationMessage(jid("bob"), 13.08, 80.27, listener = it) }!!.messageId
        acked(id)
        // Delta 0.0: coordinates must round-trip exactly, both in the server body and in bob's
        // copy.
        assertEquals(80.27, serverBody(id).getJSONObject("location").getDouble("longitude"), 0.0)
        signIn("bob")
        assertEquals(13.08, FlyMessenger.getMessageOfId(id)!!.locationChatMessage.latitude, 0.0)
    }

    @Test
    fun contactCardMarksNumbersOfLiveUsers() {
        // The account named by a phone number is signed in once, so that number belongs to a
        // registered user when alice syncs.
        signIn("12025550100")
        signIn("alice")
        // With the US country code, the local form (202) 555-0100 is matched to the user
        // 12025550100.
        ChatManager.setUserCountryISOCode("US")
        var synced = false
        FlyCore.getRegisteredUsers(true, FlyCallback { ok, _, _ -> synced = ok })
        pumpUntil { synced }
        val id = send { FlyMessenger.sendContactMessage(jid("bob"), "Ann", listOf("(202) 555-0100", "+44 20 7946 0000"), listener = it) }!!.messageId
        acked(id)
        // Only the first number belongs to a registered user, so the flags read true then false,
        // and the server body marks the first as "1".
        assertEquals(listOf(true, false), FlyMessenger.getMessageOfId(id)!!.contactChatMessage.isChatAppUser)
        assertEquals("1", serverBody(id).getJSONObject("contact").getJSONArray("activeStatus").getString(0))
    }

    @Test
    fun mediaFromFilesIsUploadedThenSent() {
        signIn("alice")
        val image = File(app.cacheDir, "photo.png")
        // A real PNG is written so the image send has a bitmap to compress.
        image.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val video = file("clip.mp4")
        // Robolectric's retriever returns only metadata added for a path, so the 4000 duration is
        // registered before sending.
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        val ids = listOf(
            send { FlyMessenger.sendImageMessage(jid("bob"), image, "thumb", "look", listener = it) },
            send { FlyMessenger.sendVideoMessage(jid("bob"), video, "clip", listener = it) },
            send { FlyMessenger.sendAudioMessage(jid("bob"), file("voice.m4a"), 3000, true, listener = it) },
            send { FlyMessenger.sendDocumentMessage(jid("bob"), file("notes.pdf"), "notes.pdf", listener = it) }
        ).map { it!!.messageId }
        // Each send must be acknowledged before its body is read from ChatServer.
        for (id in ids) acked(id)
        val media = ids.map { serverBody(it).getJSONObject("media") }
        // Captions are given for the image and the video only; optString returns empty for the
        // audio and the document.
        assertEquals(listOf("look", "clip", "", ""), media.map { it.optString("caption") })
        // Each fileUrl in a body must key an upload held by ChatServer, so every file went up
        // before its message.
        for (m in media) assertTrue(ChatServer.media.containsKey(m.getString("fileUrl")))
        val stored = media.map { ChatServer.media[it.getString("fileUrl")]!! }
        assertEquals(0xFF.toByte(), stored[0][0]) // the image goes up compressed, as JPEG
        // Video, audio and document go up unchanged: each matches a fresh 2000-byte file of the
        // same pattern.
        for (bytes in stored.drop(1)) assertTrue(bytes.contentEquals(file("same").readBytes()))
        signIn("bob")
        // bob's copy carries the duration taken from the metadata.
        assertEquals(4000L, FlyMessenger.getMessageOfId(ids[1])!!.mediaChatMessage.mediaDuration)
    }

    @Test
    fun mediaFromAnUploadedUrlIsSentAtOnce() {
        signIn("alice")
        val doc = file("report.pdf")
        // This overload takes a name, a size, an existing file url and a local path, and sends
        // without uploading.
        val id = send { FlyMessenger.sendDocumentMessage(jid("bob"), "report.pdf", doc.length(), "f00d", doc.absolutePath, listener = it) }!!.messageId
        acked(id)
        // Nothing was uploaded, and the body carries the given url unchanged.
        assertTrue(ChatServer.media.isEmpty())
        assertEquals("f00d", serverBody(id).getJSONObject("media").getString("fileUrl"))
    }

    @Test
    fun uploadWaitsForTheNetworkAndIsRetriedById() {
        signIn("alice")
        // With no active network the document's upload cannot start.
        network(false)
        val id = send { FlyMessenger.sendDocumentMessage(jid("bob"), file("late.pdf"), "late.pdf", listener = it) }!!.messageId
        pump()
        // Upload status stays 0 and the server has no message, so the send waits on the upload.
        assertEquals(0, FlyMessenger.getMessageOfId(id)!!.mediaChatMessage.mediaUploadStatus)
        assertTrue(ChatServer.messages.isEmpty())
        network(true)
        // The upload is restarted by message id once the network is back, and the status reaches 2
        // after the acknowledgement.
        FlyMessenger.uploadMedia(id)
        acked(id)
        assertEquals(2, FlyMessenger.getMessageOfId(id)!!.mediaChatMessage.mediaUploadStatus)
    }

    @Test
    fun forwardToOneChatAndToManyUsers() {
        signIn("alice")
        val t = text("bob", "fwd me")
        val doc = send { FlyMessenger.sendDocumentMessage(jid("bob"), file("a.pdf"), "a.pdf", listener = it) }!!.messageId
        acked(t); acked(doc)
        // The action answers "true" and the two copies then appear in the chat with carol.
        assertEquals("true", action { ChatManager.forwardMessages(listOf(t, doc), jid("carol"), ChatTypeEnum.chat, it) })
        pumpUntil { FlyMessenger.getMessagesOfJid(jid("carol")).size == 2 }
        val copies = FlyMessenger.getMessagesOfJid(jid("carol"))
        for (c in copies) acked(c.messageId)
        val docUrl = serverBody(doc).getJSONObject("media").getString("fileUrl")
        val copyUrl = serverBody(copies.single { it.messageType == MessageType.DOCUMENT }.messageId).getJSONObject("media").getString("fileUrl")
        // The forwarded document gets its own url, whose stored bytes equal the original's.
        assertTrue(copyUrl != docUrl && ChatServer.media[copyUrl]!!.contentEquals(ChatServer.media[docUrl]!!))
        // Forwarding to several users makes one copy in each user's chat, each acknowledged on its
        // own.
        assertEquals("true", action { ChatManager.forwardMessagesToMultipleUsers(listOf(t), listOf(jid("dave"), jid("erin")), it) })
        for (user in listOf("dave", "erin")) pumpUntil { FlyMessenger.getMessagesOfJid(jid(user)).singleOrNull()?.messageStatus == MessageStatus.ACKNOWLEDGED }
        signIn("erin")
        // erin finds the copy in her chat with alice, with the text intact.
        assertEquals("fwd me", FlyMessenger.getMessagesOfJid(jid("alice")).single { it.messageType == MessageType.TEXT }.messageTextContent)
    }

    @Test
    fun busyStatusRepliesToOneToOneMessages() {
        signIn("bob")
        text("alice", "you there?")
        // Busy flag and message are stored before alice signs in; the test relies on them being in
        // effect for her when bob's message arrives.
        SharedPreferenceManager.instance.storeBoolean("com.contus.flycommons.is_busy_status_enabled", true)
        SharedPreferenceManager.instance.storeString("user_busy_status", "In a meeting")
        signIn("alice")
        // The automatic reply is the only message in the chat sent by alice, and its body holds
        // the busy text.
        waitUntil { FlyMessenger.getMessagesOfJid(jid("bob")).any { it.isMessageSentByMe && it.messageStatus == MessageStatus.ACKNOWLEDGED } }
        val reply = FlyMessenger.getMessagesOfJid(jid("bob")).single { it.isMessageSentByMe }
        assertEquals("In a meeting", serverBody(reply.messageId).getString("message"))
    }

    @Test
    fun offlineMessagesGoOutInOrderOnConnect() {
        signIn("alice")
        // Offline and without network: the document cannot upload and the texts are only stored.
        offline()
        network(false)
        val doc = send { FlyMessenger.sendDocumentMessage(jid("bob"), file("x.pdf"), "x.pdf", listener = it) }!!.messageId
        val ids = listOf(text("bob", "one"), text("bob", "two"), text("bob", "three"))
        // Queued texts stay SENT until the connection returns.
        assertEquals(MessageStatus.SENT, status(ids[0]))
        network(true)
        signIn("alice")
        for (id in ids) acked(id)
        // Server times must follow the order the texts were written, so queued texts go out oldest
        // first.
        assertEquals(ids, ids.sortedBy { ChatServer.messages[it]!!.time.toLong() })
        // After the texts are acknowledged the document is still SENT and absent from the server.
        assertEquals(MessageStatus.SENT, status(doc))
        assertTrue(doc !in ChatServer.messages)
    }

    @Test
    fun offlineReceiptsAndActionsAreReplayedOnConnect() {
        signIn("alice")
        val seen = text("bob", "read me")
        val recalled = text("bob", "oops")
        acked(seen); acked(recalled)
        signIn("bob")
        offline()
        // bob reads while offline; the receipt reaches alice only after bob signs in again.
        ChatManager.markAsRead(jid("alice"))
        signIn("bob")
        signIn("alice")
        offline()
        // alice deletes for everyone while offline; after her next sign-in bob sees the message as
        // recalled.
        action { ChatManager.deleteMessagesForEveryone(jid("bob"), listOf(recalled), DeleteChatType.chat, false, it) }
        signIn("alice")
        pumpUntil { status(seen) == MessageStatus.SEEN }
        signIn("bob")
        assertTrue(FlyMessenger.getMessageOfId(recalled)!!.isMessageRecalled)
    }

    @Test
    fun attachmentsAreRefusedWhenTheFeatureIsOff() {
        // Configuration is fetched next so the SDK takes these features before the sends.
        RestState.features = Features().apply { isAttachmentEnabled = true }
        signIn("alice")
        var configured = false
        FlyNetwork.getConfigurationSettings(FlyCallback { ok, _, _ -> configured = ok })
        pumpUntil { configured }
        // Each send is run for its exception; one that does not throw gives null here, failing the
        // comparison with 403.
        val refused = listOf<() -> Unit>(
            { FlyMessenger.sendImageMessage(jid("bob"), file("i.jpg"), "t", listener = ignore) },
            { FlyMessenger.sendLocationMessage(jid("bob"), 1.0, 1.0, listener = ignore) },
            { FlyMessenger.sendContactMessage(jid("bob"), "A", listOf("1"), listener = ignore) }
        ).map { runCatching(it).exceptionOrNull() as? FlyException }
        assertEquals(listOf(403, 403, 403), refused.map { it?.errorCode })
        // Plain text still goes through, and it is the only message on the server.
        acked(text("bob", "text is not gated"))
        assertEquals(1, ChatServer.messages.size)
    }

    /**
     * Listener for sends whose answer is not checked; it is read only when the lambdas run, after
     * construction.
     */
    private val ignore = object : SendMessageListener { override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) {} }

    @Test
    fun blockedUserAndBusyStatusRefuseOneToOneSends() {
        signIn("alice")
        acked(text("bob", "hi"))
        // The roster is checked to confirm the block before sending.
        FlyCore.blockUser(jid("bob"))
        pumpUntil { FlyCore.getRoster(jid("bob")).isBlock }
        // A refused send answers with no message.
        assertEquals(null, send { FlyMessenger.sendTextMessage(jid("bob"), "blocked", listener = it) })
        // With busy status on, a one-to-one send to carol is refused as well.
        SharedPreferenceManager.instance.storeBoolean("com.contus.flycommons.is_busy_status_enabled", true)
        assertEquals(null, send { FlyMessenger.sendTextMessage(jid("carol"), "busy", listener = it) })
        pump()
        // Only the first "hi" reached the server.
        assertEquals(1, ChatServer.messages.size)
    }
}
