/*
 * Builds an outgoing auto-reply that carries the busy-status text stored in shared preferences,
 * then sends it on the main looper after a 500 ms delay. The reply is timed just after the message
 * it answers.
 */
package com.talvotra.api

import android.os.Handler
import android.os.Looper
import com.contus.flycommons.SharedPreferenceManager
import com.talvotra.model.Message
import com.talvotra.model.MessageDetail

class UserBusyStatusHandler {
    fun sendUserBusyStatus(chatJid: String, msgTime: String) {
        // The message is built now, so the stored text is read at call time rather than at send
        // time.
        val busyMessage = prepareBusyMessage(chatJid,msgTime)
        Handler(Looper.getMainLooper()).postDelayed({
            FlyMessenger.sendMessage(busyMessage)
        }, 500)
    }

    private fun prepareBusyMessage(chatJid: String, msgTime: String) : Message{
        val messageData = SharedPreferenceManager.instance.getString("user_busy_status")
        val AUTO_TEXT = "auto_text"

        val message = Message()
        message.chatUser = chatJid
        message.mid = FlyMessenger.generateMessageId()
        message.msgType = AUTO_TEXT
        // The auto reply is placed just after the message it answers
        message.msgTime = (msgTime.toLong() + 100).toString()
        message.chatType = "chat"
        message.setIsSender(true)
        message.status = "N"
        val messageDetail = MessageDetail(message.mid)
        messageDetail.messageType = AUTO_TEXT
        messageDetail.message = messageData
        message.msgBody = messageDetail
        return message
    }
}
