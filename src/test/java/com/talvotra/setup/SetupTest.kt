/*
 * Tests that the chat SDK starts from its manifest providers, keeps and checks its configuration,
 * gates features by the server's feature list, and reconnects and delivers events to an open
 * screen and to listeners. Before each test, SdkTest starts the providers and a foreground
 * activity, resets ChatServer and RestState and builds ChatSDK. Each test then drives the SDK's
 * managers and waits with pump or pumpUntil, which idle the main looper and ChatServer. Connection
 * state is read from connectionEvents, where the listener that signIn registers appends
 * "connected:user" or "disconnected:user". Rejected settings are checked by their error code
 * through code.
 */
package com.talvotra.setup

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import com.contus.flycommons.Features
import com.contus.flycommons.FeaturesList
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.talvotra.ChatSDK
import com.talvotra.GroupConfig
import com.talvotra.SdkLifecycleListener
import com.talvotra.activities.FlyBaseActivity
import com.talvotra.api.AvailableFeaturesCallback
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
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import standin.RestState
import java.lang.reflect.Proxy
import java.time.Duration

class SetupTest : SdkTest() {

    /** An app's chat screen: FlyBaseActivity with the AppCompat theme, hearing messages. */
    class Screen : FlyBaseActivity() {
        /**
         * Message texts in arrival order; a test compares the whole list, so a duplicate delivery
         * would fail it.
         */
        val heard = ArrayList<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so it is in place before the activity's
            // window and views are made.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
        }
        override fun onMessageReceived(message: ChatMessage) { heard.add(message.messageTextContent) }
    }

    /**
     * Fails the test unless block throws FlyException, and returns that exception's error code;
     * every rejected input below is expected to give 799.
     */
    private fun code(block: () -> Unit) = assertThrows(FlyException::class.java, block).errorCode

    @Test
    fun providerInitialisesTheSdk() {
        // No test calls an init method: the providers run in startSdk are expected to have
        // initialised ChatManager, and the activity set up there to keep the process in the
        // foreground.
        assertTrue(ChatManager.isInitialised())
        assertTrue(SdkLifecycleListener.isForeground())
        assertTrue(ChatManager.getRecentChats().isEmpty())
    }

    @Test
    fun builderSavesTheConfiguration() {
        val sdk = ChatSDK.Builder().setDomainBaseUrl(baseUrl).setLicenseKey("OtherKey99").setIsTrialLicenceKey(false)
            .setMaximumPinningForRecentChat(6)
            .setGroupConfiguration(GroupConfig.Builder().enableGroupCreation(false).setMaximumMembersInAGroup(300).build())
            .build()
        assertEquals(6, sdk.getMaximumRecentPinChatCount())
        assertFalse(sdk.getGroupConfiguration().enableGroup)
        assertEquals(300, sdk.getGroupConfiguration().maxMembersCount)
        // setIsTrialLicenceKey(false) is expected to show through ChatManager.isTrailLicenceKey.
        assertFalse(ChatManager.isTrailLicenceKey())
        // The profile IV key is expected to equal the licence key SdkTest builds with, not the
        // "OtherKey99" passed to this builder.
        assertEquals(licenseKey, ChatManager.getProfileIVKey())
        // 300 members were accepted above and 301 is rejected, so 300 is the largest count the
        // builder takes.
        assertEquals(799, code { GroupConfig.Builder().setMaximumMembersInAGroup(301).build() })
    }

    @Test
    fun builderRefusesBadUrlsAndKeepsTheSavedIvKey() {
        // An empty URL, baseUrl with its trailing slash removed and an ftp URL are each expected
        // to be rejected.
        for (url in listOf("", baseUrl.removeSuffix("/"), "ftp://127.0.0.1/"))
            assertEquals(799, code { ChatSDK.Builder().setDomainBaseUrl(url).setLicenseKey(licenseKey).build() })
        ChatManager.setMessageIVKey("savedIv")
        // A blank IV key passed to the builder is expected to leave the message IV key saved just
        // before unchanged.
        ChatSDK.Builder().setDomainBaseUrl(baseUrl).setLicenseKey(licenseKey).setIVKey(" ").build()
        assertEquals("savedIv", ChatManager.getMessageIVKey())
    }

    @Test
    fun hostSettingsAreKeptAndChecked() {
        ChatManager.setUserProfileName("Alice")
        ChatManager.setMediaFolderName("Media")
        ChatManager.setMediaEncryption(true)
        ChatManager.enableMobileNumberLogin(true)
        ChatManager.setUserCountryISOCode("IN")
        assertEquals("Alice", ChatManager.getUserProfileName())
        assertEquals("Media", ChatManager.getMediaFolderName())
        assertTrue(ChatManager.getMediaEncryption())
        assertEquals("IN", ChatManager.getUserCountryISOCode())
        // A 33-character name, a four-letter country code and an empty folder name are each
        // expected to be rejected.
        assertEquals(799, code { ChatManager.setUserProfileName("a".repeat(33)) })
        assertEquals(799, code { ChatManager.setUserCountryISOCode("INDI") })
        assertEquals(799, code { ChatManager.setMediaFolderName("") })
    }

    @Test
    fun featureListFromTheServerGatesAnAttachment() {
        // Before any feature list arrives from the server, every FeaturesList value is expected to
        // be available.
        assertTrue(FeaturesList.values().all { ChatManager.validateFeatureAvailability(it) })
        // Only these three flags are set; every other Features field keeps Java's default false,
        // so image attachment is off.
        RestState.features = Features().apply {
            isGroupChatEnabled = true; isAttachmentEnabled = true; isVideoAttachmentEnabled = true
        }
        signIn("alice")
        val told = ArrayList<Boolean>()
        // The callback is registered after sign-in and before the request below, so it records the
        // list that this request brings.
        ChatManager.setAvailableFeaturesCallback(object : AvailableFeaturesCallback {
            override fun onUpdateAvailableFeatures(features: Features) { told.add(features.isImageAttachmentEnabled) }
        })
        var answered = false
        FlyNetwork.getConfigurationSettings(FlyCallback { isSuccess, _, _ -> answered = isSuccess })
        // Waits for both the request's success and at least one callback, since either may come
        // first.
        pumpUntil { answered && told.isNotEmpty() }
        // Exactly one callback is expected, and it reports image attachment off.
        assertEquals(listOf(false), told)
        assertFalse(ChatManager.validateFeatureAvailability(FeaturesList.IMAGE_ATTACHMENT))
        assertTrue(ChatManager.validateFeatureAvailability(FeaturesList.VIDEO_ATTACHMENT))
        assertTrue(ChatManager.getAvailableFeatures().isGroupChatEnabled)
    }

    @Test
    fun networkChangeReconnects() {
        signIn("alice")
        ChatManager.disconnect()
        pumpUntil { !FlyXMPP.isConnected() }
        // The reconnect is triggered by this connectivity broadcast alone, after an explicit
        // disconnect.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Advances the main looper's clock by one second so work posted with a delay of up to a
        // second runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pumpUntil { FlyXMPP.isConnectedAndAuthenticated() }
        // The listener from signIn is still registered, so the reconnect must add a fresh
        // "connected:alice" at the end.
        pumpUntil { connectionEvents.last() == "connected:alice" }
    }

    @Test
    fun openScreenDisconnectsWhenTheNetworkIsLostAndReconnectsWhenItIsBack() {
        signIn("alice")
        Robolectric.buildActivity(Screen::class.java).setup()
        pump()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // single fails the test unless opening Screen registered exactly one network callback.
        val screenCallback = shadowOf(connectivity).networkCallbacks.single()
        // The callback is called directly with the current network; the screen's loss handling is
        // expected to disconnect alice.
        screenCallback.onLost(connectivity.activeNetwork!!)
        pumpUntil { connectionEvents.last() == "disconnected:alice" }
        screenCallback.onAvailable(connectivity.activeNetwork!!)
        pumpUntil { connectionEvents.last() == "connected:alice" }
    }

    @Test
    fun openScreenHearsAMessageFromAnotherUser() {
        // Bob sends while alice is offline; Screen is opened before alice signs in, so it must
        // receive the message when alice connects.
        signIn("bob")
        var sent = false
        FlyMessenger.sendTextMessage(jid("alice"), "hi alice", listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = isSuccess }
        })
        pumpUntil { sent }
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // signIn switches to alice's own database and connection, so the message reaches alice
        // from the server.
        signIn("alice")
        pumpUntil { screen.heard == listOf("hi alice") }
    }

    @Test
    fun attachedListenersHearEventsAndDetachedOnesDoNot() {
        val heard = ArrayList<String>()
        val connection = object : ChatConnectionListener {
            override fun onConnected() { heard.add("connected") }
            override fun onDisconnected() { heard.add("disconnected") }
            override fun onConnectionNotAuthorized() { heard.add("notAuthorized") }
        }
        // Every ProfileEventsListener method does nothing except onAdminBlockedOtherUser, which
        // records the blocked user.
        val profile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProfileEventsListener::class.java)) { _, m, args ->
            if (m.name == "onAdminBlockedOtherUser") heard.add("adminBlocked:${args[0]}")
        } as ProfileEventsListener
        ChatConnectionManager.addChatConnectionListener(connection)
        ChatEventsManager.attachProfileEventsListener(profile)
        signIn("alice")
        ChatServer.adminBlock(jid("bob"), true)
        // Two entries are expected here: "connected" from signIn and the block of bob.
        pumpUntil { heard.size == 2 }
        ChatConnectionManager.removeChatConnectionListener(connection)
        ChatEventsManager.detachProfileEventsListener(profile)
        // After detaching, carol's block and the disconnect must not reach either listener.
        ChatServer.adminBlock(jid("carol"), true)
        ChatManager.disconnect()
        // Waits on signIn's own listener, which is still attached, so the disconnect has been
        // delivered before heard is checked.
        pumpUntil { connectionEvents.last() == "disconnected:alice" }
        assertEquals(listOf("connected", "adminBlocked:${jid("bob")}"), heard)
    }
}
