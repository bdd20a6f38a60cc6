/*
 * Exposes the SDK's server calls as one Kotlin singleton, and most of its methods hand their
 * arguments straight to a FlyNetworkSdk fetched lazily from ChatManager's network component. Many
 * calls also pass along a FlyNetworkCallbackInterface held in a lateinit field that
 * setNetworkInterceptor fills, so those calls need it set first. Calls that leave it out never
 * touch that field. Only sendDeliveryStatus does work of its own: it turns its arguments into a
 * query map and rejects a group status that has no group user jid before any request. @JvmStatic
 * lets Java code call every method on the class directly.
 */
package com.talvotra.api.network

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Result
import com.contus.flycommons.SingleLiveEvent
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.ForwardMessage
import com.contus.flynetwork.FlyNetworkCallbackInterface
import com.contus.flynetwork.FlyNetworkSdk
import com.contus.flynetwork.model.DeleteRequest
import com.contus.flynetwork.model.ForwardRequest
import com.contus.flynetwork.model.calllog.CallLogsPostRequest
import com.contus.flynetwork.model.contactsync.ContactSyncRequest
import com.contus.flynetwork.model.contactus.ContactUsRequest
import com.contus.flynetwork.model.moderation.ReportUser
import com.talvotra.api.ChatManager
import java.io.File

/**
 * Kotlin creates this object once, on first access, and runs its init block then; every method
 * shares the same networkSdk and interceptor field.
 */
object FlyNetwork{

    init {
        // Runs during the first access to FlyNetwork, before any of its methods executes, because
        // that is when a Kotlin object's init block runs.
        FlyNetworkCallbackInterfaceImpl.initialize()
    }

    /**
     * Resolved on first use rather than at object creation, so ChatManager's network component
     * must be available by the first call that reaches networkSdk. The default synchronized lazy
     * then returns the same instance for every later call.
     */
    private val networkSdk : FlyNetworkSdk by lazy { ChatManager.networkComponent.getNetworkSdk() }
    /**
     * Reading this before setNetworkInterceptor has assigned it throws
     * UninitializedPropertyAccessException, so every method that passes it along fails that way
     * until it is set.
     */
    private lateinit var flyNetworkCallbackInterface: FlyNetworkCallbackInterface

    /**
     * Internal, so only this module can install the interceptor; a later call replaces the earlier
     * one for all requests made after it.
     */
    internal fun setNetworkInterceptor(flyNetworkCallbackInterface : FlyNetworkCallbackInterface){
        this.flyNetworkCallbackInterface = flyNetworkCallbackInterface
    }

    /**
     * To make a network call to report user
     *
     * @param reportUser mandatory the report details of [ReportUser]
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun reportUserOrGroup(reportUser: ReportUser, flyCallback: FlyCallback) = networkSdk.reportUserOrGroup(reportUser,flyCallback)

    /**
     * To make a network call to register the user
     *
     * @param uniqueId mandatory (important) the return unique_id of [String]
     * @param licenseKey mandatory the valid license key of [String]
     * @param firebaseToken the valid firebaseToken of [String]
     * @param flyCallback A call back of valid String
     */
    @JvmStatic
    fun registerUser(uniqueId: String, licenseKey: String, firebaseToken: String, flyCallback: FlyCallback) =
        networkSdk.registerUser(uniqueId, licenseKey, firebaseToken,flyCallback,flyNetworkCallbackInterface)

    /**
     * To make a network call to register the Trial user
     *
     * @param uniqueId mandatory (important) the return unique_id of [String]
     * @param licenseKey mandatory the valid license key of [String]
     * @param firebaseToken mandatory the valid firebaseToken of [String]
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun registerTrialUser(uniqueId: String, licenseKey: String, firebaseToken: String, flyCallback: FlyCallback) =
        networkSdk.registerTrialUser(uniqueId, licenseKey, firebaseToken,flyCallback,flyNetworkCallbackInterface)

    /**
     *  Refresh auth token
     *  @param licenseKey the valid license key of [String]
     *  @param flyCallback FlyCallback interface which notifies the status of network response
     *  @see FlyCallback#onResponse
     */
    @JvmStatic
    fun refreshAuthToken(licenseKey: String, flyCallback: FlyCallback) =
        networkSdk.refreshAuthToken(licenseKey,flyCallback)


    /**
     * To delete the users account
     * @param reason mandatory
     * @param feedback mandatory
     * @param flyCallback mandatory](important) A call back of valid String
     */
    @JvmStatic
    fun deleteAccount(reason:String, feedback :String ,flyCallback: FlyCallback) =
        networkSdk.deleteAccount(reason, feedback,flyCallback,flyNetworkCallbackInterface)

    /**
     * To get the list all the users in your domain
     *
     * @param searchName mandatory Used to search the users from server
     * @param pageNumber mandatory the page number to get the user
     * @param perPageResultSize mandatory how many user for page
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun getUserList(searchName: String, pageNumber: Int, perPageResultSize: Int, flyCallback: FlyCallback) =
        networkSdk.getUserList(searchName, pageNumber, perPageResultSize,flyCallback,flyNetworkCallbackInterface)

    /**
     * To make a network call to sync the trial user contacts
     * @param licenseKey manadatory the valid license key of [String]
     * @param flyCallback a FlyCallback that returns success or error message and error message
     */
    @JvmStatic
    fun syncTrialContacts(licenseKey: String, flyCallback: FlyCallback) =
        networkSdk.syncTrialContacts(licenseKey, flyCallback,flyNetworkCallbackInterface)


    /**
     * To get the configuration settings from server
     *
     * @param flyCallback a FlyCallback that returns success or error message and error message
     *
     */
    @JvmStatic
    fun getConfigurationSettings(flyCallback: FlyCallback) {
        // Passes the interceptor, so this call needs setNetworkInterceptor to have run first.
        networkSdk.getConfigurationSettings(flyCallback,flyNetworkCallbackInterface)
    }

    /**
     * To send the sent, delivery, read status to server
     *
     * @param chatType The type of chat like 'chat', 'groupchat' is for sending Message
     * @param messageId The unique id of message of [String]
     * @param messageFromJid The unique jid of the message recepient of [String]
     * @param messageToJid The unique jid of the message sented user of [String]
     * @param isDeliveryStatus [Boolean] true if the message is delivered else false
     * @param groupChatUserJid (Optional) Used to send groupchat message status of [String]
     * @param flyCallback A call back of valid String
     */

    @JvmStatic
    fun sendDeliveryStatus(chatType: String, messageId: String, messageFromJid: String, messageToJid: String,
                           isDeliveryStatus: Boolean, groupChatUserJid: String?,flyCallback: FlyCallback) {

        // Every key and value is a string, so flags are sent in their text form.
        val queryParams: HashMap<String, String> = hashMapOf()
        queryParams["messageId"] = messageId
        queryParams["chatType"] = chatType
        // This method always sends offline as false.
        queryParams["offline"] = "false"
        // carbon carries the isDeliveryStatus flag as text, giving "true" for a delivery and
        // "false" otherwise.
        queryParams["carbon"] = "$isDeliveryStatus"

        // An exact, case-sensitive match. Any other chatType, including "Chat", takes the group
        // branch and then needs groupChatUserJid.
        if (chatType == "chat") {

            // For one-to-one chat the two jids are swapped, so the status is addressed to the
            // original sender. With messageFromJid a and messageToJid b, messageTo becomes a and
            // messageFrom becomes b.
            queryParams["messageTo"] = messageFromJid
            queryParams["messageFrom"] = messageToJid

        } else {

            // Checked before anything is logged or sent. A missing jid therefore throws
            // FlyException with code 803 straight to the caller, and flyCallback is never called.
            if (groupChatUserJid.isNullOrEmpty()){
                throw FlyException("Argument groupChatUserJid cannot be empty or null for chat type groupchat", 803)
            }
            // isNullOrEmpty's contract smart-casts groupChatUserJid to a non-null String here.
            // Example: from a, to g and group user b give messageTo b, messageFrom a and groupId
            // g.
            queryParams["messageTo"] = groupChatUserJid
            queryParams["messageFrom"] = messageFromJid
            queryParams["groupId"] = messageToJid

        }

        // messageToJid is not written to this log line, so the group id or recipient does not
        // appear here.
        LogMessage.d(FlyExtensions.getTAG(this),"#apicall sendDeliveryStatus  chatType => $chatType messageId => $messageId" +
                " messageFromJid => $messageFromJid isDeliveryStatus => $isDeliveryStatus  groupChatUserJid => $groupChatUserJid ")

        // The finished map is the only request data, and its messageTo and messageFrom follow the
        // branch chosen above.
        networkSdk.sendDeliveryStatus(queryParams,flyCallback,flyNetworkCallbackInterface)

    }

    /**
     * To make a network call to update firebase token
     * @param newFirebaseToken mandatory (important) the return new token of [String]
     * @param flyCallback
     * A call back of valid String
     */
    @JvmStatic
    fun updateFirebaseToken(newFirebaseToken : String, flyCallback: FlyCallback) =
        networkSdk.updateFirebaseToken(newFirebaseToken,flyCallback)

    /**
     * To make a logout API to logout the user
     * @param flyCallback [FlyCallback]
     */
    @JvmStatic
    fun logout(flyCallback: FlyCallback) {
        // Sent without the interceptor, so logout does not depend on setNetworkInterceptor having
        // been called.
        networkSdk.logout(flyCallback)
    }

    /**
     * To make a network call to forward the media message
     *
     * @param messageAndRequestPair mandatory Pair of ForwardMessage and ForwardRequest
     * @param flyCallback mandatory a FlyCallback that returns success or error message and error message
     */
    @JvmStatic
    fun forwardMediaMessages(messageAndRequestPair : Pair<List<ForwardMessage>, List<ForwardRequest>>,
                             flyCallback: FlyCallback) {

        // Both lists travel together as one Pair, which the SDK method receives as is.
        networkSdk.forwardMediaMessage(messageAndRequestPair, flyCallback,flyNetworkCallbackInterface)

    }

    /**
     * To delete the MediaMessage
     *
     * @param deleteRequest mandatory of type [DeleteRequest]
     * @param flyCallback mandatory a FlyCallback that returns success message and error message
     * @see FlyCallback
     */
    @JvmStatic
    fun deleteMediaMessage(deleteRequest: DeleteRequest, flyCallback: FlyCallback) {

        // No interceptor is passed here, unlike forwardMediaMessages.
        networkSdk.deleteMediaMessage(deleteRequest,flyCallback)

    }

    /**
     * To make a network call to verify the OTP in login screen
     *
     * @param uniqueID mandatory the unique id of the user of [String]
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun verifyOTP(uniqueID: String, flyCallback: FlyCallback) =
        networkSdk.verifyOTP(uniqueID, flyCallback)

    /**
     * To make a network call to verify the token to auto login
     *
     * @param uniqueId The unique of the user of [String]
     * @param token The token of the user of [String]
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun verifyToken(uniqueId: String, token: String, flyCallback: FlyCallback) =
        networkSdk.verifyToken(uniqueId, token, flyCallback)

    /**
     * To get the call logs from server
     *
     * @param lastSyncedTime the last synced time stamp of long which is used to get call logs
     * @param flyCallback a FlyCallback that returns success or error message and error message
     *
     */
    @JvmStatic
    fun getCallLogs(lastSyncedTime : Long,flyCallback: FlyCallback){
        // lastSyncedTime is forwarded unchanged as the point from which the server query starts.
        networkSdk.getCallLogs(lastSyncedTime,flyCallback,flyNetworkCallbackInterface)
    }
    /**
     * To make a send call log info to server
     *
     * @param callId mandatory the id of the call of [String]
     * @param socketID mandatory the socket id of [String]
     * @param callType mandatory the type of the call of [String]
     * @param endUserJid mandatory the jid of the other user of [String]
     * @param callStatus mandatory the status of the call of [String]
     * @param flyCallback mandatory a [FlyCallback] that returns success or error message and error message
     *
     */

    @JvmStatic
    fun sendCallLog(callId: String, socketID:String, callType:String, endUserJid:String,callStatus:String, flyCallback: FlyCallback){
        // All five call details are forwarded in this order, followed by the callback and the
        // interceptor.
        networkSdk.sendCallLog(callId,socketID,callType,endUserJid,callStatus,flyCallback,flyNetworkCallbackInterface)
    }

    /**
     * Sends the whole list of call ids to the SDK's deleteACallLog in a single call, together with
     * the interceptor.
     */
    @JvmStatic
    fun deleteCallLog(callIds : List<String>, flyCallback: FlyCallback) {
        networkSdk.deleteACallLog(callIds,flyCallback,flyNetworkCallbackInterface)
    }

    /**
     * Internal call log sync: the request body and the extra data map go to callLogPostRequest
     * together with the interceptor.
     */
    @JvmStatic
    internal fun syncCallLogs( callLogsPostRequest: CallLogsPostRequest,
                               data: java.util.HashMap<String, Any>,
                               flyCallback: FlyCallback){
        networkSdk.callLogPostRequest( callLogsPostRequest, data ,flyCallback,flyNetworkCallbackInterface)
    }
    /**
     * Internal contact sync. Besides flyCallback, the SDK receives a SingleLiveEvent of
     * Result<Boolean> and the isFirstTime flag, both passed through untouched, plus the
     * interceptor.
     */
    @JvmStatic
    internal fun contactSync(contactSyncRequest: ContactSyncRequest,
                             isFirstTime: Boolean,
                             singleLiveEvent: SingleLiveEvent<Result<Boolean>>,
                             flyCallback: FlyCallback) = networkSdk.contactSync(contactSyncRequest,isFirstTime,singleLiveEvent,flyCallback,flyNetworkCallbackInterface)

    /**
     * To make upload feed back files
     *
     * @param filePath The file path of [String]
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun uploadFeedBackFile(filePath: String, flyCallback: FlyCallback) {
        // Takes a path string rather than a File, unlike uploadProfilePicture, and passes the
        // interceptor.
        networkSdk.uploadFeedBackFile(filePath, flyCallback,flyNetworkCallbackInterface)
    }


    /**
     * To make a network call to send feedback
     *
     * @param description The feed back description of [String]
     * @param fileToken The feed back file token of [String]
     * @param version mandatory the version of [String]
     * @param flyCallback mandatory A call back of valid String
     */
    @JvmStatic
    fun sendFeedback(description: String, fileToken: String, version: String, flyCallback: FlyCallback) {
        // fileToken is passed as given, and nothing here ties it to an earlier uploadFeedBackFile
        // call.
        networkSdk.sendFeedback(description, fileToken, version, flyCallback)

    }


    /**
     * Asks the SDK whether a backup is available and reports through flyCallback; no interceptor
     * is passed.
     */
    @JvmStatic
    fun checkBackupAvailable(flyCallback: FlyCallback) = networkSdk.checkBackupAvailable(flyCallback)

    /**
     * To make a network call to Profile PIC
     * @param fileToBeUploaded mandatory [File] file to be uploaded
     * @param flyCallback mandatory callback [FlyCallback] which notifies the status of network response
     */
    @JvmStatic
    fun uploadProfilePicture(fileToBeUploaded: File, flyCallback: FlyCallback) =
        networkSdk.uploadProfilePicture(fileToBeUploaded,flyCallback)

    /**
     * To remove user profile PIC
     * @param flyCallback a FlyCallback that returns success or error message and error message
     */
    @JvmStatic
    internal fun removeProfilePicture(flyCallback: FlyCallback) =
        networkSdk.removeProfilePicture(flyCallback)

    /**
     * Sends the contact-us request through the SDK and reports through flyCallback, without the
     * interceptor.
     */
    @JvmStatic
    fun sendContactUsInfo(contactUsRequest: ContactUsRequest, flyCallback: FlyCallback) {
        networkSdk.sendContactUsInfo(contactUsRequest, flyCallback)
    }
}
