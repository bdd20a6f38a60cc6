package com.talvotra.groups

import com.talvotra.api.ChatActionListener
import com.talvotra.api.GroupManager
import com.talvotra.api.contacts.ContactManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer

class GroupEventsTest : GroupBase() {

    @Test
    fun otherMembersApplyAndReportTheGroupEvents() {
        signInAll()
        val g = newGroup()
        val done = object : ChatActionListener { override fun onResponse(isSuccess: Boolean, message: String) {} }
        assertTrue(call { GroupManager.addUsersToGroup(g, listOf(jid("dave")), it) }.ok)
        assertTrue(call { GroupManager.removeMemberFromGroup(g, jid("carol"), it) }.ok)
        GroupManager.makeAdmin(g, jid("bob"), done)
        GroupManager.updateGroupName(g, "Renamed", done)
        pumpUntil { ChatServer.groups[g]!!.name == "Renamed" }
        events.clear()
        signIn("bob")
        pumpUntil { GroupManager.isAdmin(g, jid("bob")) && ContactManager.getProfileDetails(g)?.nickName == "Renamed" }
        assertTrue(GroupManager.isMemberOfGroup(g, jid("dave")) && !GroupManager.isMemberOfGroup(g, jid("carol")))
        assertTrue(events.toString(), events.containsAll(listOf("added:dave:alice", "removed:carol:alice", "admin:bob:alice", "updated")))
        val notices = events.filter { it.startsWith("notice:") }.map { it.substringAfter(':') }
        assertTrue(notices.toString(), notices.containsAll(listOf("Ann added Dan", "Ann removed Cat", "You are now an admin")))
        assertTrue(call { GroupManager.leaveFromGroup(g, it) }.ok)
        ChatServer.deleteGroup(jid("bob"), g, null, otherDevice = true)
        pumpUntil { "deleted" in events }
        assertNull(ContactManager.getProfileDetails(g))
        assertFalse(GroupManager.isMemberOfGroup(g, jid("alice")))
    }
}
