/*
 * Checks that `GroupManager` refuses bad or disallowed requests with specific `FlyException` error
 * codes. Depending on the method, the error is thrown at once or delivered as the callback's
 * error. `code` catches the thrown kind and `answered` reads the delivered kind. Each test then
 * confirms that ChatServer's groups are unchanged. The cases cover creation input, adding members,
 * deleting while still a member, a feature list without the group feature, and a disconnected
 * client.
 */
package com.talvotra.groups

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.Features
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.talvotra.api.ChatActionListener
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.GroupManager
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.network.FlyNetworkCallbackInterfaceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer
import java.io.File

class GroupRulesTest : GroupBase() {

    /**
     * `assertThrows` fails the test if the call throws nothing or throws another type.
     */
    private fun code(request: () -> Unit) = assertThrows(FlyException::class.java) { request() }.errorCode

    /**
     * A successful answer has no error, so the cast throws and fails the test.
     */
    private fun answered(request: (FlyCallback) -> Unit) = (call(request).error as FlyException).errorCode

    @Test
    fun createGroupRefusesEmptyNameAndTooFewMembers() {
        signInAll()
        // A no-op callback, since these calls are expected to throw before answering.
        val cb = FlyCallback { _, _, _ -> }
        assertEquals(803, code { GroupManager.createGroup("", listOf(jid("bob"), jid("carol")), "", cb) })
        // With one member and a null `File`, this uses the `File` overload of `createGroup`.
        assertEquals(799, code { GroupManager.createGroup("Team", listOf(jid("bob")), null as File?, cb) })
        // Lets any queued work run before checking that no group reached the server.
        pump()
        assertTrue(ChatServer.groups.isEmpty())
    }

    @Test
    fun addMembersRefusedPastLimitForNonAdminsAndForMembersSelfOrBlocked() {
        signInAll()
        val groupJid = newGroup()
        val cb = FlyCallback { _, _, _ -> }
        // Adding three users at once is refused by a throw, before any request is made.
        assertEquals(808, code { GroupManager.addUsersToGroup(groupJid, listOf(jid("dave"), jid("erin"), jid("frank")), cb) })
        // Adding an existing member (bob) or alice herself is refused through the callback
        // instead.
        assertEquals(808, answered { GroupManager.addUsersToGroup(groupJid, listOf(jid("bob")), it) })
        assertEquals(808, answered { GroupManager.addUsersToGroup(groupJid, listOf(jid("alice")), it) })
        // Fetches registered users so dave has a local profile that can be marked blocked.
        call { FlyCore.getRegisteredUsers(true, it) }
        FlyCore.blockUser(jid("dave"))
        pumpUntil { ContactManager.getProfileDetails(jid("dave"))?.isBlocked == true }
        assertEquals(808, answered { GroupManager.addUsersToGroup(groupJid, listOf(jid("dave")), it) })
        signIn("bob")
        // Bob is a member but not an admin, and his add request is refused by a throw.
        assertEquals(808, code { GroupManager.addUsersToGroup(groupJid, listOf(jid("dave")), cb) })
        pump()
        // After all the refusals the server group still has alice, bob and carol.
        assertEquals(3, ChatServer.groups[groupJid]!!.members.size)
    }

    @Test
    fun deleteRefusedBeforeLeaving() {
        signInAll()
        val groupJid = newGroup()
        // Alice is still a member of the group, and the delete is refused by a throw.
        assertEquals(808, code { GroupManager.deleteGroup(groupJid, FlyCallback { _, _, _ -> }) })
        assertTrue(GroupManager.isMemberOfGroup(groupJid, jid("alice")))
    }

    @Test
    fun everyGroupCallAnswers403WhenTheFeatureIsOff() {
        signInAll()
        val g = newGroup()
        // Replaces the available features with a `Features` in which only image attachment is set.
        FlyNetworkCallbackInterfaceImpl.updateAvailableFeatureList(Features().apply { setImageAttachmentEnabled(true) })
        val members = listOf(jid("bob"), jid("dave"))
        // Every method here answers through a `FlyCallback`, and each must deliver 403.
        val callbacks = listOf<(FlyCallback) -> Unit>(
            { GroupManager.createGroup("X", members, "", it) }, { GroupManager.createGroup("X", members, null as File?, it) },
            { GroupManager.getGroupProfile(g, true, it) }, { GroupManager.getAllGroups(false, it) },
            { GroupManager.getGroupMembersList(false, g, it) }, { GroupManager.addUsersToGroup(g, listOf(jid("dave")), it) },
            { GroupManager.removeMemberFromGroup(g, jid("bob"), it) }, { GroupManager.leaveFromGroup(g, it) },
            { GroupManager.deleteGroup(g, it) }, { GroupManager.createOfflineGroupInOnline(g, it) },
            { GroupManager.getGroupMessageDeliveredToList("m1", it) }, { GroupManager.getGroupMessageReadByList("m1", it) })
        for (request in callbacks) assertEquals(403, answered(request))
        // Listener-based methods report the refusal only as a false answer.
        val listened = listOf<(ChatActionListener) -> Unit>(
            { GroupManager.updateGroupName(g, "Y", it) }, { GroupManager.updateGroupProfileImage(g, "https://i.test/y", it) },
            { GroupManager.updateGroupProfileImage(g, File("/nonexistent"), it) }, { GroupManager.removeGroupProfileImage(g, it) },
            { GroupManager.makeAdmin(g, jid("bob"), it) })
        for (request in listened) assertFalse(update(request))
        // Synchronous queries and local operations throw 403 instead.
        val thrown = listOf<() -> Unit>(
            { GroupManager.isAdmin(g, jid("alice")) }, { GroupManager.isMemberOfGroup(g, jid("bob")) },
            { GroupManager.getMembersCountOfGroup(g) }, { GroupManager.getGroupUsersNames(g) },
            { GroupManager.doesFetchingMembersListFromServedRequired(g) }, { GroupManager.updateGroupMuteStatus(g, true) },
            { GroupManager.getUsersListToAddMembersInNewGroup() }, { GroupManager.getUsersListToAddMembersInOldGroup(g) },
            { GroupManager.deleteOfflineGroup(g) })
        for (request in thrown) assertEquals(403, code(request))
        // The refused rename and member changes must not have reached the server.
        pump()
        assertEquals("Team", ChatServer.groups[g]!!.name)
        assertEquals(3, ChatServer.groups[g]!!.members.size)
    }

    @Test
    fun groupCallsAnswer900WhenNotConnected() {
        signInAll()
        val g = newGroup()
        // Alice leaves a second group so that deleting it is allowed, which leaves no cause but
        // the connection for its refusal.
        val left = newGroup("Left")
        assertTrue(call { GroupManager.leaveFromGroup(left, it) }.ok)
        pumpUntil { !GroupManager.isMemberOfGroup(left, jid("alice")) }
        ChatManager.disconnect()
        // Waits for the XMPP connection to close, since `disconnect` does not close it
        // synchronously.
        pumpUntil { !FlyXMPP.isConnected() }
        // Creating while disconnected still answers with a `CreateGroupModel`. Its `groupId` plus
        // "@mix." and the domain forms the jid that is pushed later.
        val stored = call { GroupManager.createGroup("Later", listOf(jid("bob"), jid("carol")), "", it) }
        val later = (stored.data["data"] as com.contus.xmpp.chat.models.CreateGroupModel).groupId + "@mix.$domain"
        val callbacks = listOf<(FlyCallback) -> Unit>(
            { GroupManager.getGroupProfile(g, true, it) }, { GroupManager.getAllGroups(true, it) },
            { GroupManager.getGroupMembersList(true, g, it) }, { GroupManager.addUsersToGroup(g, listOf(jid("dave")), it) },
            { GroupManager.removeMemberFromGroup(g, jid("bob"), it) }, { GroupManager.leaveFromGroup(g, it) },
            { GroupManager.deleteGroup(left, it) }, { GroupManager.createOfflineGroupInOnline(later, it) })
        // Each network-bound request answers 900 while disconnected.
        for (request in callbacks) assertEquals(900, answered(request))
        assertFalse(update { GroupManager.makeAdmin(g, jid("bob"), it) })
        assertFalse(update { GroupManager.updateGroupName(g, "Y", it) })
        pump()
        assertEquals(3, ChatServer.groups[g]!!.members.size)
        // The group created while disconnected must not be on the server.
        assertFalse(ChatServer.groups.values.any { it.name == "Later" })
    }
}
