/*
 * Covers the session: registration refusal, sign-in, disconnect and reconnect, and the ways the
 * SDK signs a user out. A dynamic proxy implements ProfileEventsListener and records only logout
 * and admin-block calls with their arguments, which assertSignedOut compares after waiting for the
 * connection to close and the expected activity start. rest turns a FlyCallback into a success
 * flag paired with the error or the unwrapped data, pumping until it answers.
 */
package com.talvotra.setup

import android.app.Activity
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.talvotra.ChatSDK
import com.talvotra.api.ChatConnectionListener
import com.talvotra.api.ChatConnectionManager
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.ProfileEventsListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.network.FlyNetwork
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import standin.RestState
import java.lang.reflect.Proxy

class SessionTest : SdkTest() {
    /**
     * Empty activity set as the start activity, so a sign-out is checked by the launched
     * component's class name.
     */
    class StartActivity : Activity()

    private val profileEvents = ArrayList<String>()

    @Before
    fun listen() {
        ChatManager.startActivity = StartActivity::class.java
        /**
         * Calls to other listener methods do nothing; the handler returns null, which is valid
         * only for methods returning nothing or an object.
         */
        ChatEventsManager.attachProfileEventsListener(Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(ProfileEventsListener::class.java)) { _, m, args ->
            if (m.name == "onLoggedOut" || m.name == "onAdminBlockedUser") synchronized(profileEvents) {
                // Recorded as name(args), e.g. onAdminBlockedUser(jid,true), the form
                // assertSignedOut expects.
                profileEvents.add(m.name + args.orEmpty().joinToString(",", "(", ")"))
            }
        } as ProfileEventsListener)
    }

    private fun rest(call: (FlyCallback) -> Unit): Pair<Boolean, Any?> {
        var result: Pair<Boolean, Any?>? = null
        // The error is kept if present, else the data unwrapped by getData.
        call(FlyCallback { isSuccess, throwable, data -> result = isSuccess to (throwable ?: FlyExtensions.getData(data)) })
        pumpUntil { result != null }
        return result!!
    }

    /** Signed out by the SDK: credentials gone, connection closed, the app sent to its start activity. */
    private fun assertSignedOut(event: String = "onLoggedOut()") {
        // Only a plain logout launches the start activity; for an admin block no activity may be
        // started.
        val toStart = if (event == "onLoggedOut()") StartActivity::class.java.name else null
        val app = shadowOf(RuntimeEnvironment.getApplication())
        pumpUntil { profileEvents.isNotEmpty() && !FlyXMPP.isConnected() && app.peekNextStartedActivity()?.component?.className == toStart }
        assertEquals(listOf(event), profileEvents)
        assertEquals("", ChatManager.getCurrentUserJid())
        assertFalse(SharedPreferenceManager.instance.getBoolean("is_logged_in"))
    }

    private fun sendText(to: String) {
        var sent: ChatMessage? = null
        FlyMessenger.sendTextMessage(to, "hi", listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = chatMessage }
        })
        pumpUntil { sent != null && ChatManager.getRecentChats().isNotEmpty() }
    }

    @Test
    fun registerIsRefusedAndSignInWithCredentialsConnects() {
        // Registration is refused with 403, and connect returns false before the SDK is built.
        val (registered, error) = rest { FlyNetwork.registerUser("alice", licenseKey, "", it) }
        assertFalse(registered)
        assertEquals(403, (error as FlyException).errorCode)
        assertFalse(ChatManager.connect())
        // Building the SDK with the base url and license key makes sign-in possible.
        ChatSDK.Builder().setDomainBaseUrl(baseUrl).setLicenseKey(licenseKey).setIsTrialLicenceKey(false).build()
        signIn("alice")
        assertEquals(listOf("connected:alice"), connectionEvents)
        assertEquals(jid("alice"), ChatManager.getCurrentUserJid())
        assertEquals(jid("alice"), ChatServer.signedIn)
    }

    @Test
    fun disconnectAndConnectAgain() {
        signIn("alice")
        ChatManager.disconnect()
        pumpUntil { connectionEvents.size == 2 }
        assertNull(ChatServer.signedIn)
        var connected = false
        assertTrue(ChatManager.connect(object : ChatConnectionListener {
            override fun onConnected() { connected = true }
            override fun onDisconnected() {}
            override fun onConnectionNotAuthorized() {}
        }))
        pumpUntil { connected }
        assertEquals(listOf("connected:alice", "disconnected:alice"), connectionEvents)
        assertEquals(jid("alice"), ChatServer.signedIn)
        // connect returns false while already connected.
        assertFalse(ChatManager.connect())
    }

    @Test
    fun emptyCredentialsStayLocalAndARefusedPasswordSignsOut() {
        // With these credentials connect returns false, and no event or server user appears.
        signIn("alice", "")
        assertFalse(ChatManager.connect())
        pump()
        assertTrue(connectionEvents.isEmpty() && ChatServer.users.isEmpty())
        signIn("alice")
        ChatManager.disconnect()
        pumpUntil { !FlyXMPP.isConnected() }
        var notAuthorized = false
        // A wrong password on a direct connection is not authorized, which signs alice out.
        ChatConnectionManager.initialize("alice", "wrong", domain, domain, 5222, object : ChatConnectionListener {
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun onConnectionNotAuthorized() { notAuthorized = true }
        })
        pumpUntil { notAuthorized }
        assertSignedOut()
    }

    @Test
    fun signInElsewhereSignsOut() {
        signIn("alice")
        sendText(jid("bob"))
        // A session for alice on another device signs this one out; her local recent chat stays.
        ChatServer.startSession(jid("alice"), "other-device")
        assertSignedOut()
        assertEquals(1, ChatManager.getRecentChats().size)
        signIn("alice")
        assertEquals(jid("alice"), ChatServer.signedIn)
    }

    @Test
    fun adminBlockSignsOut() {
        ChatManager.setUserProfileName("Alice")
        signIn("alice")
        // Admin block reports alice's jid and true, and starts no activity.
        ChatServer.adminBlock(jid("alice"), true)
        assertSignedOut("onAdminBlockedUser(${jid("alice")},true)")
    }

    @Test
    fun logoutAndDeleteAccount() {
        signIn("alice")
        // Logout removes the token just registered from RestState.
        assertTrue(rest { FlyNetwork.updateFirebaseToken("token-1", it) }.first)
        assertTrue(rest { FlyNetwork.logout(it) }.first)
        assertFalse(RestState.fcmTokens.containsKey(jid("alice")))
        sendText(jid("bob"))
        // Deleting the account removes the user from ChatServer, signs out and clears the recent
        // chats.
        assertTrue(rest { FlyNetwork.deleteAccount("reason", "feedback", it) }.first)
        assertFalse(ChatServer.users.containsKey("alice"))
        assertSignedOut()
        assertTrue(ChatManager.getRecentChats().isEmpty())
    }

    @Test
    fun configurationAndServerTime() {
        signIn("alice")
        val (ok, settings) = rest { FlyNetwork.getConfigurationSettings(it) }
        assertTrue(ok)
        assertEquals("alice", (settings as Map<*, *>)["username"])
        FlyMessenger.getServerTime()
        // The test waits for the offset flag and then checks that a request start time was stored.
        pumpUntil { SharedPreferenceManager.instance.getBoolean("time_offset_set") }
        assertTrue(SharedPreferenceManager.instance.getString("time_offset_request_start").isNotEmpty())
    }
}
