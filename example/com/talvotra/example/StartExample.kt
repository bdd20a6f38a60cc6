/*
 * The start: Robolectric plays Android, the host. It starts the app process (which creates the
 * manifest's ChatSdkInitProvider, so ChatManager.init runs) and brings the app's screen
 * (ExampleScreen) to the foreground, with the stand-in chat server's REST side on 127.0.0.1, then
 * runs the app's part in ExampleApp and prints what came back.
 * Run it with: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.talvotra.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.talvotra.api.ChatManager
import com.talvotra.api.ChatSdkInitProvider
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import standin.RestServer

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // Android creates the manifest's providers when the app process starts, then the app's
        // screen (ExampleScreen) comes to the foreground.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talvotra.androidx-startup")
        Robolectric.setupContentProvider(ChatSdkInitProvider::class.java, "com.talvotra.chatsdkinitprovider")
        Robolectric.buildActivity(ExampleScreen::class.java).setup()
        val baseUrl = RestServer.start()
        try {
            val lines = ArrayList<String>()
            val app = ExampleApp { line -> println(line); lines.add(line) }
            println("init: ChatManager.init ran for ${ChatManager.applicationContext.packageName}")
            app.build(baseUrl, "Ex4mpleLicenceKey")
            app.register("alice", "Ex4mpleLicenceKey")
            pumpUntil { lines.any { it.startsWith("register:") } }
            app.signIn("alice", "alice-secret", "chat.example")
            pumpUntil { lines.any { it.startsWith("connection:") } }
            var sentId: String? = null
            app.sendText("bob@chat.example", "Hello Bob") { sentId = it.messageId }
            pumpUntil { sentId != null }
            app.printMessage(sentId!!)
            app.printRecentChats()
        } finally {
            RestServer.stop()
        }
    }

    private fun pumpUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            ChatServer.awaitIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }
}
