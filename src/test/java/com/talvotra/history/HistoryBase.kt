/*
 * Base class for the history tests. It binds the upload and download services before each test so
 * that media sends work. The send helpers send as the signed-in user and return the message id
 * only after the stored message reaches ACKNOWLEDGED. `answer`, `star` and `recall` run a
 * `ChatActionListener` action and block until it answers.
 */
package com.talvotra.history

import com.talvotra.api.ChatActionListener
import com.talvotra.api.ChatManager
import com.talvotra.api.DeleteChatType
import com.talvotra.api.FlyMessenger
import com.talvotra.api.MessageStatus
import com.talvotra.api.SendMessageListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.media.MediaDownloadService
import com.talvotra.media.MediaUploadService
import com.talvotra.test.SdkTest
import android.content.ComponentName
import android.content.Intent
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Sends and acts as an app does, waiting for the server's answer. */
abstract class HistoryBase : SdkTest() {

    /** Android's part: binding to the media services creates them and hands over their binders. */
    @Before
    fun serveMediaServices() {
        serveService(MediaUploadService::class.java)
        serveService(MediaDownloadService::class.java)
    }

    /**
     * Returns the id of the sent message after waiting for both steps: the listener giving a
     * message and its stored status becoming ACKNOWLEDGED.
     */
    private fun sent(send: (SendMessageListener) -> Unit): String {
        var id: String? = null
        send(object : SendMessageListener {
            // A null message leaves `id` null, so the wait continues.
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { id = chatMessage?.messageId }
        })
        pumpUntil { id != null && FlyMessenger.getMessageOfId(id!!)?.messageStatus == MessageStatus.ACKNOWLEDGED }
        return id!!
    }

    protected fun sendText(to: String, text: String) = sent { FlyMessenger.sendTextMessage(jid(to), text, listener = it) }

    protected fun file(name: String) =
        File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }

    protected fun sendImage(to: String) = sent { FlyMessenger.sendImageMessage(jid(to), file("IMG_1.jpg"), "", listener = it) }

    protected fun sendDocument(to: String) = sent { FlyMessenger.sendDocumentMessage(jid(to), file("notes.pdf"), "notes.pdf", listener = it) }

    /**
     * For actions whose answer a test does not check.
     */
    protected val ignore = object : ChatActionListener { override fun onResponse(isSuccess: Boolean, message: String) {} }

    /** Runs an action and returns what its listener answered. */
    protected fun answer(action: (ChatActionListener) -> Unit): Boolean {
        var ok: Boolean? = null
        action(object : ChatActionListener { override fun onResponse(isSuccess: Boolean, message: String) { ok = isSuccess } })
        // Any answer ends the wait, whether it succeeded or failed.
        pumpUntil { ok != null }
        return ok!!
    }

    protected fun star(id: String, chat: String, starred: Boolean = true) =
        answer { ChatManager.updateFavouriteStatus(id, jid(chat), starred, it) }

    protected fun recall(chat: String, vararg ids: String) =
        answer { ChatManager.deleteMessagesForEveryone(jid(chat), ids.toList(), DeleteChatType.chat, false, it) }
}
