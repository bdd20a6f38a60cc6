// Stand-in for the chat server, REST side: the state the REST calls keep beside ChatServer's users, profiles,
// groups and media, and the work that FlyNetworkSdk and RestServer share. reset() clears it for tests.
package standin

import com.contus.flycommons.Features
import com.contus.flycommons.Prefs
import com.contus.flycommons.models.ApiMessageData
import com.contus.flycommons.models.Contact
import com.contus.flynetwork.model.DeleteRequest
import com.contus.flynetwork.model.ForwardRequest
import com.contus.flynetwork.model.calllog.CallLog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object RestState {
    /** Something a user sent the server to keep: a report, feedback, a contact-us message, a deleted account. */
    class Record(val kind: String, val from: String, val payload: Any)

    /** bare jid -> FCM token. */
    val fcmTokens: MutableMap<String, String> = ConcurrentHashMap()
    val callLogs: MutableList<CallLog> = CopyOnWriteArrayList()
    /** bare jid -> mobile numbers that user synced from the device. */
    val contacts: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    val records: MutableList<Record> = CopyOnWriteArrayList()
    /** bare jid -> file tokens that user gave up: no longer served to that user. */
    val revoked: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()

    /** The licensed features the server sends with the configuration; null: none sent (all on). */
    @Volatile var features: Features? = null

    fun reset() {
        fcmTokens.clear(); callLogs.clear(); contacts.clear(); records.clear(); revoked.clear(); features = null
    }

    /** The user the REST calls act for: the one signed in to the chat server, else the one logged in on the device
     *  while it is not connected (in the background, woken by a push), whose auth the calls carry. */
    fun currentUser(): String? = ChatServer.signedIn
        ?: Prefs.getString("sender_user_jid").takeIf { it.isNotEmpty() && Prefs.getBoolean("is_logged_in") }

    fun storeMedia(bytes: ByteArray): String =
        UUID.randomUUID().toString().replace("-", "").also { ChatServer.media[it] = bytes }

    private fun token(fileId: String) = fileId.substringAfterLast('/')

    /** Grants each forwarded message its own copy of the file: new message id -> new file token. */
    fun forward(requests: List<ForwardRequest>): HashMap<String, String> {
        val granted = HashMap<String, String>()
        for (request in requests) ChatServer.media[token(request.fileId)]?.let { granted[request.messageId] = storeMedia(it) }
        return granted
    }

    /** Deleting for everyone removes the files; the other kinds only drop the caller's access. Returns files removed. */
    fun delete(request: DeleteRequest): Int {
        val user = currentUser() ?: return 0
        records.add(Record(request.status.orEmpty(), user, request))
        if (request.status == "deleteForEveryone") return request.fileTokens.orEmpty().count { ChatServer.media.remove(token(it)) != null }
        revoked.getOrPut(user) { ConcurrentHashMap.newKeySet() }.addAll(request.fileTokens.orEmpty().map(::token))
        return 0
    }

    /** The message a delivery receipt names (a group's carbon is from the group, any other from the member), with its
     *  sender's profile; only the ids from the request when the server never routed it. */
    fun delivery(params: Map<String, String>): ApiMessageData {
        val id = params["messageId"].orEmpty()
        val stored = ChatServer.messages[id]
        val group = stored?.chatType == "groupchat"
        return ApiMessageData().apply {
            messageId = id
            messageContent = stored?.body.orEmpty()
            sentFrom = stored?.from ?: params["messageTo"].orEmpty()
            messageFrom = if (group && params["carbon"] == "true") stored!!.to else sentFrom
            messageTo = if (stored == null) params["messageFrom"].orEmpty() else if (group) currentUser() ?: stored.from else stored.to
            messageTime = stored?.time.orEmpty()
            chatType = stored?.chatType ?: params["chatType"]
            status = "1"
            carbon = params["carbon"] == "true"
            vcardDetails = Contact().apply {
                jid = sentFrom
                ChatServer.profiles[sentFrom]?.let { p ->
                    name = p.name; nickName = p.nickName; email = p.email; mobileNumber = p.mobileNumber; image = p.image; status = p.status
                }
            }
        }
    }
}
