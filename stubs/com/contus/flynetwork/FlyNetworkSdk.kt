// Stand-in for the maker's REST client: answers each call from the in-process stand-in server's state
// (standin.ChatServer, standin.RestState), on a background thread, through the caller's FlyCallback and the
// FlyNetworkCallbackInterface hooks. Calls act for the user signed in to the chat server. The calls that carry
// the licence key belong to the licence server, which always refuses them.
package com.contus.flynetwork

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyConstants
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Result
import com.contus.flycommons.SingleLiveEvent
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.CommonDTO
import com.contus.flycommons.models.FileUploadResponse
import com.contus.flycommons.models.ForwardMessage
import com.contus.flynetwork.model.DeleteRequest
import com.contus.flynetwork.model.ForwardRequest
import com.contus.flynetwork.model.calllog.CallLog
import com.contus.flynetwork.model.calllog.CallLogResponse
import com.contus.flynetwork.model.calllog.CallLogsPostRequest
import com.contus.flynetwork.model.contactsync.ContactSyncRequest
import com.contus.flynetwork.model.contactsync.ContactSyncResponse
import com.contus.flynetwork.model.contactus.ContactUsRequest
import com.contus.flynetwork.model.moderation.ReportUser
import com.contus.flynetwork.model.profile.Data
import com.contus.flynetwork.model.userlist.UserListData
import com.contus.xmpp.FlyXMPP
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import standin.ChatServer
import standin.RestState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import com.contus.flynetwork.model.userlist.Data as UserListPage

class FlyNetworkSdk internal constructor() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun answer(cb: FlyCallback, work: suspend () -> Unit) {
        scope.launch {
            try { work() } catch (e: Exception) { LogMessage.e(TAG, e); fail(cb, e) }
        }
    }

    private fun result(message: String, data: Any? = null) = HashMap<String, Any?>().apply {
        FlyExtensions.addMessage(this, message)
        data?.let { FlyExtensions.addData(this, it) }
    }

    private fun ok(cb: FlyCallback, message: String, data: Any? = null) = cb.flyResponse(true, null, result(message, data))

    private fun fail(cb: FlyCallback, e: Exception) = cb.flyResponse(false, e, result(e.message ?: e.toString()))

    private fun me(): String = RestState.currentUser() ?: throw FlyException("Not signed in to the server", 401)

    private fun licenceRefused(cb: FlyCallback) =
        answer(cb) { fail(cb, FlyException("The licence server refused the request", 403)) }

    fun registerUser(uniqueId: String, licenseKey: String, firebaseToken: String, cb: FlyCallback, nci: FlyNetworkCallbackInterface) =
        licenceRefused(cb)

    fun registerTrialUser(uniqueId: String, licenseKey: String, firebaseToken: String, cb: FlyCallback, nci: FlyNetworkCallbackInterface) =
        licenceRefused(cb)

    fun refreshAuthToken(licenseKey: String, cb: FlyCallback) = licenceRefused(cb)

    fun syncTrialContacts(licenseKey: String, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = licenceRefused(cb)

    fun reportUserOrGroup(reportUser: ReportUser, cb: FlyCallback) = answer(cb) {
        val me = me()
        val target = reportUser.reportTo
        if (!ChatServer.profiles.containsKey(target) && !ChatServer.groups.containsKey(target))
            throw FlyException("Unknown user or group $target", 404)
        RestState.records.add(RestState.Record("report", me, reportUser))
        ok(cb, "Report sent")
    }

    fun deleteAccount(reason: String, feedback: String, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        val me = me()
        RestState.records.add(RestState.Record("deleteAccount", me, listOf(reason, feedback)))
        ChatServer.profiles.keys.forEach { ChatServer.deliver(it) { FlyXMPP.rosterEvents?.onProfileDeleted(me) } }
        ChatServer.users.remove(me.substringBefore('@'))
        ChatServer.profiles.remove(me)
        ChatServer.blocked.remove(me)
        ChatServer.blocked.values.forEach { it.remove(me) }
        ChatServer.groups.values.forEach { synchronized(it) { it.members.remove(me) } }
        ChatServer.broadcasts.remove(me)
        ChatServer.pending.remove(me)
        RestState.fcmTokens.remove(me)
        RestState.contacts.remove(me)
        ok(cb, "Account deleted")
    }

    fun getUserList(searchName: String, page: Int, perPage: Int, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        val me = me()
        val domain = me.substringAfter('@')
        val jids = (ChatServer.profiles.keys + ChatServer.users.keys.map { "$it@$domain" }).filter { it != me }
        val users = jids.toSortedSet().map { jid ->
            val profile = ChatServer.profiles[jid]
            UserListData(jid.substringBefore('@'), profile?.image, profile?.nickName, profile?.email,
                profile?.mobileNumber, profile?.status, 0)
        }.filter { user ->
            searchName.isBlank() || listOf(user.userId, user.nickName).any { it.orEmpty().contains(searchName.trim(), true) }
        }
        val size = if (perPage > 0) perPage else users.size.coerceAtLeast(1)
        val pageUsers = users.drop((page.coerceAtLeast(1) - 1) * size).take(size)
        nci.getUserListSuccess(CommonDTO(result("User list", UserListPage(pageUsers, (users.size + size - 1) / size)), cb))
    }

    fun getConfigurationSettings(cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        val me = me()
        val settings = hashMapOf<String, Any>("username" to me.substringBefore('@'), "serverTime" to System.currentTimeMillis())
        RestState.features?.let(nci::updateAvailableFeatureList)
        nci.configSuccess(CommonDTO(result("Configuration", settings), cb))
    }

    fun sendDeliveryStatus(query: HashMap<String, String>, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        me()
        nci.deliveryStatusApiSuccess(CommonDTO(result("Delivery status sent", RestState.delivery(query)), cb))
    }

    fun updateFirebaseToken(token: String, cb: FlyCallback) = answer(cb) {
        val me = me()
        if (token.isBlank()) throw FlyException("Token cannot be empty", 803)
        RestState.fcmTokens[me] = token
        ok(cb, "Token updated")
    }

    fun logout(cb: FlyCallback) = answer(cb) {
        RestState.fcmTokens.remove(me())
        ok(cb, "Logged out")
    }

    fun forwardMediaMessage(pair: Pair<List<ForwardMessage>, List<ForwardRequest>>, cb: FlyCallback, nci: FlyNetworkCallbackInterface) =
        answer(cb) {
            me()
            val granted = RestState.forward(pair.second)
            val messages = pair.first.map { m -> granted[m.updatedMessageId]?.let { ForwardMessage(m, it) } ?: m }
            ok(cb, "Media forwarded", messages.sortedBy { it.messageTime })
        }

    fun deleteMediaMessage(request: DeleteRequest, cb: FlyCallback) = answer(cb) {
        me()
        ok(cb, "Media deleted", RestState.delete(request))
    }

    /** Tells whether the id belongs to a registered user. */
    fun verifyOTP(uniqueId: String, cb: FlyCallback) = answer(cb) {
        if (uniqueId.isBlank()) throw FlyException("Unique id cannot be empty", 803)
        ok(cb, "Verified", ChatServer.users.containsKey(uniqueId))
    }

    /** Succeeds when the token is the one the user last registered. */
    fun verifyToken(uniqueId: String, token: String, cb: FlyCallback) = answer(cb) {
        val stored = RestState.fcmTokens.entries.firstOrNull { it.key.substringBefore('@') == uniqueId }?.value
        if (token.isEmpty() || stored != token) throw FlyException("Invalid token", 401)
        ok(cb, "Token verified")
    }

    fun getCallLogs(lastSyncedTime: Long, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        val me = me()
        val logs = RestState.callLogs.filter { (it.fromUser == me || it.toUser == me) && it.callTime > lastSyncedTime }
        nci.getCallLogSuccess(CommonDTO(result("Call logs", CallLogResponse(CallLogResponse.Data(logs))), cb))
    }

    fun sendCallLog(callId: String, socketId: String, callType: String, endUserJid: String, callStatus: String,
                    cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        val me = me()
        val log = RestState.callLogs.firstOrNull { it.roomId == callId }?.also { it.callState = callStatus }
            ?: CallLog(callId, me, endUserJid, callType, callStatus, System.currentTimeMillis()).also { RestState.callLogs.add(it) }
        nci.createCallLogSuccess(CommonDTO(result("Call log saved", log), cb))
    }

    /** An empty list deletes all of the user's call logs. */
    fun deleteACallLog(callIds: List<String>, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        val me = me()
        val deleteAll = callIds.isEmpty()
        RestState.callLogs.removeAll { (it.fromUser == me || it.toUser == me) && (deleteAll || it.roomId in callIds) }
        val data = result("Call logs deleted").apply { put("delete_all", deleteAll); put("call_ids", callIds) }
        nci.deleteCallLog(CommonDTO(data, cb))
    }

    fun callLogPostRequest(request: CallLogsPostRequest, data: java.util.HashMap<String, Any>, cb: FlyCallback,
                           nci: FlyNetworkCallbackInterface) = answer(cb) {
        me()
        request.callLogs.filter { log -> RestState.callLogs.none { it.roomId == log.roomId } }.forEach { RestState.callLogs.add(it) }
        nci.callLogSyncSuccess(CommonDTO(HashMap<String, Any?>(data), cb))
    }

    /** Keeps the numbers the user synced; the live ones are those of registered users (by number or user name). */
    fun contactSync(request: ContactSyncRequest, isFirstTime: Boolean, event: SingleLiveEvent<Result<Boolean>>,
                    cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        try {
            val me = me()
            val numbers = RestState.contacts.getOrPut(me) { ConcurrentHashMap.newKeySet() }
            if (request.forceDelete || !request.contactPermission) numbers.clear()
            request.deleteContacts.forEach { it.mobileNumber?.let(numbers::remove) }
            if (request.contactPermission) request.addContacts.forEach { it.mobileNumber?.let(numbers::add) }
            val registered = ChatServer.users.keys.filter { it != me.substringBefore('@') } +
                ChatServer.profiles.values.filter { it.jid != me }.map { it.mobileNumber }
            val live = numbers.filter { number -> registered.any { sameNumber(it, number) } }
            val data = result("Contacts synced", ContactSyncResponse(ContactSyncResponse.Data(live.map { ContactSyncResponse.LiveContact(it) })))
            FlyExtensions.addParams(data, request, "params")
            FlyExtensions.addParams(data, isFirstTime, FlyConstants.IS_FIRST_TIME)
            nci.contactSyncSuccess(CommonDTO(data, cb))
            event.postValue(Result.Success(true))
        } catch (e: Exception) {
            event.postValue(Result.Error(e))
            throw e
        }
    }

    private fun sameNumber(a: String, b: String): Boolean {
        val x = a.filter(Char::isDigit)
        val y = b.filter(Char::isDigit)
        return x.length >= 6 && y.length >= 6 && (x.endsWith(y) || y.endsWith(x))
    }

    /** The hook only reads the token, so the caller gets the same result here. */
    fun uploadFeedBackFile(filePath: String, cb: FlyCallback, nci: FlyNetworkCallbackInterface) = answer(cb) {
        me()
        val response = FileUploadResponse().apply { data.fileToken = RestState.storeMedia(File(filePath).readBytes()) }
        val data = result("Feedback file uploaded", response)
        nci.feedBackMediaUploadSuccess(CommonDTO(data, cb))
        cb.flyResponse(true, null, data)
    }

    fun sendFeedback(description: String, fileToken: String, version: String, cb: FlyCallback) = answer(cb) {
        val me = me()
        if (description.isBlank()) throw FlyException("Description cannot be empty", 803)
        if (fileToken.isNotEmpty() && !ChatServer.media.containsKey(fileToken)) throw FlyException("Unknown file $fileToken", 404)
        RestState.records.add(RestState.Record("feedback", me, listOf(description, fileToken, version)))
        ok(cb, "Feedback sent")
    }

    /** The server keeps no backups (nothing uploads one). */
    fun checkBackupAvailable(cb: FlyCallback) = answer(cb) {
        me()
        ok(cb, "No backup available", false)
    }

    fun uploadProfilePicture(file: File, cb: FlyCallback) = answer(cb) {
        me()
        ok(cb, "Profile picture uploaded", Data(RestState.storeMedia(file.readBytes())))
    }

    fun removeProfilePicture(cb: FlyCallback) = answer(cb) {
        ChatServer.profiles[me()]?.let { profile ->
            if (profile.image.isNotEmpty()) ChatServer.media.remove(profile.image.substringAfterLast('/'))
            profile.image = ""
        }
        ok(cb, "Profile picture removed")
    }

    fun sendContactUsInfo(request: ContactUsRequest, cb: FlyCallback) = answer(cb) {
        val me = me()
        if (request.title.isBlank()) throw FlyException("Title cannot be empty", 803)
        RestState.records.add(RestState.Record("contactUs", me, request))
        ok(cb, "Contact us info sent")
    }

    private companion object {
        const val TAG = "FlyNetworkSdk"
    }
}
