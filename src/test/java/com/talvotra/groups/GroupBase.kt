/*
 * Base class for the group tests. It installs a `NameHelper` that maps local parts to short names,
 * and a `GroupEventsListener` that appends one string per callback to `events`. Tests clear that
 * list and wait on it. `call` and `update` turn the asynchronous `FlyCallback` and
 * `ChatActionListener` answers into return values by pumping until the answer is set. `signInAll`
 * and `newGroup` build the usual setup, where alice owns "Team" with bob and carol. `network`
 * toggles connectivity through Robolectric's shadow.
 */
package com.talvotra.groups

import android.net.ConnectivityManager
import com.contus.flycommons.FlyCallback
import com.talvotra.api.ChatActionListener
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.GroupManager
import com.talvotra.api.chat.GroupEventsListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.utils.NameHelper
import com.talvotra.test.SdkTest
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import java.util.concurrent.CopyOnWriteArrayList

/** The app's part for groups: a name helper and a group events listener that records what it is told. */
abstract class GroupBase : SdkTest() {
    /**
     * Holds the three `FlyCallback` arguments: success flag, error and data map.
     */
    class Answer(val ok: Boolean, val error: Throwable?, val data: HashMap<String, Any>)

    /**
     * A copy-on-write list, so the listener can append while a test clears it or iterates it in
     * `containsAll`.
     */
    protected val events: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Keyed by the jid's local part, so a notice about "dave@…" is written with "Dan".
     */
    protected val names = mapOf("alice" to "Ann", "bob" to "Ben", "carol" to "Cat", "dave" to "Dan")
    private val connectivity by lazy { RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!! }
    /**
     * Lazy, so it captures the active network on first use, before any change. For example,
     * `network(false)` first saves the live info and then sets null; a later `network(true)`
     * restores that saved info.
     */
    private val network by lazy { connectivity.activeNetworkInfo }

    @Before
    fun attachGroupListener() {
        GroupManager.setNameHelper(object : NameHelper {
            // A jid not found in `names` is shown as the full jid.
            override fun getDisplayName(jid: String) = names[jid.substringBefore('@')] ?: jid
        })
        ChatEventsManager.attachGroupEventsListener(object : GroupEventsListener {
            fun add(e: String) { events.add(e) }
            override fun onGroupProfileFetched(g: String) = add("fetched")
            override fun onNewGroupCreated(g: String) = add("created")
            override fun onGroupProfileUpdated(g: String) = add("updated")
            // Event strings use local parts, for example "added:dave:alice".
            override fun onNewMemberAddedToGroup(g: String, m: String, by: String) = add("added:${name(m)}:${name(by)}")
            override fun onMemberRemovedFromGroup(g: String, m: String, by: String) = add("removed:${name(m)}:${name(by)}")
            override fun onFetchingGroupMembersCompleted(g: String) = add("members")
            override fun onFetchingGroupListCompleted(n: Int) = add("groups:$n")
            override fun onMemberMadeAsAdmin(g: String, m: String, by: String) = add("admin:${name(m)}:${name(by)}")
            // Only a bare marker is recorded here, with neither name.
            override fun onMemberRemovedAsAdmin(g: String, m: String, by: String) = add("unadmin")
            override fun onLeftFromGroup(g: String, m: String) = add("left:${name(m)}")
            override fun onGroupNotificationMessage(message: ChatMessage) = add("notice:${message.messageTextContent}")
            override fun onGroupDeletedLocally(g: String) = add("deletedLocally")
            override fun onDeleteGroup(g: String) = add("deleted")
        })
    }

    /**
     * `substringBefore` returns the whole string when there is no '@'.
     */
    private fun name(jid: String) = jid.substringBefore('@')

    /** Runs [request] and waits for its callback. */
    protected fun call(request: (FlyCallback) -> Unit): Answer {
        var answer: Answer? = null
        // The answer is set whenever the callback runs, whether it succeeded or not. Only a
        // callback that never runs leaves the wait unfinished.
        request(FlyCallback { ok, e, data -> answer = Answer(ok, e, data) })
        pumpUntil { answer != null }
        return answer!!
    }

    /** Runs [request] and waits for its listener's answer. */
    protected fun update(request: (ChatActionListener) -> Unit): Boolean {
        var ok: Boolean? = null
        request(object : ChatActionListener { override fun onResponse(isSuccess: Boolean, message: String) { ok = isSuccess } })
        pumpUntil { ok != null }
        return ok!!
    }

    /** Signs in bob, carol and dave once (so the server knows them), then alice. */
    protected fun signInAll() {
        signIn("bob"); signIn("carol"); signIn("dave"); signIn("alice")
    }

    /** Alice (signed in) creates [name] with bob and carol; returns its jid once the server's notices arrived. */
    protected fun newGroup(name: String = "Team"): String {
        // An empty string is passed as the image argument, selecting the `String` overload.
        val answer = call { GroupManager.createGroup(name, listOf(jid("bob"), jid("carol")), "", it) }
        // The error's text becomes the assertion message, so a failed creation shows its cause.
        assertTrue(answer.error?.toString(), answer.ok)
        // Finds the group on the server by name; this throws if no group has that name.
        val groupJid = ChatServer.groups.values.first { it.name == name }.jid
        // Local membership of carol shows that the server's notices about the new group have been
        // applied.
        pumpUntil { GroupManager.isMemberOfGroup(groupJid, jid("carol")) }
        return groupJid
    }

    /** Turns the network on or off. */
    protected fun network(on: Boolean) {
        val saved = network
        // `saved` is the info captured on first use, not the current one, so toggling on and off
        // keeps restoring the same network.
        shadowOf(connectivity).setActiveNetworkInfo(if (on) saved else null)
    }
}
