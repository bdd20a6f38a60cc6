/*
 * Exposes contact and own-profile operations as a singleton that reads cached roster and vCard
 * data from the local database and preferences, and forwards live requests to the XMPP controller
 * and the network layer. Most read paths go through getProfileDetails, which builds a
 * ProfileDetails from a roster row and its vCard, or from preferences when the jid is the
 * signed-in user. Profile updates pass through validation in updateMyProfile, an optional image
 * upload, and then sendMyProfileData, which encrypts selected fields. sendMyProfileData either
 * sends them or queues them offline, and on success mirrors the plain values back into
 * preferences. Asynchronous results are mostly posted back to the main thread through GlobalScope
 * coroutines.
 */
package com.talvotra.api.contacts

import android.content.Intent
import android.net.Uri
import androidx.annotation.WorkerThread
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.TAG
import com.contus.flycommons.addData
import com.contus.flycommons.addMessage
import com.contus.flycommons.decryptProfileString
import com.contus.flycommons.emptyStringFE
import com.contus.flycommons.encryptProfileString
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.getData
import com.contus.flycommons.getIdFromJid
import com.contus.flycommons.returnEmptyStringIfNull
import com.contus.flynetwork.model.contactus.ContactUsRequest
import com.contus.flynetwork.model.profile.Data
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.Profile
import com.talvotra.AppUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyCore
import com.talvotra.api.GroupManager
import com.talvotra.api.isAdminBlocked
import com.talvotra.api.isBlocked
import com.talvotra.api.isBlockedMe
import com.talvotra.api.isGroupChat
import com.talvotra.api.isUnknownContact
import com.talvotra.api.network.FlyNetwork
import com.talvotra.api.utils.ChatTimeFormatter
import com.talvotra.helpers.ResourceHelper
import com.talvotra.model.Roster
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import org.jxmpp.jid.util.JidUtil

/**
 * Manages all the contact/profile related options.
 *
 */
object ContactManager {
    /**
     * Only the last-seen coroutines use this handler, so an exception thrown while fetching or
     * formatting last activity is logged instead of reaching the default uncaught handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        println("Coroutine Exception ContactManager :  ${exception.printStackTrace()}")
    }

    /**
     * Searches the contacts matching the given search term from the database.
     *
     * @param searchTerm the keyword to search contacts
     * @return list of [ProfileDetails] objects when success or else empty list
     */
    @JvmStatic
    fun searchContact(searchTerm: String): List<ProfileDetails> {
        LogMessage.v(TAG, "#chat #profile searchContact() searchTerm: $searchTerm ")
        // An empty term is rejected before any database work, so callers must catch FlyException
        // rather than expect an empty list for it.
        if (searchTerm.isEmpty()) {
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_search_term_cannot_be_empty),
                803)
        }
        val usersList = ArrayList<ProfileDetails>()
        // Each matching roster is converted through getProfileDetails. Rosters without a vCard
        // yield null and are dropped, and a match on the user's own jid comes back as the
        // preference-based profile. getProfileDetails also validates each jid, so a malformed
        // stored jid throws out of the whole search.
        FlyDatabaseManager.VCARD.searchContact(searchTerm).forEach { roster: Roster ->
            val jid = roster.jid
            getProfileDetails(jid)?.let {
                usersList.add(it)
            }
        }
        return usersList
    }

    /**
     * Gets the profile of an unknown user from the server.
     *
     * @param userJid the jid of the user
     */
    @WorkerThread
    fun getUnknownProfile(userJid: String) {
        LogMessage.v(TAG, "#chat getUnknownProfile() jid: $userJid")
        // validateEntityBareJid throws for a jid that is not a bare entity jid, so no request is
        // sent for malformed input.
        JidUtil.validateEntityBareJid(userJid)
        // The false flag and null listener mean the profile is fetched without being saved as a
        // live user, and nothing is reported back to this caller.
        FlyXMPP.getXMPPController().getProfile(userJid, false, null)
    }

    /**
     * Requests the roster from the chat server.
     */
    @WorkerThread
    fun getRoster() {
        LogMessage.v(TAG, "#chat getRoster()")
        FlyXMPP.getXMPPController().getRoster(null)
    }

    /**
     * Sends the register success and notifies all the rosters.
     */
    @WorkerThread
    fun sendNotifyAllRosters() {
        LogMessage.v(TAG, "#chat sendNotifyAllRosters()")
        // The stored username is announced first, and only then are all rosters notified with the
        // current user's jid. The two stanzas are sent in this order.
        val registeredUser = SharedPreferenceManager.instance.getString("username")
        FlyXMPP.getXMPPController().sendRegisterSuccess(registeredUser)
        FlyXMPP.getXMPPController()
            .sendNotifyAllRosters(SharedPreferenceManager.instance.getCurrentUserJid())
    }

    /**
     * Gets the profile of a user from the server and saves it as a live user.
     *
     * @param userJid the jid of the user
     */
    @WorkerThread
    fun getProfileAsLiveUser(userJid: String) {
        LogMessage.v(TAG, "#chat getProfileAsLiveUser() jid: $userJid")
        JidUtil.validateEntityBareJid(userJid)
        // Differs from getUnknownProfile only in passing true, which asks the controller to store
        // the fetched profile as a live user.
        FlyXMPP.getXMPPController().getProfile(userJid, true, null)
    }

    /**
     * Gets the display name of the given jid from the roster.
     * Returns the id part of the jid when no profile is available.
     *
     * @param jid the jid of the user
     * @return the display name of the user or the id of the jid when not available
     */
    @JvmStatic
    fun getDisplayName(jid: String): String {
        LogMessage.v(TAG, "#chat getDisplayName() jid: $jid")
        JidUtil.validateEntityBareJid(jid)
        // The admin check reads the admin jid from preferences and compares it case-insensitively.
        val adminJid = SharedPreferenceManager.instance.getString("adminUser")
        val roster = FlyDatabaseManager.ROSTER.getRoster(jid)
        // When a trial licence key is in use, the server user name is shown instead of the
        // nickname. This applies in both vCard branches below.
        val isTrialLicenseKey = ChatManager.isTrailLicenceKey()
        val vcard = roster?.getVcard()
        return when {
            jid.equals(adminJid, ignoreCase = true) && vcard != null ->
                if (isTrialLicenseKey) vcard.getServerUserName()
                else vcard.getNickName()

            vcard != null ->
                if (isTrialLicenseKey) vcard.getServerUserName()
                else vcard.getNickName()

            else -> getIdFromJid(jid)
        }
    }

    /**
     * Opens the phone's default app with which any one can invite users for the app
     *
     * @param mobileNumber the mobile number to be invited
     * @param message      the message to share
     */
    @JvmStatic
    fun inviteUserViaSMS(mobileNumber: String, message: String) {
        val context = ChatManager.applicationContext
        // Only an empty number is rejected. Any other text is put into the smsto URI unchecked,
        // and the device's SMS app decides how to handle it.
        if (mobileNumber.isNotEmpty()) {
            val uri = Uri.parse("smsto:$mobileNumber")
            val smsIntent = Intent(Intent.ACTION_SENDTO, uri)
            smsIntent.putExtra("sms_body", message)
            // Starting an activity from the application context rather than an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(smsIntent)
        } else {
            throw FlyException("mobile number is empty or null",
                803)
        }
    }

    /**
     * API to send report/suggestion of the entered title and description
     *
     * @param title the title of your report/suggestion
     * @param description the description of your report/suggestion
     * @param flyCallback the callback to notify the caller thread with result
     */
    @JvmStatic
    fun sendContactUsInfo(title: String, description: String, flyCallback: FlyCallback) {
        val resultMap = HashMap<String, Any>()
        // Connectivity is checked before validating the title, so an offline call with an empty
        // title reports the no-internet error.
        if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
            val message = ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message)
            resultMap.addMessage(message)
            flyCallback.flyResponse(false, FlyException(message, 800), resultMap)
            return
        }

        if (title.isEmpty()) {
            val message = "Title cannot be empty"
            resultMap.addMessage(message)
            flyCallback.flyResponse(false, FlyException(message, 803), resultMap)
            return
        }
        val contactUsRequest = ContactUsRequest(title, description)

        FlyNetwork.sendContactUsInfo(contactUsRequest, object : FlyCallback {
            override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {
                if (isSuccess) {
                    resultMap.addMessage("ContactUs Info Update Success")
                    // On success the caller is invoked on the main thread through a new coroutine,
                    // while the failure branch below calls it directly on whatever thread
                    // FlyNetwork used.
                    GlobalScope.launch(Dispatchers.Main) { flyCallback.flyResponse(true, null, resultMap) }
                } else {
                    val message = "Send ContactUs Info failed"
                    resultMap.addMessage(message)
                    flyCallback.flyResponse(false, FlyException(message, 801), resultMap)
                }
            }
        })
    }

    /**
     * Fetches the last seen of a particular user with his jid from the server.<br></br>
     * The formatted last seen time is delivered through the listener; an empty string is
     * delivered when the user is blocked by admin.<br></br>
     *
     * @param jid the Jid of the user
     * @param lastSeenListener the listener to notify the last seen time or the failure
     */
    @JvmStatic
    fun getUserLastSeenTime(jid: String, lastSeenListener: LastSeenListener) {
        LogMessage.d(TAG, "#chat getUserLastSeenTime() jid: $jid")
        // Checks run in order: jid format, device connectivity, then XMPP connection. Each failure
        // returns after a single onFailure call, so the listener gets exactly one callback.
        if (!isValidJid(jid)) {
            lastSeenListener.onFailure("Given jid is not valid")
            return
        }
        if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
            val message = ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message)
            lastSeenListener.onFailure(message)
            return
        }
        if (!FlyXMPP.isConnected()) {
            val message = "Not connected to Chat Server"
            lastSeenListener.onFailure(message)
            return
        }
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so the blocking
        // getLastActivity call stays off the caller's thread.
        GlobalScope.launch(exceptionHandler) {
            val lastActivity: LastActivity? = FlyXMPP.getLastActivity(jid)
            if (lastActivity != null) {
                // The time is formatted on the background thread, but the listener is only invoked
                // after switching to the main thread.
                val time = ChatTimeFormatter.getLastSeenTime(
                    ChatManager.applicationContext, lastActivity.lastActivity, false)
                withContext(Dispatchers.Main + exceptionHandler) {
                    // The admin-blocked flag is read from the local roster at delivery time. A
                    // missing profile counts as not blocked, so only a known admin-blocked user
                    // gets the emptyStringFE() value instead of the formatted time.
                    val isAdminBlocked = getProfileDetails(jid)?.isAdminBlocked() ?: false
                    lastSeenListener.onSuccess(if (isAdminBlocked) emptyStringFE() else time)
                }

            } else {
                // A null LastActivity from the server is reported as a failure on the main thread
                // rather than as an empty success.
                withContext(Dispatchers.Main + exceptionHandler) {
                    lastSeenListener.onFailure("last seen not available")
                }
            }
        }

    }

    /**
     * Interface to listen when the profile last seen event
     */
    interface LastSeenListener {

        /**
         * Gets invoked when the profile last seen event is success
         *
         * @param lastSeenTime the last seen time of the user
         */
        fun onSuccess(lastSeenTime: String)

        /**
         * Gets invoked when profile last seen event is failure
         *
         * @param message the last seen error message
         */
        fun onFailure(message: String)
    }

    /**
     * Gets the profile details from database for the provided jid, Returns null when give jid not exist.
     *
     * @param jid Jid of the profile
     * @return Profile details for the given jid
     */
    @JvmStatic
    fun getProfileDetails(jid: String): ProfileDetails? {
        // Throws for a malformed jid before any lookup, unlike isValidJid which turns the same
        // failure into false.
        JidUtil.validateEntityBareJid(jid)
        // The signed-in user has no roster entry of their own, so their profile is built from
        // preferences instead.
        if (Prefs.getUserJID() == jid) {
            return getMyProfileData()
        }
        // Both a missing roster row and a roster without a vCard give null, which callers such as
        // searchContact and getUserProfile treat as not available.
        val roster = FlyDatabaseManager.ROSTER.getRoster(jid) ?: return null
        val vCard = roster.getVcard() ?: return null
        val profileDetails = ProfileDetails()
        profileDetails.setJid(vCard.getJid())
        profileDetails.setImage(vCard.getImage())
        profileDetails.setImagePrivacyFlag(vCard.getImagePrivacyFlag())
        // Null nickname, server name and creation time are replaced with emptyStringFE(), so these
        // fields are never null in the result.
        profileDetails.setNickName(vCard.getNickName() ?: emptyStringFE())
        profileDetails.setName(vCard.getServerUserName() ?: emptyStringFE())
        profileDetails.setEmail(vCard.getEmail())
        profileDetails.setLastSeenPrivacyFlag(vCard.getLastSeenPrivacyFlag())
        profileDetails.setMobileNumber(vCard.getMobileNo())
        profileDetails.setMobileNUmberPrivacyFlag(vCard.getMobileNumberPrivacyFlag())
        profileDetails.setMuted(roster.isMute)
        profileDetails.setBlocked(roster.isBlocked())
        profileDetails.setBlockedMe(roster.isBlockedMe())
        profileDetails.setAdminBlocked(roster.isAdminBlocked())
        profileDetails.setGroupProfile(roster.isGroupChat)
        // A contact counts as saved whenever the roster does not mark it as unknown.
        profileDetails.setItSavedContact(!roster.isUnknownContact)
        profileDetails.setContactType(roster.getIsActiveType())
        profileDetails.setGroupCreatedTime(vCard.getCreatedAt() ?: emptyStringFE())
        // Groups never expose a status text. Instead, the vCard status is compared with the
        // localized offline string to set the group's offline-mode flag, for example a status
        // equal to R.string.fly_offline gives true.
        if (roster.isGroupChat) {
            profileDetails.setStatus(emptyStringFE())
            profileDetails.setGroupInOfflineMode(
                vCard.getStatus() == ResourceHelper.getString(R.string.fly_offline)
            )
        } else {
            profileDetails.setStatus(vCard.getStatus())
        }
        return profileDetails
    }

    /**
     * To check the given jid is valid
     */
    @JvmStatic
    fun isValidJid(jid: String): Boolean {
        // Any exception from validation, not only jid format errors, is logged and reported as
        // false, so this never throws.
        return try {
            JidUtil.validateEntityBareJid(jid)
            true
        } catch (e: Exception) {
            LogMessage.e(TAG, "isValidJid: " + e.message)
            false
        }

    }

    /**
     * API to update my profile details.<br></br>
     * When the image is a local file path, it is uploaded before the profile is sent.
     *
     * @param profile  the profile of the user for update
     * @param flyCallback the callback to notify the caller thread with result
     */
    @JvmStatic
    fun updateMyProfile(profile: Profile, flyCallback: FlyCallback) {
        val resultMap = HashMap<String, Any>()
        // Validation order is connectivity, name, status, then image. The first failing check
        // answers the callback and stops.
        if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
            val message = ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message)
            resultMap.addMessage(message)
            flyCallback.flyResponse(false, FlyException(message, 800), resultMap)
            return
        }

        val name = profile.getName()
        if (name.isNullOrEmpty()) {
            val message = "Name cannot be empty"
            resultMap.addMessage(message)
            flyCallback.flyResponse(false, FlyException(message, 803), resultMap)
            return
        }

        val status = profile.getStatus()
        // Length is counted with FlyCore.getLengthWithEmoji, not String.length. A status measuring
        // 140 passes and one measuring 141 is rejected, as is a null or empty status.
        if (status.isNullOrEmpty() || FlyCore.getLengthWithEmoji(status) > 140) {
            val message = "Status text cannot be empty or longer 140 characters"
            resultMap.addMessage(message)
            flyCallback.flyResponse(false, FlyException(message, 799), resultMap)
            return
        }
        val image = profile.getImage()
        // Only paths under this external storage prefix are treated as local files to upload. Any
        // other non-empty value is sent unchanged as the image, and so is an empty or null one.
        if (!image.isNullOrEmpty() && image.startsWith("/storage/emulated/")) {
            val profileImage = File(profile.getImage())
            if (profileImage.exists()) {
                FlyNetwork.uploadProfilePicture(profileImage, object : FlyCallback {
                    override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {
                        if (isSuccess) {
                            // The uploaded file's token replaces the local path, so the server
                            // receives the token rather than a device path.
                            profile.setImage((data.getData() as Data).fileToken)
                            sendMyProfileData(profile, flyCallback)
                        } else {
                            val message = "Profile image upload failed"
                            resultMap.addMessage(message)
                            flyCallback.flyResponse(false, FlyException(message, 801), resultMap)
                        }
                    }
                })

            } else {
                // A local path whose file no longer exists is cleared, and the profile is still
                // sent, now without an image.
                profile.setImage(emptyStringFE())
                sendMyProfileData(profile, flyCallback)
                return
            }
        } else {
            //update profile without image
            sendMyProfileData(profile, flyCallback)
        }
    }


    /**
     * Shared by updateMyProfile and updateMyProfileImage. It builds a fresh Profile so the
     * caller's object is never mutated, and uses its own resultMap independent of the caller's.
     */
    internal fun sendMyProfileData(profile: Profile, flyCallback: FlyCallback) {
        val updatedProfile = Profile()
        val resultMap = HashMap<String, Any>()
        // Name, nickname, mobile number and email go through encryptProfileString. Status and
        // image are passed as plain text with null replaced by returnEmptyStringIfNull.
        updatedProfile.setName(encryptProfileString(profile.getName()))
        // When no nickname is given, the name is used, so both fields always end up set.
        val nickName = profile.getNickName() ?: profile.getName()
        updatedProfile.setNickName(encryptProfileString(nickName))
        updatedProfile.setStatus(returnEmptyStringIfNull(profile.getStatus()))
        updatedProfile.setImage(returnEmptyStringIfNull(profile.getImage()))
        updatedProfile.setMobileNumber(encryptProfileString(profile.getMobileNumber()))
        updatedProfile.setEmail(encryptProfileString(profile.getEmail()))

        // Without an authenticated XMPP session, the already encrypted values are stored as an
        // offline profile-update action, and flyCallback is told the update was queued.
        if (!FlyXMPP.isConnectedAndAuthenticated()) {
            FlyDatabaseManager.OFFLINE_ACTION.insertOfflineProfileUpdate("com.contus.profile.update",
                updatedProfile.getName(), updatedProfile.getNickName(),
                updatedProfile.getStatus(), updatedProfile.getImage(),
                updatedProfile.getMobileNumber(), updatedProfile.getEmail())
            resultMap.addData(updatedProfile)
            resultMap.addMessage("Profile Update queued offline")
            GlobalScope.launch(Dispatchers.Main) {
                flyCallback.flyResponse(true, null, resultMap)
            }
            return
        } else {
            FlyXMPP.getXMPPController().updateProfile(updatedProfile, object : StanzaResponseListener {
                override fun onSuccess(resultData: Any?) {
                    //Saving profile key values to shared preference
                    Prefs.save("profile_name", decryptProfileString(updatedProfile.getName()))
                    Prefs.save("user_status", updatedProfile.getStatus())
                    Prefs.save("mobile_number", decryptProfileString(updatedProfile.getMobileNumber()))
                    Prefs.save("profile_image", updatedProfile.getImage())
                    Prefs.save("email", decryptProfileString(updatedProfile.getEmail()))
                    // Marks that a profile has been saved at least once. The flag is set only on a
                    // successful server update.
                    Prefs.save("is_profile_logged", true)

                    resultMap.addData(updatedProfile)
                    resultMap.addMessage("Profile Update Success")
                    // Both the caller's callback and the global profile listener run on the main
                    // thread, callback first.
                    GlobalScope.launch(Dispatchers.Main) {
                        flyCallback.flyResponse(true, null, resultMap)
                        ChatEventsManager.profileEventsListener?.myProfileUpdated(true)
                    }
                }

                override fun onFailure(message: String) {
                    // The server's failure message is passed through as the exception text, and
                    // listeners are told the update did not succeed.
                    GlobalScope.launch(Dispatchers.Main) {
                        resultMap.addMessage(message)
                        flyCallback.flyResponse(false, FlyException(message, 804), resultMap)
                        ChatEventsManager.profileEventsListener?.myProfileUpdated(false)
                    }
                }
            })

        }
    }

    /**
     * Uploads the given image and updates it as my profile image.
     * Upload failures are passed on to the flyCallback.
     *
     * @param profileImageFile the file containing profile image
     * @param flyCallback the callback to notify the caller thread with result
     */
    @JvmStatic
    fun updateMyProfileImage(profileImageFile: File, flyCallback: FlyCallback) {
        FlyNetwork.uploadProfilePicture(profileImageFile, object : FlyCallback {
            override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {
                if (isSuccess) {
                    val response: Data = data.getData() as Data
                    // The current profile is rebuilt from preferences so that only the image
                    // changes. Name, status and the other fields are resent with their stored
                    // values.
                    val myProfile = getMyProfileFromPreference()
                    myProfile.setImage(response.fileToken)
                    // The token is written to preferences before the profile update is sent, so it
                    // stays stored even if the send later fails or is queued offline.
                    Prefs.save("profile_image", response.fileToken)
                    sendMyProfileData(myProfile, flyCallback)
                } else {
                    // Upload failures pass the network layer's throwable and data through
                    // unchanged instead of building a new message.
                    flyCallback.flyResponse(false, throwable, data)
                }
            }
        })
    }

    /**
     * Removes my profile image
     *
     * @param flyCallback the callback to notify the caller thread with result
     */
    @JvmStatic
    fun removeProfileImage(flyCallback: FlyCallback) {
        // Delegates entirely to FlyNetwork, and preferences are not touched here.
        FlyNetwork.removeProfilePicture(flyCallback)
    }

    //Creates Profile object for my profile
    internal fun getMyProfileFromPreference(): Profile {
        val profileFromPreference = Profile()
        profileFromPreference.setName(Prefs.getString("profile_name"))
        // The nickname is also read from profile_name because no separate nickname key is stored
        // in preferences.
        profileFromPreference.setNickName(Prefs.getString("profile_name"))
        profileFromPreference.setMobileNumber(Prefs.getString("mobile_number"))
        profileFromPreference.setImage(Prefs.getString("profile_image"))
        profileFromPreference.setEmail(Prefs.getString("email"))
        profileFromPreference.setStatus(Prefs.getString("user_status"))
        return profileFromPreference
    }

    /**
     * API to get my profile details.
     *
     */
    @JvmStatic
    fun getMyProfileData(): ProfileDetails {
        // Only the preference-backed fields are filled. Mute, block, privacy and group fields are
        // not set on the user's own profile.
        val profileFromPreference = getMyProfileFromPreference()
        val myProfile = ProfileDetails()
        myProfile.setJid(Prefs.getUserJID())
        myProfile.setImage(profileFromPreference.getImage())
        myProfile.setNickName(profileFromPreference.getNickName())
        myProfile.setName(profileFromPreference.getName())
        myProfile.setEmail(profileFromPreference.getEmail())
        myProfile.setStatus(profileFromPreference.getStatus())
        myProfile.setMobileNumber(profileFromPreference.getMobileNumber())
        return myProfile
    }

    /**
     * Gets call by the client to get the profile of a particular JID<br></br>
     * Information will be returned via the call back in ProfileDetails format.<br></br>
     *
     * @param jid             the jid of the profile
     * @param fetchFromServer true to fetch the profile from the server, false to get it from local DB
     * @param saveAsFriend    whether the fetched profile is saved as a friend
     * @param flyCallback     the callback to notify the caller thread with result
     */
    @JvmStatic
    fun getUserProfile(jid: String, fetchFromServer: Boolean, saveAsFriend: Boolean = false, flyCallback: FlyCallback) {
        LogMessage.d(GroupManager.TAG, "#chat getUserProfile jid => $jid")
        val resultMap = HashMap<String, Any>()
        // An invalid jid throws instead of using the callback, while every later failure is
        // reported through flyCallback.
        if (!isValidJid(jid)) throw FlyException(
            ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
            803)
        if (fetchFromServer) {
            // Server fetches need both device connectivity, checked by
            // FlyCore.throwNoInternetException, and a live chat server connection, checked by
            // checkXmppConnectivity.
            FlyCore.throwNoInternetException()
            if (!ChatManager.checkXmppConnectivity()) {
                val message = ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected)
                resultMap.addMessage(message)
                flyCallback.flyResponse(false, FlyException(ChatManager.applicationContext.getString(
                    R.string.fly_chat_server_not_connected), 900), resultMap)
                return
            }
            // The request is started on Dispatchers.IO. The listener's results are then
            // re-dispatched to the main thread.
            GlobalScope.launch(Dispatchers.IO) {
                FlyXMPP.getXMPPController().getProfile(jid, saveAsFriend, object : StanzaResponseListener {
                    override fun onSuccess(resultData: Any?) {
                        // On success the profile is read back from the local store rather than
                        // from resultData. If no local copy exists, the callback still gets
                        // success but its map has no data and the listener is not notified.
                        val profileDetails: ProfileDetails? =
                            if (Prefs.getUserJID() == jid) getMyProfileData() else getProfileDetails(jid)
                        profileDetails?.let {
                            resultMap.addData(profileDetails)
                        }
                        // Main.immediate runs the block without re-dispatching when the callback
                        // already arrives on the main thread, otherwise it is posted there.
                        GlobalScope.launch(Dispatchers.Main.immediate) {
                            flyCallback.flyResponse(true, null, resultMap)
                            profileDetails?.let {
                                ChatEventsManager.profileEventsListener?.userProfileFetched(profileDetails.getJid(), profileDetails)
                            }
                        }
                    }

                    override fun onFailure(message: String) {
                        resultMap.addMessage(message)
                        GlobalScope.launch(Dispatchers.Main.immediate) {
                            flyCallback.flyResponse(false, FlyException(message, 801), resultMap)
                        }
                    }
                })
            }
        } else {
            // The local path answers synchronously on the caller's thread, using preferences for
            // the user's own jid and the roster database otherwise.
            val profileDetails: ProfileDetails? =
                if (Prefs.getUserJID() == jid) getMyProfileData() else getProfileDetails(jid)
            if (profileDetails != null) {
                resultMap.addData(profileDetails)
                flyCallback.flyResponse(true, null, resultMap)
            } else {
                val message: String = ChatManager.applicationContext.getString(
                    R.string.fly_error_profile_date_not_available)
                resultMap.addMessage(message)
                flyCallback.flyResponse(false, FlyException(message, 807), resultMap)
            }
        }
    }

}
