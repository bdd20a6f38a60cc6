/*
 * The app's chat screen, as an app embedding the SDK writes it: a FlyBaseActivity (which connects
 * its listeners and watches the network) with the AppCompat theme. It prints that it is resumed
 * and what it hears: the connection, and the messages that reach it.
 */
package com.talvotra.example

import android.os.Bundle
import com.talvotra.activities.FlyBaseActivity
import com.talvotra.api.models.ChatMessage

class ExampleScreen : FlyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        println("screen: resumed")
    }

    override fun onConnected() = println("screen: heard connected")

    override fun onDisconnected() = println("screen: heard disconnected")

    override fun onMessageReceived(message: ChatMessage) =
        println("screen: heard message from ${message.senderUserJid}: ${message.messageTextContent}")
}
