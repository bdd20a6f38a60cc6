/*
 * Covers rosters and user lists, device contact sync, blocking, admin blocks, reports, last seen
 * and typing states. Each test signs users in one after another and then acts as the last one
 * signed in. Outcomes are checked on three sides: profile events recorded by ContactsBase, the
 * SDK's stored profiles and offline actions, and what ChatServer and RestState hold. lastSeen
 * turns the listener-based lookup into a string and folds failures into it.
 */
package com.talvotra.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.contus.flycommons.ChatTypeEnum
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flynetwork.model.moderation.ReportUser
import com.contus.xmpp.FlyXMPP
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.GroupManager
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.ProfileEventsListener
import com.talvotra.api.chat.TypingEventListener
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.network.FlyNetwork
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.jivesoftware.smackx.chatstates.ChatState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import standin.RestState
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs J3 to J9: roster and user lists, contact sync, blocking, admin block, report, last seen, typing. */
class ContactsTest : ContactsBase() {

    /** The device's contacts: one row, as the contacts provider's Data table gives it. */
    class DeviceContacts : ContentProvider() {
        /**
         * Answers every query with the same single row, its three values matched in order to
         * whatever projection is asked for, whatever the uri or selection.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf("Bob", "+91 98765 43210", 1)) }
        /**
         * Writes do nothing and report zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }


    /**
     * Casts the answer's data unchecked to a list of ProfileDetails and keeps only the jids.
     */
    @Suppress("UNCHECKED_CAST")
    private fun jids(answer: Answer) = (FlyExtensions.getData(answer.data) as List<ProfileDetails>).map { it.jid }

    /**
     * A failure comes back as "failed: " plus its message, so callers tell failures apart with
     * startsWith.
     */
    private fun lastSeen(jid: String): String {
        var seen: String? = null
        ContactManager.getUserLastSeenTime(jid, object : ContactManager.LastSeenListener {
            override fun onSuccess(lastSeenTime: String) { seen = lastSeenTime }
            override fun onFailure(message: String) { seen = "failed: $message" }
        })
        pumpUntil { seen != null }
        return seen!!
    }

    @Test
    fun rosterRegisteredUsersFriendsListAndUserList() {
        // Bob and carol sign in first so they are registered before alice fetches her roster.
        signIn("bob"); signIn("carol"); signIn("alice")
        listenToProfileEvents()
        ContactManager.getRoster()
        // Fetching the roster reports usersProfilesFetched with no argument.
        pumpUntil { "usersProfilesFetched:null" in events }
        assertEquals("live_contact", ContactManager.getProfileDetails(jid("carol"))!!.contactType)
        assertEquals(setOf(jid("bob"), jid("carol")), jids(call { FlyCore.getRegisteredUsers(true, it) }).toSet())
        assertEquals(setOf(jid("bob"), jid("carol")), jids(call { FlyCore.getFriendsList(it) }).toSet())
        // With two other users, asking with 2 and 1 returns carol alone and total_pages 2, which
        // fits one user per page with carol on the second.
        val page = call { FlyNetwork.getUserList("", 2, 1, it) }
        assertEquals(listOf(jid("carol")), jids(page))
        assertEquals(2, page.data["total_pages"])
        // A user who signs in after alice's notice to all rosters fetches and stores her profile.
        signIn("dave"); signIn("alice")
        // Alice notifies all rosters while dave is already registered; dave then signs in and
        // waits for her profile.
        ContactManager.sendNotifyAllRosters()
        signIn("dave")
        pumpUntil(5_000) { ContactManager.getProfileDetails(jid("alice")) != null }
    }

    @Test
    fun deviceContactsAreSyncedAndTheSyncRevokedOffline() {
        // Bob's jid is the digits of the device row: "+91 98765 43210" with country code IN gives
        // 919876543210.
        val bob = "919876543210@$domain"
        signIn("919876543210"); signIn("alice")
        listenToProfileEvents()
        // Registers DeviceContacts under the contacts authority and grants the permission, so the
        // sync can read the row.
        Robolectric.buildContentProvider(DeviceContacts::class.java).create(ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        ChatManager.setUserCountryISOCode("IN")
        FlyCore.syncContacts(true)
        pumpUntil { "onContactSyncComplete:true" in events && ContactManager.getProfileDetails(bob)?.contactType == "live_contact" }
        // The server stores alice's contacts as bare numbers.
        assertEquals(setOf("919876543210"), RestState.contacts[jid("alice")])
        ChatManager.disconnect()
        pumpUntil { !FlyXMPP.isConnected() }
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS)
        // Offline and without permission, revoking the sync is queued as exactly one offline
        // action of the revoke type.
        FlyCore.syncContacts(false)
        assertEquals(1, FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.revoke.contact.sync").size)
        signIn("alice")
        // Signing alice back in runs the queued revoke: her contact list on the server empties and
        // no offline action is left.
        pumpUntil { RestState.contacts[jid("alice")]!!.isEmpty() && FlyDatabaseManager.OFFLINE_ACTION.getOfflineActions().isEmpty() }
    }

    @Test
    fun blockAndUnblockReachBothUsersFillTheBlockedListsAndBlockSends() {
        signIn("bob"); signIn("alice")
        listenToProfileEvents()
        // Fetches bob's profile first so a local profile exists for the block to mark.
        call { ContactManager.getUserProfile(jid("bob"), true, false, it) }
        FlyCore.blockUser(jid("bob"))
        pumpUntil { "blockedThisUser:${jid("bob")}" in events && "usersIBlockedListFetched:[${jid("bob")}]" in events }
        assertTrue(ContactManager.getProfileDetails(jid("bob"))!!.isBlocked)
        // A send to a blocked user fails.
        assertFalse(sendText(jid("bob"), "still there?"))
        assertEquals(listOf(jid("bob")), jids(call { FlyCore.getUsersIBlocked(it) }))
        signIn("bob")
        pumpUntil { "userBlockedMe:${jid("alice")}" in events }
        // The blocked send never reached the server.
        assertTrue(ChatServer.messages.isEmpty())
        assertTrue(ContactManager.getProfileDetails(jid("alice"))!!.isBlockedMe)
        call { ContactManager.getUserProfile(jid("alice"), true, false, it) }
        // Bob's fetch of alice's profile reports her in the list of users who blocked him.
        pumpUntil { "usersWhoBlockedMeListFetched:[alice]" in events }
        signIn("alice")
        FlyCore.unblockUser(jid("bob"))
        // Unblocking clears the flag on alice's side, and bob's side then clears isBlockedMe.
        pumpUntil { "unblockedThisUser:${jid("bob")}" in events && ContactManager.getProfileDetails(jid("bob"))?.isBlocked == false }
        signIn("bob")
        pumpUntil { "userUnBlockedMe:${jid("alice")}" in events && !ContactManager.getProfileDetails(jid("alice"))!!.isBlockedMe }
    }

    @Test
    fun adminBlockOfAUserAndAGroupEmptiesTheUsersLastSeen() {
        signIn("bob"); signIn("alice")
        listenToProfileEvents()
        // Creates the only group, so the first key of ChatServer.groups is its jid.
        assertTrue(call { GroupManager.createGroup("Team", listOf(jid("bob"), jid("carol")), "", it) }.ok)
        val group = ChatServer.groups.keys.first()
        call { ContactManager.getUserProfile(jid("bob"), true, false, it) }
        // Bob was last seen an hour ago, so before the block his last seen is not empty.
        ChatServer.lastSeen[jid("bob")] = System.currentTimeMillis() - 3_600_000
        assertTrue(lastSeen(jid("bob")).isNotEmpty())
        // ChatServer pushes admin blocks for both a user and a group; each one arrives as its own
        // event.
        ChatServer.adminBlock(jid("bob"), true)
        ChatServer.adminBlock(group, true)
        pumpUntil { "onAdminBlockedOtherUser:${jid("bob")}" in events && "onAdminBlockedOtherUser:$group" in events }
        assertTrue(ContactManager.getProfileDetails(jid("bob"))!!.isAdminBlocked)
        assertTrue(ContactManager.getProfileDetails(group)!!.isAdminBlocked)
        // Fetching bob's profile again from the server keeps him marked as admin blocked.
        call { ContactManager.getUserProfile(jid("bob"), true, false, it) }
        assertTrue(ContactManager.getProfileDetails(jid("bob"))!!.isAdminBlocked)
        // An admin blocked user's last seen comes back empty.
        assertEquals("", lastSeen(jid("bob")))
    }

    @Test
    fun reportAUserOrAGroup() {
        signIn("bob"); signIn("alice")
        assertTrue(call { FlyNetwork.reportUserOrGroup(ReportUser(jid("bob"), "chat", listOf()), it) }.ok)
        // The server records exactly one report, addressed to bob.
        assertEquals(jid("bob"), (RestState.records.single { it.kind == "report" }.payload as ReportUser).reportTo)
        // Reporting an unknown user fails.
        assertFalse(call { FlyNetwork.reportUserOrGroup(ReportUser(jid("nobody"), "chat", listOf()), it) }.ok)
    }

    @Test
    fun lastSeenAndPresenceOfAUserWhoSignedOut() {
        signIn("bob")
        listenToProfileEvents()
        signIn("alice")
        // The listener is attached while bob is signed in; alice's signIn then produces
        // userWentOffline for bob.
        pumpUntil { "userWentOffline:${jid("bob")}" in events }
        // Asking for your own last seen gives "Online".
        assertEquals("Online", lastSeen(jid("alice")))
        ChatServer.lastSeen[jid("bob")] = System.currentTimeMillis() - 3_600_000
        // Bob's last seen is some other text that is neither empty nor a failure.
        assertTrue(lastSeen(jid("bob")).let { it.isNotEmpty() && it != "Online" && !it.startsWith("failed") })
        assertTrue(lastSeen(jid("nobody")).startsWith("failed"))
    }

    @Test
    fun typingStatusIsSentOncePerStateAndReceivedInChatsAndGroups() {
        signIn("bob"); signIn("alice")
        assertTrue(call { GroupManager.createGroup("Team", listOf(jid("bob"), jid("carol")), "", it) }.ok)
        val group = ChatServer.groups.keys.first()
        // The second composing for bob is not sent, since his state is already composing; after
        // gone, composing is sent again, so five calls make four entries.
        ChatManager.sendTypingStatus(jid("bob"), ChatTypeEnum.chat)
        ChatManager.sendTypingStatus(jid("bob"), ChatTypeEnum.chat)
        ChatManager.sendTypingStatus(group, ChatTypeEnum.groupchat)
        ChatManager.sendTypingGoneStatus(jid("bob"), ChatTypeEnum.chat)
        ChatManager.sendTypingStatus(jid("bob"), ChatTypeEnum.chat)
        pump()
        val a = jid("alice")
        // Entries read sender, ">", target, ":" and state, in the order they were sent.
        assertEquals(listOf("$a>${jid("bob")}:composing", "$a>$group:composing", "$a>${jid("bob")}:gone", "$a>${jid("bob")}:composing"),
            ChatServer.chatStates)
        signIn("bob")
        val typing = CopyOnWriteArrayList<String>()
        ChatEventsManager.attachTypingEventListener(object : TypingEventListener {
            override fun setTypingStatus(singleOrGroupJid: String, userId: String, composing: String) { typing.add("$singleOrGroupJid|$userId|$composing") }
        })
        ChatServer.typing(a, jid("bob"), ChatState.composing)
        ChatServer.typing(a, group, ChatState.paused)
        pumpUntil { typing.size == 2 }
        // In a one-to-one chat the user id is empty; in a group it names the sender, as in the
        // group's paused entry.
        assertEquals(listOf("$a||composing", "$group|$a|paused"), typing)
    }
}
