/*
 * Covers the successful paths of `GroupManager` against ChatServer. These include creating with an
 * image file or URL, creating offline then pushing or dropping the group, and fetching profiles,
 * group lists and members. They also include adding, removing and promoting members, leaving and
 * deleting, renaming and changing the icon online and offline, and local queries. A final test
 * checks how bob applies changes alice makes on the server. Most tests call `signInAll` and
 * `newGroup`, then compare the SDK's answers with `ChatServer.groups` and `ChatServer.media`.
 */
package com.talvotra.groups

import com.contus.flycommons.getData
import com.contus.xmpp.chat.models.CreateGroupModel
import com.contus.xmpp.chat.models.Profile
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.FlyCore
import com.talvotra.api.FlyMessenger
import com.talvotra.api.GroupManager
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import standin.ChatServer
import java.io.File

class GroupTest : GroupBase() {

    /**
     * Writes the same three bytes on each call, overwriting the file.
     */
    private fun imageFile() = File(RuntimeEnvironment.getApplication().cacheDir, "group.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    private fun offlineActions(type: String) = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType(type)

    @Test
    fun createGroupOnlineWithImageFileOrUrl() {
        signInAll()
        assertTrue(call { GroupManager.createGroup("Pics", listOf(jid("bob"), jid("carol")), imageFile(), it) }.ok)
        pump()
        val withFile = ChatServer.groups.values.single()
        // Compared as a list, so the order alice, bob, carol is checked as well as the membership.
        assertEquals(listOf(jid("alice"), jid("bob"), jid("carol")), withFile.members.keys.toList())
        // The server stores the uploaded image as a key into `ChatServer.media`, whose bytes must
        // equal the file's.
        assertArrayEquals(byteArrayOf(1, 2, 3), ChatServer.media[withFile.image])
        assertTrue(call { GroupManager.createGroup("Url", listOf(jid("bob"), jid("dave")), "https://img.test/u.png", it) }.ok)
        pump()
        // Two groups exist by now, so the URL group is picked by name.
        assertEquals("https://img.test/u.png", ChatServer.groups.values.single { it.name == "Url" }.image)
    }

    @Test
    fun createGroupOfflineThenOnlineOrDeleted() {
        signInAll()
        network(false)
        // Both creations answer success while offline; each is kept as a stored create action with
        // a local profile.
        val stored = call { GroupManager.createGroup("Later", listOf(jid("bob"), jid("carol")), "", it) }
        val dropped = call { GroupManager.createGroup("Never", listOf(jid("bob"), jid("carol")), "", it) }
        assertTrue(stored.ok && dropped.ok)
        val laterJid = (stored.data.getData() as CreateGroupModel).groupId + "@mix.$domain"
        val neverJid = (dropped.data.getData() as CreateGroupModel).groupId + "@mix.$domain"
        // Two actions are stored, the server has no group yet, and the local profile already
        // carries the name.
        assertEquals(2, offlineActions("com.contus.create.group").size)
        assertEquals("Later", ContactManager.getProfileDetails(laterJid)!!.nickName)
        assertTrue(ChatServer.groups.isEmpty())
        network(true)
        // Pushes only "Later" to the server once the network is back.
        val online = call { GroupManager.createOfflineGroupInOnline(laterJid, it) }
        assertTrue(online.error?.toString(), online.ok)
        pump()
        assertEquals(listOf(jid("alice"), jid("bob"), jid("carol")), ChatServer.groups[laterJid]!!.members.keys.toList())
        GroupManager.deleteOfflineGroup(neverJid)
        // Waits until neither create action remains: "Later"'s after its push and "Never"'s after
        // `deleteOfflineGroup`.
        pumpUntil { offlineActions("com.contus.create.group").isEmpty() }
        // Only the pushed group reaches the server.
        assertEquals(listOf("Later"), ChatServer.groups.values.map { it.name })
    }

    @Test
    fun groupProfileAndAllGroups() {
        signInAll()
        val groupJid = newGroup()
        // The flag selects a server fetch (true) or the local copy (false); both must give the
        // name.
        val fetched = call { GroupManager.getGroupProfile(groupJid, true, it) }
        assertEquals("Team", (fetched.data.getData() as ProfileDetails).nickName)
        assertEquals("Team", (call { GroupManager.getGroupProfile(groupJid, false, it) }.data.getData() as ProfileDetails).nickName)
        events.clear()
        // `events` is cleared before bob signs in, so "fetched" below can only come from his
        // session.
        signIn("bob")
        @Suppress("UNCHECKED_CAST")
        for (fromServer in listOf(true, false)) {
            val groups = call { GroupManager.getAllGroups(fromServer, it) }.data.getData() as List<ProfileDetails>
            assertEquals(listOf("Team"), groups.map { it.nickName })
        }
        pumpUntil { "fetched" in events }
    }

    @Test
    fun membersListAndParticipantSync() {
        signInAll()
        val groupJid = newGroup()
        signIn("bob")
        @Suppress("UNCHECKED_CAST")
        val members = call { GroupManager.getGroupMembersList(true, groupJid, it) }.data.getData() as List<ProfileDetails>
        assertEquals(setOf(jid("alice"), jid("bob"), jid("carol")), members.map { it.jid }.toSet())
        assertEquals(listOf(jid("alice")), members.filter { it.isGroupAdmin }.map { it.jid })
        // After that fetch, no further fetch from the server is flagged as needed.
        assertFalse(GroupManager.doesFetchingMembersListFromServedRequired(groupJid))
        @Suppress("UNCHECKED_CAST")
        val local = call { GroupManager.getGroupMembersList(false, groupJid, it) }.data.getData() as List<ProfileDetails>
        assertEquals(3, local.size)
    }

    @Test
    fun addRemoveAndMakeAdmin() {
        signInAll()
        val groupJid = newGroup()
        // Each change is checked both locally, after waiting, and on the server.
        assertTrue(call { GroupManager.addUsersToGroup(groupJid, listOf(jid("dave")), it) }.ok)
        pumpUntil { GroupManager.isMemberOfGroup(groupJid, jid("dave")) }
        assertTrue(jid("dave") in ChatServer.groups[groupJid]!!.members)
        assertTrue(call { GroupManager.removeMemberFromGroup(groupJid, jid("carol"), it) }.ok)
        pumpUntil { !GroupManager.isMemberOfGroup(groupJid, jid("carol")) }
        assertFalse(jid("carol") in ChatServer.groups[groupJid]!!.members)
        assertTrue(update { GroupManager.makeAdmin(groupJid, jid("bob"), it) })
        pumpUntil { GroupManager.isAdmin(groupJid, jid("bob")) }
        // After `makeAdmin`, the server's role value for bob is "o".
        assertEquals("o", ChatServer.groups[groupJid]!!.members[jid("bob")])
        // Each event names the affected member and then the acting member.
        pumpUntil { events.containsAll(listOf("added:dave:alice", "removed:carol:alice", "admin:bob:alice")) }
    }

    @Test
    fun leaveThenDelete() {
        signInAll()
        val groupJid = newGroup()
        signIn("bob")
        // Bob leaves first, because deleting is refused while still a member.
        assertTrue(call { GroupManager.leaveFromGroup(groupJid, it) }.ok)
        pumpUntil { !GroupManager.isMemberOfGroup(groupJid, jid("bob")) }
        assertFalse(jid("bob") in ChatServer.groups[groupJid]!!.members)
        assertTrue(call { GroupManager.deleteGroup(groupJid, it) }.ok)
        // Deleting removes the group's local profile and its messages before returning.
        assertNull(ContactManager.getProfileDetails(groupJid))
        assertTrue(FlyMessenger.getMessagesOfJid(groupJid).isEmpty())
        pumpUntil { events.containsAll(listOf("left:bob", "deletedLocally")) }
    }

    @Test
    fun updateNameAndImageOnlineAndOffline() {
        signInAll()
        val groupJid = newGroup()
        val server = ChatServer.groups[groupJid]!!
        // While online, the server's name changes by the time the listener answers, without
        // pumping.
        assertTrue(update { GroupManager.updateGroupName(groupJid, "Renamed", it) })
        assertEquals("Renamed", server.name)
        pumpUntil { ContactManager.getProfileDetails(groupJid)!!.nickName == "Renamed" }
        assertTrue(update { GroupManager.updateGroupProfileImage(groupJid, "https://img.test/g.png", it) })
        assertEquals("https://img.test/g.png", server.image)
        assertTrue(update { GroupManager.updateGroupProfileImage(groupJid, imageFile(), it) })
        assertArrayEquals(byteArrayOf(1, 2, 3), ChatServer.media[server.image])
        assertTrue(update { GroupManager.removeGroupProfileImage(groupJid, it) })
        // Removing the icon sets the server's image to an empty string.
        assertEquals("", server.image)
        // The notice is worded for the acting user, as "You".
        pumpUntil { "notice:You removed the group icon" in events }
        network(false)
        // While offline, the rename is applied to the local profile at once.
        assertTrue(update { GroupManager.updateGroupName(groupJid, "Offline name", it) })
        assertEquals("Offline name", ContactManager.getProfileDetails(groupJid)!!.nickName)
        assertTrue(update { GroupManager.updateGroupProfileImage(groupJid, "https://img.test/o.png", it) })
        // Each offline update, name and image, is stored as its own `group.info.update` action,
        // and the server keeps the old name.
        assertEquals(2, offlineActions("com.contus.group.info.update").size)
        assertEquals("Renamed", server.name)
        network(true)
        signIn("alice")
        // A new sign-in replays both updates; this waits until the server has both and no action
        // rows remain.
        pumpUntil { server.name == "Offline name" && server.image == "https://img.test/o.png" && offlineActions("com.contus.group.info.update").isEmpty() }
    }

    @Test
    fun localGroupQueries() {
        signInAll()
        val groupJid = newGroup()
        assertTrue(GroupManager.isValidGroupJid(groupJid))
        // A user's jid is not a group jid.
        assertFalse(GroupManager.isValidGroupJid(jid("bob")))
        assertTrue(GroupManager.isAdmin(groupJid, jid("alice")) && !GroupManager.isAdmin(groupJid, jid("bob")))
        assertTrue(GroupManager.isMemberOfGroup(groupJid, jid("bob")) && !GroupManager.isMemberOfGroup(groupJid, jid("dave")))
        assertEquals(3, GroupManager.getMembersCountOfGroup(groupJid))
        // The names come back as one comma-separated string, one entry per member.
        assertEquals(3, GroupManager.getGroupUsersNames(groupJid).split(",").size)
        // The current user appears as "You" rather than through the `NameHelper`.
        assertTrue("You" in GroupManager.getGroupUsersNames(groupJid).split(","))
        pumpUntil { "notice:You added Ben" in events }
        // Registered users must be fetched before the candidate lists can be filled.
        call { FlyCore.getRegisteredUsers(true, it) }
        // The new-group list holds every other registered user, while the existing-group list
        // drops current members and leaves only dave.
        assertEquals(setOf(jid("bob"), jid("carol"), jid("dave")), GroupManager.getUsersListToAddMembersInNewGroup().map { it.jid }.toSet())
        assertEquals(listOf(jid("dave")), GroupManager.getUsersListToAddMembersInOldGroup(groupJid).map { it.jid })
    }

    @Test
    fun otherMembersApplyAndReportTheGroupEvents() {
        signInAll()
        val g = newGroup()
        val alice = jid("alice")
        events.clear()
        signIn("bob")
        // Bob has the group and its members before alice's changes reach him, so each change is applied as it comes.
        pumpUntil { GroupManager.isMemberOfGroup(g, jid("carol")) && events.containsAll(listOf("fetched", "members")) }
        pump()
        events.clear()
        // These changes are made on the server in alice's name, so bob learns of them only through
        // server events.
        ChatServer.addParticipants(alice, g, listOf(jid("dave")), null)
        ChatServer.removeParticipant(alice, g, jid("carol"), null)
        ChatServer.makeAdmin(alice, g, jid("bob"), null)
        pumpUntil { events.containsAll(listOf("added:dave:alice", "removed:carol:alice", "admin:bob:alice")) }
        assertTrue(GroupManager.isAdmin(g, jid("bob")) && GroupManager.isMemberOfGroup(g, jid("dave")) && !GroupManager.isMemberOfGroup(g, jid("carol")))
        // Notices use the `NameHelper`'s names for others and "You" for bob himself.
        pumpUntil { events.containsAll(listOf("notice:Ann added Dan", "notice:Ann removed Cat", "notice:You are now an admin")) }
        // A server-side rename by alice produces both an "updated" event and a notice with the old
        // and new names.
        ChatServer.setGroupInfo(alice, Profile().apply { jid = g; nickName = "Renamed" }, null)
        pumpUntil { "updated" in events && "notice:Ann changed the group name from Team to Renamed" in events }
        assertTrue(call { GroupManager.leaveFromGroup(g, it) }.ok)
        // Deletion made on another of bob's devices must still remove the group on this one.
        ChatServer.deleteGroup(jid("bob"), g, null, otherDevice = true)
        pumpUntil { "deleted" in events }
        assertNull(ContactManager.getProfileDetails(g))
        // Once the group is deleted, no local membership remains for it.
        assertFalse(GroupManager.isMemberOfGroup(g, jid("alice")))
    }
}
