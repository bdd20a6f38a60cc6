/*
 * Covers the signed-in user's own profile, other users' profiles, status rules, jid checks, busy
 * replies, SMS invites, contact-us messages and feedback. updateMyProfile fills a whole Profile
 * from a name and a status and blocks on the answer through call. Results are read from three
 * places: the Answer's flag, data or error code, the profile events that ContactsBase records, and
 * what ChatServer and RestState store. Several tests sign users in and out between steps, and the
 * busy test also depends on the order of connects and preference changes.
 */
package com.talvotra.contacts

import android.os.Looper
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.FileUploadResponse
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.chat.models.Profile
import com.talvotra.ChatSDK
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.ProfileEventsListener
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.network.FlyNetwork
import com.talvotra.test.SdkTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import standin.RestState
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs J1, J2, J10, J11: my profile, other users' profiles, statuses, invite and feedback. */
class ProfileTest : ContactsBase() {


    private fun updateMyProfile(name: String, status: String, nickName: String? = null) = call {
        ContactManager.updateMyProfile(Profile().also { p -> p.name = name; p.nickName = nickName; p.status = status; p.email = "$name@mail.test"; p.mobileNumber = "919800000001" }, it)
    }

    @Test
    fun myProfileIsUpdatedWithAnImageThatIsThenRemoved() {
        signIn("alice")
        listenToProfileEvents()
        assertTrue(updateMyProfile("Alice", "Reading").ok)
        // No wait is needed here, since the event is already recorded by the time the answer
        // arrives.
        assertTrue("myProfileUpdated:true" in events)
        val image = File.createTempFile("mine", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertTrue(call { ContactManager.updateMyProfileImage(image, it) }.ok)
        val mine = ContactManager.getMyProfileData()
        assertEquals(listOf("Alice", "Reading", "Alice@mail.test", "919800000001"), listOf(mine.name, mine.status, mine.email, mine.mobileNumber))
        // The server stores the uploaded bytes under the image key it set on alice's profile.
        assertArrayEquals(byteArrayOf(1, 2, 3), ChatServer.media[mine.image])
        assertEquals(mine.image, ChatServer.profiles[jid("alice")]!!.image)
        assertTrue(call { ContactManager.removeProfileImage(it) }.ok)
        // Removing the image deletes the stored bytes and leaves the profile image empty.
        assertNull(ChatServer.media[mine.image])
        assertEquals("", ChatServer.profiles[jid("alice")]!!.image)
    }

    @Test
    fun profileUpdatedOfflineIsStoredAndSentOnTheNextConnect() {
        signIn("alice")
        ChatManager.disconnect()
        pumpUntil { !FlyXMPP.isConnected() }
        var queued = false
        // Offline, the update still answers ok and is queued as one profile update action instead.
        ContactManager.updateMyProfile(Profile().also { it.name = "Alice"; it.status = "Offline edit" }, FlyCallback { ok, _, _ -> queued = ok })
        pumpUntil { queued }
        assertEquals(1, FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.profile.update").size)
        assertEquals("", ChatServer.profiles[jid("alice")]!!.status)
        signIn("alice")
        // Reconnecting drains the queue, and after that both the server and the local copy hold
        // the new status.
        pumpUntil { FlyDatabaseManager.OFFLINE_ACTION.getOfflineActions().isEmpty() }
        assertEquals("Offline edit", ChatServer.profiles[jid("alice")]!!.status)
        assertEquals("Offline edit", ContactManager.getMyProfileData().status)
    }

    @Test
    fun statusIsRefusedWhenEmptyOrLongerThan140CharactersCountingAnEmojiAsOne() {
        signIn("alice")
        // Each emoji is two UTF-16 chars, so this status is 280 chars long yet counts as 140 and
        // is accepted.
        assertTrue(updateMyProfile("Alice", "\uD83D\uDE00".repeat(140)).ok)
        for (status in listOf("a".repeat(141), "")) {
            val refused = updateMyProfile("Alice", status)
            // Both 141 chars and an empty status are refused with error code 799.
            assertEquals(799, (refused.error as FlyException).errorCode)
        }
        // Refused updates leave the server's status untouched.
        assertEquals("\uD83D\uDE00".repeat(140), ChatServer.profiles[jid("alice")]!!.status)
    }

    @Test
    fun anotherUsersProfileFromTheServerAndLocallyWithItsDisplayName() {
        signIn("bob")
        updateMyProfile("Robert", "Hello", nickName = "Bob")
        signIn("alice")
        listenToProfileEvents()
        val fetched = call { ContactManager.getUserProfile(jid("bob"), true, false, it) }
        val bob = FlyExtensions.getData(fetched.data) as ProfileDetails
        // A fetch from the server carries nickname, name and status together.
        assertEquals(listOf("Bob", "Robert", "Hello"), listOf(bob.nickName, bob.name, bob.status))
        assertTrue("userProfileFetched:${jid("bob")}" in events)
        // Passing false reads the stored copy, which already holds the fetched status.
        val local = FlyExtensions.getData(call { ContactManager.getUserProfile(jid("bob"), false, false, it) }.data) as ProfileDetails
        assertEquals("Hello", local.status)
        assertEquals("Robert", ContactManager.getDisplayName(jid("bob")))
        // Rebuilding the SDK with setIsTrialLicenceKey(false) switches the display name from bob's
        // name to his nickname.
        ChatSDK.Builder().setDomainBaseUrl(baseUrl).setLicenseKey(licenseKey).setIsTrialLicenceKey(false).build()
        assertEquals("Bob", ContactManager.getDisplayName(jid("bob")))
        // An unknown jid that was never fetched fails with error code 807.
        assertEquals(807, (call { ContactManager.getUserProfile(jid("nobody"), false, false, it) }.error as FlyException).errorCode)
    }

    @Test
    fun invalidJidsAreRefused() {
        signIn("alice")
        for (request in listOf<() -> Unit>({ ContactManager.getUserProfile("bob", true, false) { _, _, _ -> } },
            { FlyCore.blockUser("bob") }, { sendText("bob@", "hi") })) {
            // Invalid jids throw FlyException 803 straight from the call, not through a callback.
            assertEquals(803, runCatching(request).exceptionOrNull().let { it as FlyException }.errorCode)
        }
        var failure: String? = null
        ContactManager.getUserLastSeenTime("bob", object : ContactManager.LastSeenListener {
            override fun onSuccess(lastSeenTime: String) {}
            override fun onFailure(message: String) { failure = message }
        })
        // The last-seen failure is given synchronously, since nothing is pumped before the check.
        assertEquals("Given jid is not valid", failure)
    }

    @Test
    fun profileStatusIsStoredFromMyServerProfileAndBusyStatusAnswersMessages() {
        signIn("alice")
        updateMyProfile("Alice", "At the gym")
        assertTrue(call { ContactManager.getUserProfile(jid("alice"), true, false, it) }.ok)
        // After fetching her own profile from the server, alice's status list holds that one
        // status, marked as current.
        assertEquals(listOf("At the gym" to true), FlyCore.getProfileStatusList().map { it.status to it.isCurrentStatus })
        FlyCore.setMyBusyStatus("In a meeting")
        FlyCore.enableDisableBusyStatus(true)
        // While busy is on, sending fails.
        assertFalse(sendText(jid("bob"), "hi"))
        FlyCore.enableDisableBusyStatus(false) // the two users share the preferences here: off on bob's turn
        signIn("bob")
        assertTrue(sendText(jid("alice"), "are you there?"))
        ChatManager.disconnect()
        pumpUntil { !FlyXMPP.isConnected() }
        FlyCore.enableDisableBusyStatus(true)
        signIn("alice")
        pumpUntil { // the busy reply goes out half a second after the message came
            // Each check moves the main looper on by 100 ms, so the delayed busy reply gets its
            // chance to go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ChatServer.messages.values.any { it.from == jid("alice") }
        }
        // Busy is switched off again before bob signs in, since the preferences are shared.
        FlyCore.enableDisableBusyStatus(false)
        signIn("bob")
        // Bob finds the busy message among alice's replies.
        pumpUntil { FlyMessenger.getMessagesOfJid(jid("alice")).any { it.messageTextContent == "In a meeting" } }
    }

    @Test
    fun inviteBySmsContactUsAndFeedbackWithAFile() {
        signIn("alice")
        ContactManager.inviteUserViaSMS("+919876543210", "Join me")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The SMS invite opens an activity with an smsto uri for the number and the message as
        // sms_body.
        assertEquals("smsto:+919876543210", intent.dataString)
        assertEquals("Join me", intent.getStringExtra("sms_body"))
        assertTrue(call { ContactManager.sendContactUsInfo("Idea", "More themes", it) }.ok)
        val file = File.createTempFile("log", ".txt").apply { writeText("trace") }
        val uploaded = call { FlyNetwork.uploadFeedBackFile(file.path, it) }
        // Uploading the file answers with a token that the feedback then refers to.
        val token = (FlyExtensions.getData(uploaded.data) as FileUploadResponse).data.fileToken
        assertTrue(call { FlyNetwork.sendFeedback("Crash on start", token, "1.0", it) }.ok)
        // Only contact-us and feedback are recorded, in that order; the upload isn't among these
        // records.
        assertEquals(listOf("contactUs", "feedback"), RestState.records.map { it.kind })
        assertEquals("trace", String(ChatServer.media[token]!!))
        // A contact-us message with an empty title is refused.
        assertFalse(call { ContactManager.sendContactUsInfo("", "no title", it) }.ok)
    }
}
