/*
 * Takes the results of network API calls, applies them to local state (database tables,
 * preferences, roster entries, call logs, stored feature list) and reports each outcome through
 * the FlyCallback carried in the CommonDTO. Most handlers treat CommonDTO.data as a mutable result
 * map: they add a message or params to it, then call flyResponse with success, or with the
 * exception they caught. The object is also a CoroutineScope on the Default dispatcher. Suspend
 * handlers and launched blocks switch to the main dispatcher before calling back.
 */
package com.talvotra.api.network

import com.contus.flycommons.Features
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyConstants
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.ApiMessageData
import com.contus.flycommons.models.CommonDTO
import com.contus.flycommons.models.FileUploadResponse
import com.contus.flynetwork.FlyNetworkCallbackInterface
import com.contus.flynetwork.model.calllog.CallLogResponse
import com.contus.webrtc.api.CallLogManager
import com.talvotra.DatabaseUtils
import com.talvotra.FlyDatabase
import com.talvotra.FlyDatabaseManager
import com.talvotra.SdkLifecycleListener
import com.talvotra.getPermissionStatus
import com.talvotra.getProfileDetail
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.contacts.ContactManager
import com.talvotra.model.CallLogs
import com.talvotra.utils.Utils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FlyNetworkCallbackInterfaceImpl : FlyNetworkCallbackInterface, CoroutineScope {

    /**
     * A SupervisorJob keeps one failed launched coroutine from cancelling this scope or its
     * sibling coroutines.
     */
    private val job = SupervisorJob()
    /**
     * Uncaught exceptions from coroutines launched in this scope are only logged, so a failing
     * callback inside launch goes no further than this log.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        LogMessage.e(TAG, exception)
    }

    /**
     * A launch with no dispatcher would run on Default; every launch in this object passes
     * Main.immediate explicitly.
     */
    override val coroutineContext = Dispatchers.Default + job + exceptionHandler

    const val TAG = "FlyNetworkCallbackInterfaceImpl"

    fun initialize() {
        // Passes this object to FlyNetwork.setNetworkInterceptor, which registers it as the
        // FlyNetworkCallbackInterface implementation.
        FlyNetwork.setNetworkInterceptor(this)
    }

    override fun registerSuccess(commonDTO: CommonDTO) {
        LogMessage.d("REGIS_CONFIG", "registerSuccess")
        // Default user and busy statuses are written to the database before connect is called.
        DatabaseUtils.insertUserAndBusyDefaultStatuses(ChatManager.applicationContext)
        ChatManager.connect()
    }

    override fun configSuccess(commonDTO: CommonDTO) {
        LogMessage.d("REGIS_CONFIG", "configSuccess")
        val dataResult = commonDTO.data
        val flyCallback = commonDTO.flyCallback
        // The result map is passed to the callback unchanged, with no message added.
        flyCallback.flyResponse(true, null, dataResult)
    }

    override fun deliveryStatusApiSuccess(commonDTO: CommonDTO) {
        try {
            // dataResult is the same map as commonDTO.data, so the message added below is visible
            // to the callback.
            val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)
            // If the payload is not ApiMessageData, the cast throws and the catch reports a
            // failure.
            val data = FlyExtensions.getData(commonDTO.data) as ApiMessageData
            if (!data.messageContent.isNullOrEmpty() && !data.messageId.isNullOrEmpty()) {
                if (data.messageFrom == data.messageTo) {
                    // If sender and recipient are both null they compare equal, messageTo is null,
                    // and the !! throws into the catch, which reports a failure.
                    if (data.messageTo?.let { FlyUtils.isItMyJID(it) }!!) {
                        /**
                         * A message from and to the own JID is a carbon,
                         * so it is inserted to DB as one
                         */
                        DatabaseUtils.insertCarbonMessage(data)
                        FlyExtensions.addMessage(dataResult, "Message Inserted to DB as carbon")
                    } else {
                        FlyExtensions.addMessage(dataResult, "Message Inserted to DB")
                    }
                } else {
                    FlyExtensions.addMessage(dataResult, "Message Inserted to DB")
                }
                flyCallback.flyResponse(true, null, dataResult)

            } else {
                FlyExtensions.addMessage(dataResult, "Message ID or MessageContent is Null or Empty")
                // The failure path for a null or empty messageContent or messageId uses error code
                // 799.
                flyCallback.flyResponse(false, FlyException("Invalid Data", 799), dataResult)
            }
        } catch (e: Exception) {
            LogMessage.e(e)
            FlyExtensions.addMessage(commonDTO.data, e.localizedMessage)
            // This reads through commonDTO because the destructured locals are only in scope
            // inside the try.
            commonDTO.flyCallback.flyResponse(false, e, commonDTO.data)
        }
    }

    override fun createCallLogSuccess(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)
        flyCallback.flyResponse(true, null, dataResult)
    }

    override fun deleteCallLog(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)
        try {
            // Both keys are read and cast before any deletion. A missing "delete_all", or a
            // missing "call_ids" even when deleting all, throws and is reported as a failure.
            val deleteAll = dataResult["delete_all"] as Boolean
            @Suppress("UNCHECKED_CAST")
            val call_ids = dataResult["call_ids"] as List<String>
            // When true, every call log is removed. Otherwise only the entries whose ids are
            // listed are removed.
            if (deleteAll)
                FlyDatabaseManager.CALL_LOGS.deleteAllCallLog()
            else
                FlyDatabaseManager.CALL_LOGS.deleteCallLogEntry(call_ids)

            FlyExtensions.addMessage(dataResult, "Call Log deleted Successfully")
            flyCallback.flyResponse(true, null, dataResult)
        } catch (fly: Exception) {
            LogMessage.e(fly)
            val errResult = fly.localizedMessage
            FlyExtensions.addMessage(dataResult, errResult)
            flyCallback.flyResponse(false, fly, dataResult)
        }
    }

    override fun getCallLogSuccess(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)
        try {
            val callLogResponse = FlyExtensions.getData(dataResult) as CallLogResponse
            // A response with null data inserts nothing but is still reported as success with the
            // insert message.
            callLogResponse.data?.let {
                DatabaseUtils.processCallLogs(it.callLogs)
            }
            FlyExtensions.addMessage(dataResult, "Call logs inserted to DB")
            flyCallback.flyResponse(true, null, dataResult)
        } catch (fly: Exception) {
            LogMessage.e(fly)
            val errResult = fly.localizedMessage
            FlyExtensions.addMessage(dataResult, errResult)
            flyCallback.flyResponse(false, fly, dataResult)
        }
    }

    /**
     * Roster changes run in a fixed order: deleted contacts become unknown, added ones become
     * local, and live ones become live. A number found in both the deleted and the live lists
     * therefore ends up live.
     */
    override suspend fun contactSyncSuccess(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)

        try {

            val contactSyncResponse = FlyExtensions.getData(dataResult)
                as com.contus.flynetwork.model.contactsync.ContactSyncResponse
            val contactSyncRequest = FlyExtensions.getParams(dataResult)
                as com.contus.flynetwork.model.contactsync.ContactSyncRequest

            for (deleted in contactSyncRequest.deleteContacts) {
                // Each number is trimmed and turned into a JID with the stored countryCode. A null
                // mobileNumber throws into the catch, and roster changes already made in these
                // loops stay in place.
                FlyDatabaseManager.ROSTER.changeRosterToUnknownContact(
                        Utils.getJidFromPhoneNumber(ChatManager.applicationContext,
                                deleted.mobileNumber!!.trim(), SharedPreferenceManager.instance.getString("countryCode"))
                )
            }


            for (added in contactSyncRequest.addContacts) {
                FlyDatabaseManager.ROSTER.changeRosterToLocalContact(
                        Utils.getJidFromPhoneNumber(ChatManager.applicationContext,
                                added.mobileNumber!!.trim(), SharedPreferenceManager.instance.getString("countryCode"))
                )
            }


            contactSyncResponse.data?.liveContacts?.let {
                for (live in it) {
                    // The live user's profile is requested before the roster entry is marked live.
                    // The same JID is computed twice, once for each call.
                    ContactManager.getProfileAsLiveUser(
                            Utils.getJidFromPhoneNumber(ChatManager.applicationContext,
                                    live.mobileNumber!!.trim(), SharedPreferenceManager.instance.getString("countryCode"))!!
                    )
                    FlyDatabaseManager.ROSTER.changeRosterToLiveContact(
                            Utils.getJidFromPhoneNumber(ChatManager.applicationContext,
                                    live.mobileNumber!!.trim(), SharedPreferenceManager.instance.getString("countryCode"))
                    )
                }
            }

            // The IS_FIRST_TIME key must be present, or the Boolean cast throws. All rosters are
            // notified only on a first-time sync.
            if (dataResult[FlyConstants.IS_FIRST_TIME] as Boolean) {
                ContactManager.sendNotifyAllRosters()
            }

            withContext(Dispatchers.Main.immediate) {
            }


            // Registered users are refreshed only when the app is in the foreground, XMPP is
            // connected and READ_CONTACTS is granted. Otherwise the callback gets success straight
            // away.
            if (SdkLifecycleListener.isForeground() && ChatManager.checkXmppConnectivity()
                    && getPermissionStatus(android.Manifest.permission.READ_CONTACTS)) {
                updateFriendsListSuccessData(contactSyncRequest, dataResult, flyCallback)
            } else {
                withContext(Dispatchers.Main.immediate) {
                    FlyExtensions.addMessage(dataResult, "Contacts Synced from server successfully")
                    flyCallback.flyResponse(true, null, dataResult)
                }
            }

        } catch (fly: Exception) {
            fly.printStackTrace()
            LogMessage.e(fly)
            // Failures are reported on the main thread, like the success path.
            withContext(Dispatchers.Main.immediate) {
                val errResult = fly.localizedMessage
                FlyExtensions.addMessage(dataResult, errResult)
                flyCallback.flyResponse(false, fly, dataResult)
            }
        }

    }


    /**
     * Fetches registered users and completes the contact-sync callback from that fetch's result.
     * On success the total count of changes is added under FlyExtensions.countKey: for example 2
     * added, 1 deleted and 3 updated give 6. If the fetch call throws synchronously, the catch
     * still reports success with a message saying the sync finished without users.
     */
    private fun updateFriendsListSuccessData(contactSyncRequest: com.contus.flynetwork.model.contactsync.ContactSyncRequest,
                                             dataResult: HashMap<String, Any?>, flyCallback: FlyCallback) {
        try {
            FlyCore.getRegisteredUsers(true,
                    object : FlyCallback {
                        override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {
                            // The inner callback may arrive on any thread, so it relaunches on the
                            // main dispatcher in this object's scope.
                            launch(Dispatchers.Main.immediate) {
                                if (isSuccess) {
                                    FlyExtensions.addParams(dataResult,
                                            (contactSyncRequest.addContacts.size
                                                    + contactSyncRequest.deleteContacts.size + contactSyncRequest.updateContacts.size),
                                            FlyExtensions.countKey)
                                    flyCallback.flyResponse(true, null, dataResult)
                                } else {
                                    FlyExtensions.addMessage(dataResult, "Contacts Synced from server successfully with out users")
                                    // A failed user fetch is passed on as a failure, with the
                                    // fetch's throwable.
                                    flyCallback.flyResponse(false, throwable, dataResult)
                                }
                            }
                        }
                    })
        } catch (exception: Exception) {

            launch(Dispatchers.Main.immediate) {
                FlyExtensions.addMessage(dataResult, "Contacts Synced from server successfully with out users")
                flyCallback.flyResponse(true, null, dataResult)
            }
        }
    }


    override fun callLogSyncSuccess(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)

        try {
            @Suppress("UNCHECKED_CAST")
            val callLogs = dataResult["unSyncedCallLogs"] as List<CallLogs>
            // updateInTx writes every given row back in a single transaction.
            FlyDatabase.getDaoSession().callLogsDao.updateInTx(callLogs)
            FlyExtensions.addMessage(dataResult, "Call logs synced successfully")
            flyCallback.flyResponse(true, null, dataResult)
        } catch (fly: Exception) {
            LogMessage.e(fly)
            val errResult = fly.localizedMessage
            FlyExtensions.addMessage(dataResult, errResult)
            flyCallback.flyResponse(false, fly, dataResult)
        }
    }

    override fun feedBackMediaUploadSuccess(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)
        val uploadMediaResponse = FlyExtensions.getData(dataResult) as FileUploadResponse
        uploadMediaResponse.data.fileToken
    }

    /**
     * On success the callback gets a new map holding the message, the profile list and
     * "total_pages". On failure it gets the original dataResult with the error message.
     */
    override suspend fun getUserListSuccess(commonDTO: CommonDTO) {
        val (dataResult, flyCallback) = Pair(commonDTO.data, commonDTO.flyCallback)
        try {
            LogMessage.d(TAG, "#apicall getUserList getUserListSuccess")
            val userListResultMap = HashMap<String, Any>()
            val userListData = FlyExtensions.getData(dataResult) as com.contus.flynetwork.model.userlist.Data
            val profileList = ArrayList<Any?>()
            for (user in userListData.userList) {
                // Each user is converted with getProfileDetail, keeping the server's order.
                profileList.add(user.getProfileDetail())
            }
            LogMessage.d(TAG, "#apicall getUserList User List fetched successfully")
            FlyExtensions.addMessage(userListResultMap, "User List fetched successfully")
            FlyExtensions.addData(userListResultMap, profileList)
            FlyExtensions.addParams(userListResultMap, userListData.totalPages, "total_pages")
            // The suspend helper hops to the main dispatcher, so the caller resumes only after the
            // callback has run.
            executeCodeInMainThread {
                flyCallback.flyResponse(true, null, userListResultMap)
            }
        } catch (fly: Exception) {
            LogMessage.d(TAG, "#apicall getUserList getUserListSuccess: $fly")
            LogMessage.e(fly)
            val errResult = fly.localizedMessage
            FlyExtensions.addMessage(dataResult, errResult)
            executeCodeInMainThread {
                flyCallback.flyResponse(false, fly, dataResult)
            }
        }
    }

    /**
     * Local data is wiped when the incoming map has no "username", or one that differs from the
     * stored one. For example, stored "u1" against incoming "u2" triggers the wipe, while a
     * matching name leaves everything as it is. No callback is invoked on either path.
     */
    override fun checkAndClearLocalData(commonDTO: CommonDTO) {
        val (dataResult, _) = Pair(commonDTO.data, commonDTO.flyCallback)
        if(!dataResult.containsKey("username") || dataResult["username"] != SharedPreferenceManager.instance.getString("username")){
            Prefs.save("username", "")
            Prefs.save("password", "")
            Prefs.save("xmppDomain", "")
            Prefs.save("xmppHost", "")
            Prefs.save("xmppPort", 0)
            Prefs.save("sender_user_jid", "")
            Prefs.save("is_profile_logged", false)
            Prefs.save("is_logout", true)
            Prefs.save("is_logged_in", false)
            Prefs.save("profile_name", "")
            Prefs.save("mobile_number", "")
            Prefs.save("profile_image", "")
            Prefs.save("user_status", "")
            Prefs.save("email", "")
            Prefs.save("authToken", "")
            Prefs.save("countryCode", "")
            Prefs.save("auto_backup", false)

            // After the preferences are reset, every table is cleared through the database
            // manager.
            FlyDatabaseManager.getDatabaseManager().deleteAll()

            // Call logs are cleared only if the "call_sdk_initialized" flag is set.
            if(SharedPreferenceManager.instance.getBoolean("call_sdk_initialized")){
                CallLogManager.clearCallLogs()
            }
        }
    }

    /**
     * Serializes the feature set to JSON, prefixes it with a fixed label and a colon, encrypts it
     * with a key derived from the stored license key, and saves the result. The stored license key
     * needs at least three characters, or subSequence throws; nothing here catches that.
     */
    override fun updateAvailableFeatureList(featureData: Features) {
        val featureListContent = Utils.getGSONInstance().toJson(featureData)
        val textToEncrypt = "featureContent" + "featureContent" + "featureContent" + "featureContent" + ":"
        val encryptedFeatures = textToEncrypt + featureListContent
        val licenseKey = Prefs.getString("licenseKey")
        // Key built from the first three characters of the reversed and of the plain license key
        val sha256Key = licenseKey.reversed().subSequence(0, 3).toString() + "!@#$#@!" + licenseKey.subSequence(0, 3).toString()
        val cipheredLicense = FlyUtils.encryptString(encryptedFeatures, sha256Key)
        FlyDatabaseManager.AVAILABLE_FEATURE.insertOrUpdateAvailableFeatureList(cipheredLicense)
        // The listener is notified only if one is registered, on the main dispatcher, with the
        // unencrypted feature object.
        ChatManager.getAvailableFeaturesCallback()?.let { callback ->
            launch(Dispatchers.Main.immediate) { callback.onUpdateAvailableFeatures(featureData) }
        }
    }

    /**
     * Runs the block on Dispatchers.Main (not immediate) and suspends the caller until the block
     * has finished.
     */
    private suspend fun executeCodeInMainThread(methodToExecute: () -> Unit) {
        withContext(Dispatchers.Main) {
            methodToExecute()
        }
    }
}
