package com.talvotra

import com.talvotra.api.FlyMessenger
import com.talvotra.api.MessageStatus
import com.talvotra.api.SendMessageListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : SdkTest() {

    @Test
    fun signInConnects() {
        signIn("alice")
        assertTrue(connectionEvents.contains("connected:alice"))
    }

    @Test
    fun textMessageIsReadByTheOtherUser() {
        signIn("alice")
        var sent: ChatMessage? = null
        FlyMessenger.sendTextMessage(jid("bob"), "hi bob", listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = chatMessage }
        })
        pumpUntil { sent != null && FlyMessenger.getMessageOfId(sent!!.messageId)?.messageStatus == MessageStatus.ACKNOWLEDGED }
        signIn("bob")
        val received = FlyMessenger.getMessageOfId(sent!!.messageId)
        assertEquals("hi bob", received?.messageTextContent)
    }
}
