// Stand-in for the chat server: one in-memory server in this process that the FlyXMPP stand-in (and the REST
// stand-in) talk to instead of a socket. It signs users in, acknowledges and time-stamps every stanza, routes it to
// the users or group members it names, holds what a signed-out user gets until that user signs in, and answers
// queries from its state. One client signs in at a time (one device); requests run in order on one server thread
// (post); other code that changes the state (the REST stand-in) should go through post too.
// State lives for the life of the process; reset() clears it for tests.
package standin

import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.TypingStatus
import com.contus.flycommons.models.Contact
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.ChatContentExtension
import com.contus.xmpp.chat.iqresponse.ResponseTimeStamp
import com.contus.xmpp.chat.models.Broadcast
import com.contus.xmpp.chat.models.CreateGroupModel
import com.contus.xmpp.chat.models.GroupModel
import com.contus.xmpp.chat.models.Participant
import com.contus.xmpp.chat.models.Profile
import com.contus.xmpp.chat.utils.XmppUtils
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object ChatServer {
    private const val TAG = "ChatServer"

    /** A user's profile as the client sent it (profile fields stay as the client encoded them). */
    class UserProfile(
        val jid: String, var nickName: String = "", var name: String = "", var email: String = "",
        var mobileNumber: String = "", var image: String = "", var status: String = ""
    )

    /** A group: jid `<id>@mix.<domain>`, members jid -> affiliation ("o" admin, "n" member), in joining order. */
    class Group(
        val jid: String, var name: String, var image: String, val createdTime: String,
        val members: MutableMap<String, String> = LinkedHashMap()
    )

    class BroadcastList(val id: String, var name: String, val members: List<String>)

    /** A chat stanza the server took: chatType "chat" or "groupchat", body as sent (encrypted with the id). */
    class StoredMessage(val id: String, val from: String, val to: String, val chatType: String, val body: String?, val time: String)

    /** user name -> password of users who signed in at least once. */
    val users: MutableMap<String, String> = ConcurrentHashMap()
    /** bare jid -> profile (made at first sign-in). */
    val profiles: MutableMap<String, UserProfile> = ConcurrentHashMap()
    /** group jid -> group. */
    val groups: MutableMap<String, Group> = ConcurrentHashMap()
    /** bare jid -> jids that user has blocked. */
    val blocked: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    /** bare jid -> that user's broadcast lists by id. */
    val broadcasts: MutableMap<String, MutableMap<String, BroadcastList>> = ConcurrentHashMap()
    /** message id -> message, as routed. */
    val messages: MutableMap<String, StoredMessage> = ConcurrentHashMap()
    /** bare jid -> deliveries held until that user next signs in. */
    val pending: MutableMap<String, MutableList<() -> Unit>> = ConcurrentHashMap()
    /** file token -> stored media bytes (kept by the REST stand-in). */
    val media: MutableMap<String, ByteArray> = ConcurrentHashMap()
    /** bare jid -> ms when that user signed out. */
    val lastSeen: MutableMap<String, Long> = ConcurrentHashMap()
    /** bare jid -> web login password. */
    val webPasswords: MutableMap<String, String> = ConcurrentHashMap()
    /** call room id -> users in the call. */
    val calls: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    /** Chat states taken, as "from>to:state" (they are never held, so this is all that is left of them). */
    val chatStates: MutableList<String> = CopyOnWriteArrayList()
    /** bare jid -> ids of the messages that user starred. */
    val favourites: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    /** bare jid -> ids of the messages that user deleted for itself. */
    val deletedFor: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    /** bare jid -> chat jid -> server time up to which that user cleared the chat. */
    val clearedFor: MutableMap<String, MutableMap<String, String>> = ConcurrentHashMap()
    /** Ids of the receipts the server pushed that the receiving client has not confirmed yet. */
    val unconfirmedReceipts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The bare jid signed in now and its resource, or null. */
    @Volatile var signedIn: String? = null
    @Volatile var resource: String = ""
    @Volatile var domain: String = ""

    private val executor = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }
    private val queued = AtomicInteger()
    private val clock = AtomicLong()

    fun reset() {
        users.clear(); profiles.clear(); groups.clear(); blocked.clear(); broadcasts.clear(); messages.clear()
        pending.clear(); media.clear(); lastSeen.clear(); webPasswords.clear(); calls.clear(); chatStates.clear()
        favourites.clear(); deletedFor.clear(); clearedFor.clear(); unconfirmedReceipts.clear(); signedIn = null
    }

    /** Waits until the server thread has nothing left to run (for tests). */
    fun awaitIdle(timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (queued.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    /** Runs [task] on the server thread. */
    fun post(task: () -> Unit) {
        queued.incrementAndGet()
        executor.execute {
            try { task() } catch (e: Throwable) { LogMessage.e(TAG, e) } finally { queued.decrementAndGet() }
        }
    }

    /** Runs [action] for [to] when [to] is signed in, else holds it until [to] signs in. */
    fun deliver(to: String, action: () -> Unit) = post {
        if (to == signedIn) action() else synchronized(pending) { pending.getOrPut(to) { ArrayList() }.add(action) }
    }

    /** Like [deliver] but dropped when [to] is not signed in (typing states). */
    private fun live(to: String, action: () -> Unit) = post { if (to == signedIn) action() }

    /** Server time in microseconds, strictly increasing. */
    fun timestamp(): String = clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis() * 1000) }.toString()

    fun newId(): String = UUID.randomUUID().toString()

    private fun local(jid: String) = jid.substringBefore('@')

    private fun ok(l: StanzaResponseListener?, result: Any? = null) = post { l?.onSuccess(result) }

    private fun fail(l: StanzaResponseListener?, message: String) = post { l?.onFailure(message) }

    // ---- sign-in ----

    /** The password the client saved: a non-trial client sends it inside JSON encrypted with the licence secret. */
    private fun plainPassword(sent: String): String {
        if (Prefs.getBoolean("is_trial_licence_key")) return sent
        val json = FlyUtils.decryptString(sent, FlyUtils.keyText(Prefs.getString("licenseKey"), 3))
        return if (json.isEmpty()) sent else runCatching { JSONObject(json).optString("password") }.getOrDefault("")
    }

    /** Signs a user in; returns the bare jid, or null (not authorized) for an empty user name or password, or one
     *  other than the password the user signed in with before. The session starts with [startSession]. */
    fun signIn(userName: String, password: String, xmppDomain: String): String? {
        val plain = plainPassword(password)
        if (userName.isEmpty() || plain.isEmpty() || users[userName].let { it != null && it != plain }) return null
        val jid = "$userName@$xmppDomain"
        users[userName] = plain
        profiles.getOrPut(jid) { UserProfile(jid) }
        return jid
    }

    /** Starts [jid]'s session once the client holds it: signing in elsewhere logs the user's session out, then the
     *  user's queued stanzas are handed over. */
    fun startSession(jid: String, xmppResource: String) = post {
        if (signedIn == jid && resource != xmppResource) FlyXMPP.loginEvents?.onLogOutCalled("", "$jid/$resource")
        domain = jid.substringAfter('@'); signedIn = jid; resource = xmppResource; lastSeen.remove(jid)
        synchronized(pending) { pending.remove(jid) }?.forEach { runCatching(it).onFailure { e -> LogMessage.e(TAG, e) } }
        // Answers the sign-in presence probes: one client at a time, so every other user is unavailable.
        for (other in profiles.keys) if (other != jid) FlyXMPP.rosterEvents?.onRosterPresenceChanged(
            StanzaBuilder.buildPresence().ofType(Presence.Type.unavailable).from(JidCreate.from(other)).build())
    }

    fun signOut(jid: String) = post {
        if (signedIn == jid) signedIn = null
        lastSeen[jid] = System.currentTimeMillis()
    }

    fun lastActivity(jid: String): LastActivity? {
        if (!profiles.containsKey(jid)) return null
        val since = if (jid == signedIn) 0L else (System.currentTimeMillis() - (lastSeen[jid] ?: System.currentTimeMillis())) / 1000
        return LastActivity().apply { setLastActivity(since) }
    }

    // ---- messages, receipts, typing ----

    /** Takes a chat stanza from [from]: acknowledges it, then routes it with the server time stamp. */
    fun receive(from: String, m: Message) = post {
        val id = m.stanzaId
        val to = XmppUtils.getJidWithoutResource(m.to.toString())
        val ts = timestamp()
        val group = groups[to]
        val chatType = if (group != null || m.type != Message.Type.chat) "groupchat" else "chat"
        messages[id] = StoredMessage(id, from, to, chatType, m.body, ts)
        deliver(from) { FlyXMPP.messageEvents?.onMsgAcknowledgementReceived(id, "acknowledge", to, null, chatType) }
        if (group != null) {
            if (from !in group.members) return@post
            val b = StanzaBuilder.buildMessage(id).from(JidCreate.from("$to/${local(from)}")).to(JidCreate.from(to))
                .ofType(Message.Type.groupchat).setBody(m.body).addExtension(ResponseTimeStamp(ts))
            m.subject?.let { b.setSubject(it) }
            val out = b.build()
            for (member in group.members.keys) if (member != from) {
                deliver(member) { FlyXMPP.messageEvents?.onGroupMessageReceived(id, from, out) }
            }
            carbon(from) { FlyXMPP.messageEvents?.onCarbonGroupMessageReceived(id, from, out) }
        } else if (chatType == "chat" && blocked[to]?.contains(from) != true) {
            val content = m.getExtensionElement(ChatContentExtension.ELEMENT, ChatContentExtension.NAMESPACE)
                ?: ChatContentExtension(m.subject ?: "text", "", "")
            val out = StanzaBuilder.buildMessage(id).from(JidCreate.from(from)).to(JidCreate.from(to))
                .ofType(Message.Type.chat).setBody(m.body).addExtension(content).addExtension(ResponseTimeStamp(ts)).build()
            deliver(to) { FlyXMPP.messageEvents?.onMessageReceived(out) }
            val c = content as? ChatContentExtension
            carbon(from) { FlyXMPP.messageEvents?.onCarbonMessageReceived(out, true, c?.broadcastMsgId?.ifEmpty { null }, c?.broadcastId?.ifEmpty { null }) }
        }
    }

    /** A copy of what [user] sent, for the user's other sessions: one client at a time, so held for the next sign-in. */
    private fun carbon(user: String, action: () -> Unit) = synchronized(pending) { pending.getOrPut(user) { ArrayList() }.add(action) }

    /** A delivered or seen receipt from [from] for [msgId], sent to the message's sender [to]; [groupId] "" for 1:1. */
    fun receipt(from: String, msgId: String, to: String, groupId: String, seen: Boolean, l: StanzaResponseListener?) = post {
        val ts = timestamp()
        val stanzaId = newId()
        val chatType = if (groupId.isEmpty()) "chat" else "groupchat"
        unconfirmedReceipts.add(stanzaId)
        deliver(to) {
            if (seen) FlyXMPP.messageEvents?.onMsgSeenReceived(from, msgId, ts, stanzaId)
            else FlyXMPP.messageEvents?.onMsgDeliveryReceived(from, msgId, ts, stanzaId)
        }
        deliver(from) { FlyXMPP.messageEvents?.onMsgAcknowledgementReceived(msgId, if (seen) "seen" else "delivered", to, to, chatType) }
        ok(l)
    }

    /** A chat state from [from] to a user or a group. */
    fun typing(from: String, to: String, state: ChatState) = post {
        val status = runCatching { TypingStatus.valueOf(state.name) }.getOrDefault(TypingStatus.gone)
        val group = groups[to]
        chatStates.add("$from>$to:${state.name}")
        if (group == null) live(to) { FlyXMPP.typingEvents?.onChatTypingStatus(from, status) }
        else for (member in group.members.keys) if (member != from) {
            live(member) { FlyXMPP.typingEvents?.onGroupTypingStatus(to, from, status) }
        }
    }

    fun recall(from: String, to: String, msgId: String, l: StanzaResponseListener?) = post {
        val targets = groups[to]?.members?.keys?.filter { it != from } ?: listOf(to)
        for (user in targets) deliver(user) { FlyXMPP.messageEvents?.onMsgRecall(from, msgId) }
        ok(l)
    }

    /** Requests that only change the requester's own copies and need no keeping: acknowledged. */
    fun accept(l: StanzaResponseListener?) = ok(l)

    // ---- a user's own copies (stars, delete for me, clears): kept; when made on another device of the user
    // (otherDevice, as tests drive it), told to the device running here ----

    private fun own(user: String, otherDevice: Boolean, action: () -> Unit) { if (otherDevice) deliver(user, action) }

    fun setFavourite(from: String, msgId: String, starred: Boolean, l: StanzaResponseListener?, otherDevice: Boolean = false) = post {
        val set = favourites.getOrPut(from) { ConcurrentHashMap.newKeySet() }
        if (starred) set.add(msgId) else set.remove(msgId)
        val type = if (starred) "set_favourite_message" else "update_favourite_message"
        own(from, otherDevice) { FlyXMPP.messageEvents?.onSetOrUpdateFavouriteMessage(from, msgId, type) }
        ok(l)
    }

    private fun chatJid(user: String) = groups.keys.firstOrNull { local(it) == user } ?: "$user@$domain"

    /** The newest message of [chat] that [user] still has. */
    private fun lastMessage(user: String, chat: String) = messages.values.filter {
        (it.to == chat && (it.from == user || groups.containsKey(chat)) || it.from == chat && it.to == user) &&
            it.id !in deletedFor[user].orEmpty() && it.time.toLong() > (clearedFor[user]?.get(chat) ?: "0").toLong()
    }.maxByOrNull { it.time.toLong() }

    fun deleteForMe(from: String, chat: String, ids: List<String>, l: StanzaResponseListener?, otherDevice: Boolean = false) = post {
        deletedFor.getOrPut(from) { ConcurrentHashMap.newKeySet() }.addAll(ids)
        val last = lastMessage(from, chat)?.id.orEmpty()
        own(from, otherDevice) { FlyXMPP.messageEvents?.onMessagesDeleted(ids.joinToString(","), last) }
        ok(l)
    }

    /** Clears the chat with [user] (an id or a jid) for [from]; [deleteType] "0" also drops it from the recent chats. */
    fun clear(from: String, user: String, deleteType: String, l: StanzaResponseListener?, otherDevice: Boolean = false) = post {
        val id = local(user)
        val chat = chatJid(id)
        val ts = timestamp()
        clearedFor.getOrPut(from) { ConcurrentHashMap() }[chat] = ts
        own(from, otherDevice) {
            FlyXMPP.messageEvents?.onMessagesCleared(id, ts)
            if (deleteType == "0") FlyXMPP.messageEvents?.onRecentChatDeleted(chat)
        }
        ok(l)
    }

    /** [user] archived or unarchived [chat] on another device: told to the device running here. */
    fun archive(user: String, chat: String, archived: Boolean) =
        deliver(user) { FlyXMPP.messageEvents?.onArchiveOrUnArchiveChat(chat, if (archived) "1" else "0", "chat") }

    /** [user] turned the archive setting (archived chats stay archived when a message comes) on or off on another device. */
    fun archiveSetting(user: String, enabled: Boolean) =
        deliver(user) { FlyXMPP.messageEvents?.onArchivedSettings(if (enabled) "1" else "0", "archive") }

    fun clearAll(from: String, l: StanzaResponseListener?, otherDevice: Boolean = false) = post {
        val ts = timestamp()
        clearedFor.getOrPut(from) { ConcurrentHashMap() }.let { c -> messages.values.forEach { c[it.to] = ts; c[it.from] = ts } }
        own(from, otherDevice) { FlyXMPP.messageEvents?.onAllMessagesCleared() }
        ok(l)
    }

    // ---- profiles, roster, blocking ----

    private fun UserProfile.toContact() = Contact().also {
        it.jid = jid; it.name = name; it.nickName = nickName; it.email = email
        it.mobileNumber = mobileNumber; it.image = image; it.status = status
    }

    private fun Group.toContact() = Contact().also {
        it.jid = jid; it.name = name; it.nickName = name; it.image = image; it.created_at = createdTime
    }

    fun getProfile(jid: String, live: Boolean, l: StanzaResponseListener?) = post {
        val p = profiles[jid]
        val g = groups[jid]
        val profile = Profile().apply {
            this.jid = jid
            if (p != null) { name = p.name; nickName = p.nickName; email = p.email; mobileNumber = p.mobileNumber; image = p.image; status = p.status }
            else if (g != null) { name = g.name; nickName = g.name; image = g.image }
        }
        if (p == null && g == null) l?.onFailure("User not found")
        else FlyXMPP.rosterEvents?.onProfileCallback(profile, live, l)
    }

    fun updateProfile(from: String, profile: Profile, l: StanzaResponseListener?) = post {
        val p = profiles.getOrPut(from) { UserProfile(from) }
        profile.name?.let { p.name = it }; profile.nickName?.let { p.nickName = it }; profile.email?.let { p.email = it }
        profile.mobileNumber?.let { p.mobileNumber = it }; p.image = profile.image ?: ""; profile.status?.let { p.status = it }
        ok(l)
        for (other in profiles.keys) if (other != from) deliver(other) { FlyXMPP.rosterEvents?.onProfileUpdated(from, p.toContact()) }
    }

    fun getRoster(from: String, l: StanzaResponseListener?) = post {
        FlyXMPP.rosterEvents?.onRosterCallback(profiles.values.filter { it.jid != from }.map { it.toContact() }, l)
    }

    fun notifyRegistered(from: String) = post {
        for (other in profiles.keys) if (other != from) deliver(other) { FlyXMPP.rosterEvents?.onNotifyUserRegister(from) }
    }

    /** With a listener: the jids [from] blocked; without: both blocked lists through the roster listener (who blocked [from] by user name). */
    fun blockedList(from: String, l: StanzaResponseListener?) = post {
        val mine = blocked[from]?.toList() ?: emptyList()
        if (l != null) l.onSuccess(mine) else {
            FlyXMPP.rosterEvents?.onBlockedUsersListCallback(mine)
            FlyXMPP.rosterEvents?.onBlockedContactListCallback(blocked.filterValues { from in it }.keys.map(::local))
        }
    }

    /** [by] blocks or unblocks [jid]: told to both ([jid] gets [by]'s user name). */
    fun setBlocked(by: String, jid: String, block: Boolean) = post {
        val set = blocked.getOrPut(by) { ConcurrentHashMap.newKeySet() }
        if (block) set.add(jid) else set.remove(jid)
        deliver(by) { if (block) FlyXMPP.rosterEvents?.onBlockContact(false, jid) else FlyXMPP.rosterEvents?.onUnBlockContact(false, jid) }
        deliver(jid) { FlyXMPP.rosterEvents?.onUserBlockedOrUnblocked(local(by), if (block) "block_user" else "unblock_user") }
    }

    /** The server's admin blocks or unblocks a user or a group: told to every user (to a group's members). */
    fun adminBlock(jid: String, block: Boolean) = post {
        val group = groups[jid]
        for (user in group?.members?.keys?.toList() ?: profiles.keys.toList()) deliver(user) {
            FlyXMPP.rosterEvents?.onAdminBlockedStatus(if (block) "1" else "0", jid, if (group != null) "group" else "chat")
        }
    }

    // ---- groups ----

    private fun participant(g: Group, jid: String) = Participant().apply {
        this.jid = jid; id = local(jid); affiliation = g.members[jid] ?: "n"; groupName = g.name
        profiles[jid]?.let { contact = it.toContact() } ?: contact.also { it.jid = jid }
    }

    private fun model(g: Group, jid: String, from: String) =
        GroupModel(jid, g.name, g.image, g.createdTime, g.members[from], local(from), false)

    /** Pushes "[added] joined, added by [by]" to every member. */
    private fun newUser(g: Group, added: String, by: String) {
        val stanzaId = newId()
        val ts = timestamp()
        for (member in g.members.keys.toList()) deliver(member) {
            FlyXMPP.groupEvents?.onGroupNewUser(stanzaId, g.jid, listOf(participant(g, added), participant(g, by)), ts, by, null)
        }
    }

    /** Pushes "[who] left or was removed by [by]" to [targets]; the first remaining member becomes admin if none is left. */
    private fun removed(g: Group, who: String, by: String, targets: Collection<String>) {
        var admin = ""
        if (g.members.isNotEmpty() && "o" !in g.members.values) g.members.keys.first().let { g.members[it] = "o"; admin = local(it) }
        val stanzaId = newId()
        val ts = timestamp()
        for (member in targets) deliver(member) {
            val p = Participant().apply { jid = who; id = local(who); affiliation = "n"; groupName = g.name }
            FlyXMPP.groupEvents?.onGroupRemoveUser(stanzaId, g.jid, listOf(p), ts, by, admin)
        }
    }

    private fun memberGroup(from: String, groupJid: String, l: StanzaResponseListener?): Group? {
        val g = groups[groupJid]
        if (g == null) fail(l, "Group not found") else if (from !in g.members) fail(l, "Not a member of the group") else return g
        return null
    }

    fun createGroup(from: String, groupJid: String, model: CreateGroupModel, l: StanzaResponseListener) = post {
        if (groups.containsKey(groupJid)) return@post fail(l, "Group already exists")
        val g = Group(groupJid, model.groupName, model.groupProfileImage, timestamp())
        g.members[from] = "o"
        groups[groupJid] = g
        newUser(g, from, from)
        for (member in model.groupMembers) if (member !in g.members) { g.members[member] = "n"; newUser(g, member, from) }
        deliver(from) { FlyXMPP.groupEvents?.onGroupUpdated(false, groupJid, "Group created") }
        ok(l, groupJid)
    }

    fun addParticipants(from: String, groupJid: String, members: List<String>, l: StanzaResponseListener?) = post {
        val g = memberGroup(from, groupJid, l) ?: return@post
        for (member in members) if (member !in g.members) { g.members[member] = "n"; newUser(g, member, from) }
        ok(l, "Participants added")
    }

    fun removeParticipant(from: String, groupJid: String, member: String, l: StanzaResponseListener?) = post {
        val g = memberGroup(from, groupJid, l) ?: return@post
        if (g.members[from] != "o") return@post fail(l, "Only an admin can remove participants")
        if (g.members.remove(member) == null) return@post fail(l, "Not a member of the group")
        removed(g, member, from, g.members.keys + member)
        ok(l, "Participant removed")
    }

    fun exitGroup(from: String, groupJid: String, l: StanzaResponseListener) = post {
        val g = memberGroup(from, groupJid, l) ?: return@post
        g.members.remove(from)
        removed(g, from, from, g.members.keys + from)
        ok(l, "Left the group")
    }

    fun makeAdmin(from: String, groupJid: String, userJid: String, l: StanzaResponseListener?) = post {
        val g = memberGroup(from, groupJid, l) ?: return@post
        if (g.members[from] != "o" || userJid !in g.members) return@post fail(l, "Not allowed")
        g.members[userJid] = "o"
        val stanzaId = newId()
        val ts = timestamp()
        for (member in g.members.keys) deliver(member) { FlyXMPP.groupEvents?.onGroupNewAdmin(stanzaId, groupJid, from, participant(g, userJid), ts) }
        ok(l, "Admin made")
    }

    /** Name ([Profile.nickName]) and image ([Profile.image], "" removes it) of group [Profile.jid]. */
    fun setGroupInfo(from: String, profile: Profile, l: StanzaResponseListener?) = post {
        val g = memberGroup(from, profile.jid ?: "", l) ?: return@post
        profile.nickName?.takeIf { it.isNotEmpty() }?.let { g.name = it }
        g.image = profile.image ?: ""
        val stanzaId = newId()
        val ts = timestamp()
        for (member in g.members.keys) deliver(member) { FlyXMPP.groupEvents?.onGroupProfileUpdated(stanzaId, g.jid, from, ts, g.toContact()) }
        ok(l, "Group info updated")
    }

    /** Deletes the group for [from], who must have left it; the group goes when no member is left. Made on another
     *  device of [from], the device running here is told with the group's id. */
    fun deleteGroup(from: String, groupJid: String, l: StanzaResponseListener?, otherDevice: Boolean = false) = post {
        val g = groups[groupJid]
        if (g != null && from in g.members) return@post fail(l, "Leave the group first")
        if (g != null && g.members.isEmpty()) groups.remove(groupJid)
        own(from, otherDevice) { FlyXMPP.groupEvents?.onUserDeleteGroup(newId(), local(groupJid)) }
        ok(l, groupJid)
    }

    fun getGroups(from: String, l: StanzaResponseListener) = post {
        val list = groups.values.filter { from in it.members }.map { model(it, local(it.jid), from) }
        FlyXMPP.groupEvents?.onGroupGetGroupsCallback(newId(), list, l)
    }

    fun getGroupProfile(from: String, groupJid: String, l: StanzaResponseListener) = post {
        val g = groups[groupJid]
        if (g == null) l.onFailure("Group not found") else l.onSuccess(model(g, groupJid, from))
    }

    fun getParticipants(groupJid: String, l: StanzaResponseListener?) = post {
        val g = groups[groupJid]
        if (g == null) l?.onFailure("Group not found")
        else FlyXMPP.groupEvents?.onGroupGetParticipants(groupJid, g.members.keys.map { participant(g, it) }, g.toContact(), l)
    }

    // ---- broadcast lists ----

    fun createBroadcast(from: String, id: String, name: String, users: List<String>) = post {
        broadcasts.getOrPut(from) { ConcurrentHashMap() }[id] = BroadcastList(id, name, users)
        deliver(from) { FlyXMPP.broadcastEvents?.onCreateBroadcastResponse(false, id, "Broadcast created") }
    }

    fun updateBroadcastName(from: String, id: String, name: String) = post {
        val list = broadcasts[from]?.get(id)
        list?.name = name
        deliver(from) { FlyXMPP.broadcastEvents?.onBroadcastUpdateResponse(list == null, id, if (list == null) "Broadcast not found" else "Broadcast updated") }
    }

    fun deleteBroadcast(from: String, id: String) = post {
        val list = broadcasts[from]?.let { it.remove(id) ?: it.remove(local(id)) }
        deliver(from) { FlyXMPP.broadcastEvents?.onBroadcastDeleteResponse(list == null, id, if (list == null) "Broadcast not found" else "Broadcast deleted") }
    }

    fun getBroadcasts(from: String) = post {
        val lists = broadcasts[from]?.values?.map { Broadcast(it.id, it.name, it.members) } ?: emptyList()
        deliver(from) { FlyXMPP.broadcastEvents?.onGetBroadcastResponse(false, lists) }
    }

    // ---- web login, time, calls ----

    fun changeWebPassword(from: String, password: String) = post {
        webPasswords[from] = password
        deliver(from) { FlyXMPP.loginEvents?.onWebPasswordChanged(false) }
    }

    /** Logs the web session [token] of [from] out: told to the user's device session. */
    fun logoutWebUser(from: String, token: String) =
        deliver(from) { FlyXMPP.loginEvents?.onLogOutCalled(token, "$from/$resource") }

    /** Answers with the server time in ms. */
    fun serverTime(answer: (Long) -> Unit) = post { answer(System.currentTimeMillis()) }

    fun groupCall(
        from: String, roomId: String, groupId: String, callType: String, callMode: String, callTime: String,
        callStatus: String, callFrom: String, users: List<String>, invitedUsers: List<String>
    ) = post {
        val room = calls.getOrPut(roomId) { ConcurrentHashMap.newKeySet() }
        room.add(from); room.addAll(users); room.addAll(invitedUsers)
        for (user in (users + invitedUsers).distinct()) if (user != from) deliver(user) {
            val events = FlyXMPP.groupCallEvents
            if (callStatus == "INVITEUSERS" && user in invitedUsers) events?.onCallInviteMessageReceived(roomId, groupId, callMode,
                callTime, callType, callStatus, null, callFrom, false, ArrayList(users), ArrayList(invitedUsers))
            else events?.onCallMessageReceived(roomId, groupId, callMode, callTime, callType, callStatus, null, callFrom, false,
                ArrayList(users), ArrayList(invitedUsers))
        }
    }

    fun meetingStatus(
        from: String, roomId: String, callType: String, callMode: String, callTime: String, callStatus: String,
        sessionStatus: String?, callFrom: String
    ) = post {
        val room = calls[roomId] ?: return@post
        for (user in room) if (user != from) deliver(user) {
            FlyXMPP.groupCallEvents?.onCallMessageReceived(roomId, "", callMode, callTime, callType, callStatus, sessionStatus,
                callFrom, false, ArrayList(room), ArrayList())
        }
    }
}
