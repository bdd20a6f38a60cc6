/*
 * The app's part of the start, as an app embedding the SDK writes it: Android has already created
 * ChatSdkInitProvider, which ran ChatManager.init. This builds the SDK, asks the licence server to
 * register the user, signs the user in with credentials, sends a text message and reports what
 * came back through [print].
 */
package com.talvotra.example

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.getData
import com.talvotra.ChatSDK
import com.talvotra.GroupConfig
import com.talvotra.api.ChatConnectionListener
import com.talvotra.api.ChatConnectionManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.RecentChatListBuilder
import com.talvotra.api.SendMessageListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.models.RecentChat
import com.talvotra.api.network.FlyNetwork
import com.talvotra.models.RecentChatListParams
import kotlinx.coroutines.runBlocking

/**
 * Wraps the SDK calls an embedding app makes. Every outcome is reported as one line through print,
 * and each line starts with a fixed prefix such as "register:", "connection:" or "sent:", so a
 * caller can wait for a given step by checking the lines it has collected.
 */
class ExampleApp(private val print: (String) -> Unit) {

    /**
     * Configures the SDK with the base URL, the licence key and a group configuration that enables
     * group creation, caps groups at 10 members and lets only admins add or remove members. The
     * object that build() returns is not kept here.
     */
    fun build(baseUrl: String, licenseKey: String) {
        ChatSDK.Builder()
            .setDomainBaseUrl(baseUrl)
            .setLicenseKey(licenseKey)
            .setGroupConfiguration(
                GroupConfig.Builder()
                    .enableGroupCreation(true)
                    .setMaximumMembersInAGroup(10)
                    .onlyAdminCanAddOrRemoveMembers(true)
                    .build()
            )
            .build()
    }

    /**
     * The third argument is an empty string. The callback prints one line either way; if refused
     * with no throwable, it reads "refused (null)".
     */
    fun register(userId: String, licenseKey: String) =
        FlyNetwork.registerUser(userId, licenseKey, "", FlyCallback { isSuccess, throwable, _ ->
            print("register: ${if (isSuccess) "accepted" else "refused (${throwable?.message})"}")
        })

    /**
     * The domain is passed twice, in both domain positions. Each of the three connection callbacks
     * prints a line starting with "connection:", so any one of them ends a wait on that prefix.
     */
    fun signIn(userName: String, password: String, domain: String) =
        ChatConnectionManager.initialize(userName, password, domain, domain, 5222, object : ChatConnectionListener {
            override fun onConnected() = print("connection: connected as $userName")
            override fun onDisconnected() = print("connection: disconnected")
            override fun onConnectionNotAuthorized() = print("connection: not authorized")
        })

    fun sendText(toJid: String, text: String, sent: (ChatMessage) -> Unit) =
        FlyMessenger.sendTextMessage(toJid, text, listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) {
                // The line is printed even when isSuccess is false. The sent callback runs
                // whenever a message object came back, success or not, and is skipped only when
                // chatMessage is null.
                print("sent: ${chatMessage?.messageTextContent} to $toJid (${if (isSuccess) "ok" else "failed"})")
                chatMessage?.let(sent)
            }
        })

    fun printMessage(messageId: String) {
        // Reads the stored message by id. If none is found, both fields print as "null", for
        // example "message: null, status null". The status shows only the class name of its
        // object.
        val message = FlyMessenger.getMessageOfId(messageId)
        print("message: ${message?.messageTextContent}, status ${message?.messageStatus?.javaClass?.simpleName}")
    }

    /**
     * runBlocking keeps the calling thread busy until the coroutine body returns. The callback
     * casts its data to List<RecentChat> without a check, so data of another type fails when the
     * loop runs.
     */
    fun printRecentChats() = runBlocking {
        RecentChatListBuilder(RecentChatListParams()).loadRecentChatList(FlyCallback { _, _, data ->
            @Suppress("UNCHECKED_CAST")
            for (chat in data.getData() as List<RecentChat>) {
                print("recent chat: ${chat.jid}: ${chat.lastMessageContent} (${chat.lastMessageStatus})")
            }
        })
    }
}
