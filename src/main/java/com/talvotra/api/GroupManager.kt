/*
 * Exposes the SDK's group-chat operations as one singleton object. These cover creating groups,
 * reading group and member profiles, adding, removing, leaving and deleting members, delivery and
 * read lists, name and image updates, admin rights, mute state, and replaying groups created
 * offline. Nearly every public method first checks the GROUP_CHAT feature, then validates input
 * against the local ROSTER and GROUP_USER tables. Bad arguments throw FlyException on the calling
 * thread, while feature and connection failures usually go to the callback. Accepted requests move
 * to GlobalScope coroutines that call the matching work function. When the device is offline,
 * group creation and info updates are stored as offline actions that createOfflineGroupInOnline
 * and deleteOfflineGroup later find again.
 */
package com.talvotra.api

import com.contus.flycommons.FeaturesList
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.addData
import com.contus.flycommons.addMessage
import com.contus.flycommons.emptyStringFE
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.getData
import com.contus.flycommons.getTAG
import com.contus.flycommons.models.Contact
import com.contus.flycommons.returnEmptyIfNull
import com.contus.flycommons.runOnUiThread
import com.contus.flynetwork.model.profile.Data
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.CreateGroupModel
import com.contus.xmpp.chat.models.Profile
import com.talvotra.AppUtils
import com.talvotra.ChatSDK
import com.talvotra.CoreUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.GroupConfig
import com.talvotra.R
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.api.models.MessageStatusDetail
import com.talvotra.api.network.FlyNetwork
import com.talvotra.api.utils.NameHelper
import com.talvotra.helpers.ResourceHelper
import com.talvotra.model.GroupUser
import com.talvotra.model.OfflineAction
import com.talvotra.model.Roster
import com.talvotra.service.UserOperations
import com.talvotra.utils.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Manager class for the group chat features.
 */
object GroupManager {

    /**
     * Log tag for most debug and error lines written here. The two getUsersListToAddMembers
     * methods log under ChatManager.getTAG() instead.
     */
    private const val TAG = "GroupManager"

    /**
     * Member variables
     */
    private var nameHelper: NameHelper? = null

    /**
     * Set the name helper to format the user name
     */
    @JvmStatic
    fun setNameHelper(helper: NameHelper) {
        // Replaces the single shared helper that getNameHelper returns to every caller. The value
        // stays until the next call to this method.
        nameHelper = helper
    }

    /**
     * Get the name helper to format the user name
     */
    @JvmStatic
    fun getNameHelper(): NameHelper {
        // The non-null assertion makes setNameHelper a required earlier call. Without it, this
        // throws NullPointerException instead of returning.
        return nameHelper!!
    }

    /**
     * Method to validate group ID
     */
    @JvmStatic
    fun isValidGroupJid(groupJid: String): Boolean {
        return try {
            groupJid.contains('@') && groupJid.contains("mix.") && ContactManager.isValidJid(groupJid)
        } catch (e: Exception) {
            // Any exception raised by the checks is logged and turned into false, so callers of
            // isValidGroupJid never see it thrown.
            LogMessage.e(TAG, "isValidGroupId: ${e.message}")
            false
        }
    }

    /**
     * Sends a prepared CreateGroupModel to the server. It checks network and XMPP state again
     * because validateImageFileAndCreateGroup also reaches it, not only createGroup after its own
     * check.
     */
    private fun createGroupIQCall(createGroupModel: CreateGroupModel, flyCallback: FlyCallback) {
        // The map is filled here only on the failure path. On success it is handed to
        // createGroupCall, which reports through the same callback.
        val resultMap = HashMap<String, Any>()
        if (AppUtils.isNetConnected(ChatManager.applicationContext) &&
            ChatManager.checkXmppConnectivity()
        ) {
            // The request runs on the IO dispatcher, so this method returns before the group
            // exists. The outcome arrives later through flyCallback.
            GlobalScope.launch(Dispatchers.IO) {
                createGroupCall(
                    createGroupModel,
                    resultMap,
                    flyCallback
                )
            }
        } else {
            // On failure, the message goes into the map and into a FlyException with code 900, and
            // the callback runs at once on the caller's thread.
            resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
            flyCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected),
                    900
                ),
                resultMap
            )
            return
        }
    }

    /**
     * Stores the creation for later with no connectivity or feature checks of its own. Callers
     * must have validated the model already, and the work runs on IO.
     */
    private fun createGroupOfflineSave(createGroupModel: CreateGroupModel, flyCallback: FlyCallback) {
        GlobalScope.launch(Dispatchers.IO) {
            com.talvotra.api.createGroupOfflineSave(
                createGroupModel,
                flyCallback
            )
        }
    }


    /**
     * Routes a stored creation request depending on its image value. An existing local file is
     * uploaded first; a missing local file, or any other value such as an upload token or an empty
     * string, is sent as it stands.
     */
    internal fun validateImageFileAndCreateGroup(
        createGroupModel: CreateGroupModel,
        flyCallback: FlyCallback
    ) {
        // Only values with this Android external-storage prefix are treated as files. A path
        // elsewhere on disk skips the upload and is sent unchanged.
        if (createGroupModel.groupProfileImage.startsWith("/storage/emulated/")) {
            val file = File(createGroupModel.groupProfileImage)
            if (file.exists()) {
                // The File overload uploads the picture and re-enters the String overload with the
                // token. Passing groupId along keeps the id that was chosen when the group was
                // saved offline.
                createGroup(
                    createGroupModel.groupName,
                    createGroupModel.groupMembers,
                    file,
                    flyCallback,
                    createGroupModel.groupId
                )
            } else {
                // The file is gone, so the group is still created with the old path kept as
                // groupProfileImage.
                createGroupIQCall(createGroupModel, flyCallback)
            }
           return
        }
        createGroupIQCall(createGroupModel, flyCallback)
    }

    /**
     * create group with profile image URL
     * @param groupName group name
     * @param groupMembersJID group member jid list
     * @param groupImageId group profile image URL
     * @param flyCallback callback of result
     * @param groupJid optional parameter to send group Jid while creating group in offline
     */
    @JvmStatic
    fun createGroup(
        groupName: String,
        groupMembersJID: List<String>,
        groupImageId: String,
        flyCallback: FlyCallback,
        groupJid: String? = null
    ) {
        // Logs the request before any check, so rejected calls are also traced.
        LogMessage.d(
            TAG,
            "#group createGroup groupName => $groupName groupImageId => $groupImageId groupMembersJID => $groupMembersJID"
        )
        // The feature check returns through the callback with code 403 before any argument check
        // can throw.
        val resultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            flyCallback.flyResponse(false,FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403),resultMap)
            return
        }
        // An empty name throws synchronously, so callers must be ready to catch FlyException as
        // well as read the callback.
        if (groupName.isEmpty()) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_group_name_cannot_be_empty),
                803
            )
        }
        // At least two member JIDs are required. A list with one JID throws code 799 even though
        // it is not empty.
        if (groupMembersJID.isEmpty() || groupMembersJID.size < 2) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_invalid_jidList),
                799
            )
        }
        // A fresh model is built per call, so the caller's list is stored by reference and not
        // copied here.
        val createGroupModel = CreateGroupModel()
        if (groupJid == null) {
            // The id is the current millisecond time followed by the id that Utils.getIdFromJid
            // derives from the user's own JID. With time 5000 and derived id "u1", the groupId
            // becomes "5000u1".
            createGroupModel.groupId = System.currentTimeMillis().toString() + Utils.getIdFromJid(Prefs.getUserJID())
        } else {
            // A supplied groupJid is used unchanged. This lets a replayed offline creation keep
            // the id it was saved under.
            createGroupModel.groupId = groupJid
        }
        createGroupModel.groupName = groupName
        createGroupModel.groupProfileImage = groupImageId
        createGroupModel.groupMembers = groupMembersJID

        // Both the network and the XMPP connection must be up to create on the server. Otherwise
        // the model is saved for later and the callback is left to createGroupOfflineSave.
        if(AppUtils.isNetConnected(ChatManager.applicationContext) &&
            ChatManager.checkXmppConnectivity()){
            createGroupIQCall(createGroupModel, flyCallback)
        } else {
            createGroupOfflineSave(createGroupModel, flyCallback)
        }
    }

    /**
     * Method to create group with profile image object
     * @param groupName group name
     * @param groupMembersJID group member jid list
     * @param groupImageFile group profile image File obj
     * @param flyCallback callback of result
     * @param groupJid optional parameter to send group Jid while creating group in offline
     */
    @JvmStatic
    fun createGroup(
        groupName: String,
        groupMembersJID: List<String>,
        groupImageFile: File?,
        flyCallback: FlyCallback,
        groupJid: String? = null
    ) {
        // Same entry checks as the String overload. The difference is that an image file must be
        // uploaded before the group can be created online.
        LogMessage.d(
            TAG,
            "#group createGroup groupName => $groupName groupImageFile => ${groupImageFile?.absolutePath
                ?: emptyStringFE()} groupMembersJID => $groupMembersJID"
        )
        // Map used only for the feature-check failure below; the upload and String-overload paths
        // build their own.
        val resultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            flyCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                ), resultMap
            )
            return
        }
        // Checks the name and members before looking at connectivity, so bad input throws even
        // when offline.
        if (groupName.isEmpty()) {
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_group_name_cannot_be_empty), 803)
        }
        if (groupMembersJID.isEmpty() || groupMembersJID.size < 2) {
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_invalid_jidList), 799)
        }
        // When online, the image is uploaded and creation then continues through the String
        // overload. When offline, the branch below stores the file path without uploading.
        if (AppUtils.isNetConnected(ChatManager.applicationContext) &&
            ChatManager.checkXmppConnectivity()
        ) {
            if (groupImageFile != null) {
                // A missing file is rejected only on this online path. The offline branch stores
                // whatever path it is given.
                if (!groupImageFile.exists()) {
                    throw FlyException(ChatManager.applicationContext.getString(R.string.fly_file_not_available), 799)
                }
                // Chains the upload result into group creation. The caller's flyCallback is the
                // one that finally receives the creation outcome or the upload failure.
                val uploadCb = object : FlyCallback {
                    override fun flyResponse(
                        isSuccess: Boolean,
                        throwable: Throwable?,
                        data: HashMap<String, Any>
                    ) {
                        if (isSuccess) {
                            // The upload result is read as Data and its fileToken becomes the
                            // image. The String overload repeats every check and the connectivity
                            // decision, so if the connection dropped during upload, the group is
                            // saved offline with the token.
                            val fileToken = data.getData() as Data
                            createGroup(groupName, groupMembersJID, fileToken.fileToken, flyCallback,groupJid)
                        } else {
                            // An upload failure passes the upload's own throwable and data map
                            // straight to the caller, and no group is created.
                            flyCallback.flyResponse(false,throwable,data)
                        }
                    }
                }
                FlyNetwork.uploadProfilePicture(groupImageFile, uploadCb)
            } else {
                // No image was given, so the group is created with an empty image value.
                createGroup(groupName, groupMembersJID, emptyStringFE(), flyCallback,groupJid)
            }
        } else {
            // The offline branch always makes a new id. Any groupJid argument is not used here,
            // unlike in the String overload.
            val groupId = System.currentTimeMillis().toString() + Utils.getIdFromJid(Prefs.getUserJID())
            val createGroupModel = CreateGroupModel()
            createGroupModel.groupId = groupId
            // Storing the absolute path lets a later replay through
            // validateImageFileAndCreateGroup recognise it as a local file, provided it sits under
            // the external-storage prefix.
            createGroupModel.groupProfileImage = groupImageFile?.absolutePath ?: emptyStringFE()
            createGroupModel.groupName = groupName
            createGroupModel.groupMembers = groupMembersJID
            createGroupOfflineSave(createGroupModel, flyCallback)
        }
    }

    /**
     * Gets the group profile details
     * @param groupJid group jid
     * @param fetchFromServer boolean to fetch group profile from server
     * @param groupProfileCallback callback for group profile details
     */
    @JvmStatic
    fun getGroupProfile(groupJid: String, fetchFromServer: Boolean, groupProfileCallback: FlyCallback) {
        // Either reads the group's stored profile or asks the server, depending on
        // fetchFromServer.
        LogMessage.d(TAG, "#group getGroupProfile groupJid => $groupJid")
        val groupProfileResultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            groupProfileResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            groupProfileCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                ), groupProfileResultMap
            )
            return
        }
        // An invalid JID throws code 803 after the feature check has passed.
        throwInvalidGroupJid(groupJid)
        if (fetchFromServer) {
            // The two failures are reported differently. No internet throws code 800, while a
            // missing XMPP connection goes to the callback with code 900.
            if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
                throw FlyException(ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message), 800)
            }
            if (!ChatManager.checkXmppConnectivity()) {
                groupProfileResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                groupProfileCallback.flyResponse(
                    false,
                    FlyException(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected), 900), groupProfileResultMap
                )
                return
            }
            // The server fetch runs on IO, and GroupProfileFetcher delivers the result through the
            // same map and callback.
            GlobalScope.launch(Dispatchers.IO) {
                GroupProfileFetcher(
                    groupJid,
                    groupProfileResultMap,
                    groupProfileCallback
                ).fetch()
            }
        } else {
            // The local branch runs synchronously, so the callback fires before getGroupProfile
            // returns and on the caller's thread.
            val groupProfileDetailModel = ContactManager.getProfileDetails(groupJid)
            if (groupProfileDetailModel == null) {
                val message =
                    ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available)
                groupProfileResultMap.addMessage(message)
                groupProfileCallback.flyResponse(
                    false,
                    FlyException(message, 807),
                    groupProfileResultMap
                )
            } else {
                // On success, the ProfileDetails object is placed in the map through addData for
                // the caller to read with getData.
                groupProfileResultMap.addData(groupProfileDetailModel)
                groupProfileCallback.flyResponse(true, null, groupProfileResultMap)
            }
        }
    }

    /**
     * Gets the profiles of all groups
     * @param getDataFromServer boolean to get data from server
     * @param getGroupCallback callback for user group profile details
     */
    @JvmStatic
    fun getAllGroups(getDataFromServer: Boolean = false, getGroupCallback: FlyCallback) {
        // The default of false makes the local database the normal source. Java callers must pass
        // the flag explicitly, because there is no @JvmOverloads.
        LogMessage.d(TAG, "#group getAllGroups")
        val getGroupResultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            getGroupResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            getGroupCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                ), getGroupResultMap
            )
            return
        }
        if (getDataFromServer) {
            // FlyCore.throwNoInternetException handles the network check before the XMPP check
            // below, so its outcome is not routed through the callback here.
            FlyCore.throwNoInternetException()
            if (!ChatManager.checkXmppConnectivity()) {
                getGroupResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                getGroupCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected),
                        900
                    ), getGroupResultMap
                )
                return
            }
            // The server path hands map and callback to GetAllGroupsTask on IO, and that class
            // decides which thread the callback runs on.
            GlobalScope.launch(Dispatchers.IO) {
                GetAllGroupsTask(
                    getGroupResultMap,
                    getGroupCallback
                ).run()
            }
            return
        } else {
            // The local path reads every group profile on IO, then posts the callback to
            // Main.immediate, so this branch always answers on the main thread.
            GlobalScope.launch(Dispatchers.IO) {
                getGroupResultMap.addData(getGroupsProfilesFromDB())
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    getGroupCallback.flyResponse(true, null, getGroupResultMap)
                }
            }
        }
    }

    /**
     * gets group user list by passing group jid
     * @param getDataFromServer get data from server argument
     * @param groupJid group jid.
     * @param groupMembersCallback callback to get response.
     */
    @JvmStatic
    fun getGroupMembersList(
        getDataFromServer: Boolean,
        groupJid: String,
        groupMembersCallback: FlyCallback
    ) {
        // Returns the members of one group, from the server or from the local GROUP_USER table.
        LogMessage.d(TAG, "#group getGroupMembersList groupJid => $groupJid")
        val groupMembersResultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            groupMembersResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            groupMembersCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                ), groupMembersResultMap
            )
            return
        }
        // Unlike getGroupProfile, an invalid JID here is reported through the callback with code
        // 803 instead of being thrown.
        if (!isValidGroupJid(groupJid)) {
            groupMembersResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid))
            groupMembersCallback.flyResponse(false,
                FlyException(ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid), 803),
                groupMembersResultMap)
            return
        }
        // The roster lookup runs on the caller's thread, so an unknown group throws before any
        // coroutine starts.
        val grpRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (grpRoster != null) {
            // A roster entry that is not a group chat is rejected through the callback with code
            // 799.
            if (!grpRoster.isGroupChat) {
                groupMembersResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid))
                groupMembersCallback.flyResponse(false,
                    FlyException(ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid), 799),
                    groupMembersResultMap)
                return
            }
            // Both conditions are needed for the server path. If getDataFromServer is true but the
            // device is offline, the call quietly falls back to the local data below.
            if (AppUtils.isNetConnected(ChatManager.applicationContext) &&
                getDataFromServer) {
                FlyCore.throwNoInternetException()
                if (!ChatManager.checkXmppConnectivity()) {
                    groupMembersResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                    groupMembersCallback.flyResponse(
                        false,
                        FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected),
                            900
                        ), groupMembersResultMap
                    )
                    return
                }
                // The server fetch runs on IO, and GroupMembersTask completes the callback.
                GlobalScope.launch(Dispatchers.IO) {
                    GroupMembersTask(
                        groupJid,
                        groupMembersResultMap,
                        groupMembersCallback
                    ).run()
                }
            } else {
                // The local path builds member profiles on IO and answers on the main thread, with
                // the current user's entry built from preferences.
                GlobalScope.launch(Dispatchers.IO) {
                    groupMembersResultMap.addData(getGroupParticipantsProfile(groupJid))
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        groupMembersCallback.flyResponse(true, null, groupMembersResultMap)
                    }
                }
            }
            return
        } else {
            // A group unknown to the local roster throws code 807 instead of reaching the
            // callback.
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available),
                807
            )
        }
    }

    /**
     * Method to check  the group roster table participant sync flag and also check weather the request with server will be required or not
     */
    @JvmStatic
    fun doesFetchingMembersListFromServedRequired(groupJid: String): Boolean {
        // Answers synchronously from the roster's isParticipantsSyncNeeded flag. If the flag is
        // true, the local member list should be refreshed from the server.
        LogMessage.d(TAG, "#group doesFetchingMembersListFromServedRequired groupJid => $groupJid")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        // Validation here is all by exception: 403 for the feature, 803 for the JID, 799 for a
        // non-group roster and 807 for a missing roster.
        throwInvalidGroupJid(groupJid)
        FlyDatabaseManager.ROSTER.getRoster(groupJid)?.let {
            if (!it.isGroupChat) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid),
                    799
                )
            }
            return it.isParticipantsSyncNeeded
        } ?: throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available), 807)
    }


    /**
     * Adding Members to group
     * @param groupJid group jid
     * @param newGroupMembersJidList Group members list of jid to be added
     * @param flyCallback callback of result
     */
    @JvmStatic
    fun addUsersToGroup(
        groupJid: String,
        newGroupMembersJidList: List<String>,
        flyCallback: FlyCallback
    ) {
        // Adds members in a fixed order. Feature check, list and per-JID checks, group roster, the
        // caller's membership, size limit, admin rule, then network and XMPP, and only then the IO
        // work.
        LogMessage.d(
            TAG,
            "#group addUsersToGroup groupJid => $groupJid newGroupMembersJidList => $newGroupMembersJidList"
        )
        val resultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            flyCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                ), resultMap
            )
            return
        }
        // An empty list throws code 803 before any JID is examined.
        if (newGroupMembersJidList.isEmpty()) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_group_members_validation_message),
                803
            )
        }
        // Per-JID problems are reported through the callback by validationForAddMembers, and a
        // false result ends this call.
        if (!validationForAddMembers(groupJid, newGroupMembersJidList, resultMap, flyCallback)) {
            return
        }
        val grpRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (grpRoster != null) {
            if (!grpRoster.isGroupChat) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_jid),
                    799
                )
            }
            // The current user must have a GROUP_USER row in this group. Otherwise the callback
            // gets code 808, with a message that differs from the one placed in the map.
            val myGroupUserModel = FlyDatabaseManager.GROUP_USER.getGroupUser(groupJid, Prefs.getUserJID())
            if (myGroupUserModel == null) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_not_a_group_member))
                flyCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_cannot_perform_add_or_remove_action),
                        808
                    ), resultMap
                )
                return
            }
            // Reads the group limits and the admin-only setting from the SDK configuration on
            // every call.
            val flyGroupConfig: GroupConfig = ChatSDK.getGroupConfiguration()
            // getMembersCountOfGroup repeats the feature, JID and roster checks and counts local
            // rows, which may be out of date while participant sync is pending.
            val membersCount = getMembersCountOfGroup(groupJid)
            // The total after adding must not exceed maxMembersCount. For example, 8 current
            // members plus 3 new ones makes 11, which throws 808 when the limit is 10; a limit of
            // 11 would pass.
            if (membersCount + newGroupMembersJidList.size > flyGroupConfig.maxMembersCount) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_max_participant_reached),
                    808
                )
            }
            // When the configuration restricts adding to admins, a non-admin caller throws 808.
            // When it does not, any member may add.
            if (flyGroupConfig.adminOnlyAddRemoveAccess && !myGroupUserModel.getIsAdmin()) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_only_admin_can_perform_this_action),
                    808
                )
            }
            // No internet throws 800, while a missing XMPP connection goes to the callback with
            // 900, matching the other member operations.
            if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message),
                    800
                )
            }
           if (!ChatManager.checkXmppConnectivity()) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                flyCallback.flyResponse(
                    false,
                    FlyException(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected), 900), resultMap
                )
                return
            }
            // The add request runs on IO, and addUsersToGroupCall reports through the same map and
            // callback.
            GlobalScope.launch(Dispatchers.IO) {
                addUsersToGroupCall(
                    groupJid,
                    newGroupMembersJidList,
                    resultMap,
                    flyCallback
                )
            }
            return
        } else {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available),
                807
            )
        }
    }

    /**
     * Checks the group JID, then each candidate in list order, and stops at the first failure
     * after reporting it. It returns true only when every JID passed.
     */
    private fun validationForAddMembers(
        groupJid: String,
        newGroupMembersJidList: List<String>,
        resultMap: HashMap<String, Any>,
        flyCallback: FlyCallback
    ): Boolean {
        if (!isValidGroupJid(groupJid)) {
            resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid))
            flyCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid),
                    803
                ), resultMap
            )
            return false
        }
        // Each JID must be well formed, must not be the current user, must not already be in the
        // group, and must not be blocked in either direction.
        for (userJid in newGroupMembersJidList) {
            // The exception message appends the bad JID after a space, while the map holds only
            // the general message.
            if (!ContactManager.isValidJid(userJid)) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid))
                flyCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid) +
                                ' ' + userJid, 799
                    ),resultMap
                )
                return false
            }
            // The current user is compared by exact string equality with Prefs.getUserJID().
            if (Prefs.getUserJID() == userJid) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_cannot_add_yourself_in_group))
                flyCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_cannot_add_yourself_in_group),
                        808
                    ), resultMap)
                return false
            }
            // Membership is checked against the local GROUP_USER table, so a member missing from
            // local data would pass this check.
            if (FlyDatabaseManager.GROUP_USER.isUserOfGroup(groupJid, userJid)) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_already_a_member_in_the_group))
                flyCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_already_a_member_in_the_group) +
                                ' ' + userJid,
                        808
                    ), resultMap)
                return false
            }
            // A user without a local profile passes the block check, because it requires a
            // non-null profile.
            val userProfileDetail = ContactManager.getProfileDetails(userJid)
            if (userProfileDetail != null &&
                (userProfileDetail.isBlocked || userProfileDetail.isBlockedMe)
            ) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_user_is_blocked))
                flyCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_user_is_blocked) +
                                "user jid => $userJid",
                        808
                    ), resultMap)
                return false
            }
        }
        return true
    }

        /**
         * Remove member from Group
         * @param groupJid group jid
         * @param removingGroupMemberJid Group member jid to be removed
         * @param removeMemberCallback callback of result
         */
        @JvmStatic
        fun removeMemberFromGroup(
            groupJid: String,
            removingGroupMemberJid: String,
            removeMemberCallback: FlyCallback
        ) {
            // Removes another member after checking the caller's rights. The status string chosen
            // here tells the work function whether an admin or a participant is being removed.
            LogMessage.d(
                TAG,
                "#group removeMemberFromGroup groupJid => $groupJid removingGroupMemberJid => $removingGroupMemberJid"
            )
            val removeMemberResultMap = HashMap<String, Any>()
            if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
                removeMemberResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
                removeMemberCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                        403
                    ), removeMemberResultMap
                )
                return
            }
            // Throws for an invalid group JID, an empty or malformed member JID, or an attempt to
            // remove oneself.
            validationForRemoveMember(groupJid, removingGroupMemberJid)
            val grpRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
            if (grpRoster != null) {
                if (!grpRoster.isGroupChat) {
                    throw FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_jid),
                        799
                    )
                }
                // The caller must be a member of the group. Otherwise this throws 808 with the
                // "cannot perform add or remove" message.
                val myGrpUserData = FlyDatabaseManager.GROUP_USER.getGroupUser(groupJid, Prefs.getUserJID())
                if (myGrpUserData != null) {
                    // The target must also be a member. Otherwise the "not a member of the group"
                    // exception is thrown further down.
                    val removingGroupUser = FlyDatabaseManager.GROUP_USER.getGroupUser(groupJid, removingGroupMemberJid)
                    if (removingGroupUser != null) {
                        val flyGroupConfig = ChatSDK.getGroupConfiguration()
                        // The status depends only on the target's role, not on the caller's.
                        val status: String = if (removingGroupUser.getIsAdmin()) {
                            "admin_remove_admin"
                        } else {
                            "admin_remove_participant"
                        }
                        // With admin-only access, any removal needs an admin caller. Without it, a
                        // non-admin may remove a participant but not an admin; for example, a
                        // non-admin removing an admin throws 808.
                        if (flyGroupConfig.adminOnlyAddRemoveAccess) {
                            if (!myGrpUserData.getIsAdmin()) {
                                throw FlyException(
                                    ChatManager.applicationContext.getString(R.string.fly_error_only_admin_can_perform_this_action),
                                    808
                                )
                            }
                        } else {
                            if (removingGroupUser.getIsAdmin() && !myGrpUserData.getIsAdmin()) {
                                throw FlyException(
                                    ChatManager.applicationContext.getString(R.string.fly_error_only_admin_can_perform_this_action),
                                    808
                                )
                            }
                        }
                        // The internet check comes from FlyCore and runs before the XMPP check,
                        // which is reported through the callback with 900.
                        FlyCore.throwNoInternetException()
                       if (!ChatManager.checkXmppConnectivity()) {
                            removeMemberResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                            removeMemberCallback.flyResponse(
                                false,
                                FlyException(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected), 900), removeMemberResultMap
                            )
                            return
                        }
                        // The removal runs on IO, with the chosen status passed to
                        // RemoveMemberFromGroupTask.
                        GlobalScope.launch(Dispatchers.IO) {
                            RemoveMemberFromGroupTask(
                                groupJid, removingGroupMemberJid, status, removeMemberResultMap, removeMemberCallback)()
                        }
                    } else {
                        throw FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_not_a_member_of_the_group),
                            808
                        )
                    }
                } else {
                    throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_cannot_perform_add_or_remove_action),
                        808)
                    }
            } else {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available),
                    807
                )
            }
        }

    /**
     * Argument checks shared by removeMemberFromGroup. All failures throw: 803 for a bad JID and
     * 799 for removing oneself.
     */
    private fun validationForRemoveMember(groupJid: String, removingGroupMemberJid: String) {
        throwInvalidGroupJid(groupJid)
        if (removingGroupMemberJid.isEmpty() || !ContactManager.isValidJid(removingGroupMemberJid)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_invalid_jid),
                803
            )
        }
        if (Prefs.getUserJID() == removingGroupMemberJid) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_cannot_remove_yourself_from_group),
                799
            )
        }
    }

    /**
     * Makes sure the JID names a known roster entry that is a group chat. It throws 799 for a
     * non-group entry and 807 when no entry exists.
     */
    private fun validateGroupRoster(groupJid: String) {
        val grpRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (grpRoster != null) {
            if (!grpRoster.isGroupChat) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_jid),
                    799
                )
            }
        } else {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available),
                807
            )
        }
    }

        /**
         * Leave from group by self
         * @param groupJid group jid
         * @param flyCallback callback of result
         */
        @JvmStatic
        fun leaveFromGroup(
            groupJid: String,
            flyCallback: FlyCallback
        ) {
            // Lets the current user leave a group. The status sent depends on whether that user is
            // an admin.
            LogMessage.d(TAG, "#group leaveFromGroup groupJid => $groupJid")
            val resultMap = HashMap<String, Any>()
            if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
                resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
                flyCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                        403
                    ), resultMap
                )
                return
            }
            // Only emptiness is checked here, not the full group-JID format that other methods
            // apply. validateGroupRoster then requires a local group roster.
            if (groupJid.isEmpty()) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid),
                    803
                )
            }
            validateGroupRoster(groupJid)
            // The current user must be a member; otherwise this throws 808.
            val groupUser = FlyDatabaseManager.GROUP_USER.getGroupUser(groupJid, Prefs.getUserJID())
            if (groupUser != null) {
                if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
                    throw FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message),
                        800
                    )
                }
               if (!ChatManager.checkXmppConnectivity()) {
                    resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                    flyCallback.flyResponse(
                        false,
                        FlyException(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected), 900), resultMap
                    )
                    return
                }
                // Admins leave with "admin_exit_group" and others with "user_exit_group", so the
                // work function can tell the two cases apart.
                val status = if (groupUser.getIsAdmin()) "admin_exit_group"
                else "user_exit_group"
                // Leaving runs on IO, and LeaveGroupRequest answers through the same map and
                // callback.
                GlobalScope.launch(Dispatchers.IO) {
                    LeaveGroupRequest(
                        groupJid,
                        status,
                        resultMap,
                        flyCallback).leave()
                }
                return
            } else {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_not_a_member_of_the_group),
                    808
                )
            }
        }

         /**
         * Delete group
         * @param groupJid group jid
         * @param deleteCallback callback of result
         */
        @JvmStatic
        fun deleteGroup(
            groupJid: String,
            deleteCallback: FlyCallback
        ) {
            // Deletes a group that the current user has already left.
            LogMessage.d(TAG, "#group deleteGroup groupJid => $groupJid")
            val deleteResultMap = HashMap<String, Any>()
            if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
                deleteResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
                deleteCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                        403
                    ), deleteResultMap
                )
                return
            }
            // An invalid JID throws here, and validateGroupRoster then throws for unknown or
            // non-group entries.
            if (!isValidGroupJid(groupJid)) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid),
                    803
                )
            }
            validateGroupRoster(groupJid)
            // Deletion is refused with 808 while the user is still a member, so leaveFromGroup
            // must complete first.
            val myGroupUserModel = FlyDatabaseManager.GROUP_USER
                .isUserOfGroup(groupJid, Prefs.getUserJID())
            if (myGroupUserModel) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_leave_then_delete),
                    808
                )
            }
            // Unlike the add, remove and leave operations, missing internet is reported here
            // through the callback with code 800 instead of being thrown.
            if (!AppUtils.isNetConnected(ChatManager.applicationContext)) {
                deleteResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message))
                deleteCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_no_internet_toast_message),
                        800
                    ), deleteResultMap
                )
                return
            }
           if (!ChatManager.checkXmppConnectivity()) {
                deleteResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected))
                deleteCallback.flyResponse(
                    false,
                    FlyException(ChatManager.applicationContext.getString(R.string.fly_chat_server_not_connected), 900), deleteResultMap
                )
                return
            }
            // Deletion runs on IO through DeleteGroupTask.
            GlobalScope.launch(Dispatchers.IO) {
                DeleteGroupTask(
                    groupJid,
                    deleteResultMap,
                    deleteCallback).run()
            }
        }

        /**
         * Get message delivery list of message id
         * @param messageId message-id
         * @param deliveryListCallback callback of result
         */
        @JvmStatic
        fun getGroupMessageDeliveredToList(
            messageId: String,
            deliveryListCallback: FlyCallback
        ) {
            // Lists who has received one of the current user's group messages.
            LogMessage.d(TAG, "#group getGroupMessageReadByList messageId => $messageId")
            val deliveryListResultMap = HashMap<String, Any>()
            if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
                deliveryListResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
                deliveryListCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                        403
                    ), deliveryListResultMap
                )
                return
            }
            // An empty id is reported through the callback with 803; no other format check is made
            // on it.
            if (messageId.isEmpty()) {
                val errorMessage: String =
                    ChatManager.applicationContext.getString(R.string.fly_error_invalid_message_id)
                deliveryListResultMap.addMessage(errorMessage)
                deliveryListCallback.flyResponse(
                    false,
                    FlyException(errorMessage, 803),
                    deliveryListResultMap
                )
                return
            }
            // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so the message
            // lookup and every later step happen off the caller's thread.
            GlobalScope.launch {
                val tmpMessage = FlyDatabaseManager.MESSAGE.getMessage(messageId)
                // Each failure below posts its callback to Main.immediate and then ends the
                // coroutine with return@launch, so the callback runs exactly once.
                if (tmpMessage == null) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        deliveryListCallback.flyResponse(false, FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_message_not_available),
                            807
                        ), deliveryListResultMap)
                    }
                    return@launch
                }
                // Only group messages have per-member delivery lists; any other message answers
                // 799.
                if (!tmpMessage.isGroupMessage) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        deliveryListCallback.flyResponse(
                            false, FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_message_id),
                            799), deliveryListResultMap)
                    }
                    return@launch
                }
                // Only the sender may see the list. A group message sent by someone else answers
                // 807 with the status-info message.
                if (tmpMessage.getGroupChatSender() != Prefs.getUserJID()) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        deliveryListCallback.flyResponse(false, FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_message_status_info),
                            807
                        ), deliveryListResultMap)
                    }
                    return@launch
                }
                // A recalled message has no list to show and answers 807.
                if (tmpMessage.isRecalled) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        deliveryListCallback.flyResponse(
                            false,
                            FlyException(
                                ChatManager.applicationContext.getString(R.string.fly_error_message_was_recalled),
                                807
                            ), deliveryListResultMap)
                    }
                    return@launch
                }
                val messageStatusList = ArrayList<MessageStatusDetail>()
                // Each delivered status row becomes one entry, in the order the table returns
                // them.
                val deliveredStatusList =
                    FlyDatabaseManager.MESSAGE_STATUS.getDeliveredMsgStatuses(messageId)
                for (status in deliveredStatusList) {
                    var memberProfile = ContactManager.getProfileDetails(status.getJid())
                    // A member with no local profile gets a temporary "chat" roster entry, so the
                    // second lookup can return a profile for the entry.
                    if (memberProfile == null) {
                        UserOperations.insertTempRoster(status.getJid(), "chat")
                        memberProfile = ContactManager.getProfileDetails(status.getJid())
                    }
                    messageStatusList.add(
                        MessageStatusDetail(
                            status.getMid(),
                            status.getJid(),
                            MessageStatus.DELIVERED,
                            status.getReceivedTime(),
                            memberProfile!!
                        )
                    )
                }
                // The finished list goes into the map through addData, and the success callback is
                // posted to the main thread.
                deliveryListResultMap.addData(messageStatusList)
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    deliveryListCallback.flyResponse(true, null, deliveryListResultMap)
                }
            }
        }

        /**
         * Get message seen list of message id
         * @param messageId message-id
         * @param readListCallback callback of result
         */
        @JvmStatic
        fun getGroupMessageReadByList(
            messageId: String,
            readListCallback: FlyCallback
        ) {
            // Lists who has seen one of the current user's group messages. It uses the same checks
            // and threading as getGroupMessageDeliveredToList.
            LogMessage.d(TAG, "#group getGroupMessageReadByList messageId => $messageId")
            val readListResultMap = HashMap<String, Any>()
            if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
                readListResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
                readListCallback.flyResponse(
                    false,
                    FlyException(
                        ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                        403
                    ), readListResultMap
                )
                return
            }
            if (messageId.isEmpty()) {
                val errorMessage: String =
                    ChatManager.applicationContext.getString(R.string.fly_error_invalid_message_id)
                readListResultMap.addMessage(errorMessage)
                readListCallback.flyResponse(
                    false,
                    FlyException(errorMessage, 803),
                    readListResultMap
                )
                return
            }
            // The checks and the list building run on Dispatchers.Default, and every callback is
            // posted to Main.immediate.
            GlobalScope.launch {
                val tmpMessage = FlyDatabaseManager.MESSAGE.getMessage(messageId)
                if (tmpMessage == null) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        readListCallback.flyResponse(false, FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_message_not_available),
                            807
                        ), readListResultMap)
                    }
                    return@launch
                }
                if (!tmpMessage.isGroupMessage) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        readListCallback.flyResponse(false, FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_message_id),
                            799), readListResultMap)
                    }
                    return@launch
                }
                // As with deliveries, only the message's own sender may read the seen list.
                if (tmpMessage.getGroupChatSender() != Prefs.getUserJID()) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        readListCallback.flyResponse(false, FlyException(
                            ChatManager.applicationContext.getString(R.string.fly_error_message_status_info),
                            807
                        ), readListResultMap)
                    }
                    return@launch
                }
                if (tmpMessage.isRecalled) {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        readListCallback.flyResponse(
                            false,
                            FlyException(
                                ChatManager.applicationContext.getString(R.string.fly_error_message_was_recalled),
                                807
                            ), readListResultMap)
                    }
                    return@launch
                }
                val messageStatusList = ArrayList<MessageStatusDetail>()
                // The list is filled in place by updateMessageStatusList before it is added to the
                // map.
                updateMessageStatusList(messageStatusList, messageId)
                readListResultMap.addData(messageStatusList)
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    readListCallback.flyResponse(true, null, readListResultMap)
                }
            }
        }

        /**
         * Appends one SEEN entry per seen-status row of the message, creating temporary roster
         * entries for members who have no local profile.
         */
        private fun updateMessageStatusList(messageStatusList: ArrayList<MessageStatusDetail>, messageId: String) {
            val seenStatusList = FlyDatabaseManager.MESSAGE_STATUS.getSeenMsgStatuses(messageId)
            for (status in seenStatusList) {
                var memberProfile =
                    ContactManager.getProfileDetails(status.getJid())
                if (memberProfile == null) {
                    UserOperations.insertTempRoster(status.getJid(), "chat")
                    memberProfile = ContactManager.getProfileDetails(status.getJid())
                }
                // A null or empty seen time is passed on as an empty string, so each entry carries
                // a string value.
                val seenTime = if (status.getSeenTime().isNullOrEmpty()) "" else status.getSeenTime()
                messageStatusList.add(MessageStatusDetail(status.getMid(),
                                                          status.getJid(),
                                                          MessageStatus.SEEN,
                                                          seenTime,
                                                          memberProfile!!))

            }
        }

        /**
         * Counts members from local data only, after the feature, JID and roster checks, all of
         * which throw.
         */
        @JvmStatic
        fun getMembersCountOfGroup(groupJid: String): Int {
            LogMessage.d(TAG, "#group getMembersCountOfGroup groupJid => $groupJid")
            if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
                throw FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                )
            }
            throwInvalidGroupJid(groupJid)
            validateGroupRoster(groupJid)
            // The roster is read a second time after validateGroupRoster to inspect its sync flag.
            val roster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
            // A pending participant sync is only logged. The count below is still returned and may
            // be out of date.
            if (roster != null && roster.isParticipantsSyncNeeded) {
                LogMessage.e(
                    TAG,
                    ChatManager.applicationContext.getString(R.string.fly_error_participant_sync_pending) +
                            " for group $groupJid"
                )
            }
            // The result is the number of GROUP_USER rows for the group.
            return FlyDatabaseManager.GROUP_USER.getGroupUsersCount(groupJid)
        }

    /**
     * Builds one ProfileDetails per group roster entry, synchronously. getAllGroups calls it from
     * an IO coroutine.
     */
    internal fun getGroupsProfilesFromDB(): List<ProfileDetails> {
        val groupProfileModelList: MutableList<ProfileDetails> = mutableListOf()
        FlyDatabaseManager.ROSTER.getGroupRosters().forEach {
            val jid = it.jid
            val groupProfileDetailModel =
                ContactManager.getProfileDetails(jid)!!
            groupProfileModelList.add(groupProfileDetailModel)
        }
        return groupProfileModelList
    }

    /**
     * Builds the member profiles of a group from local rows, marking admins through isGroupAdmin.
     * Members without a profile are left out.
     */
    internal fun getGroupParticipantsProfile(groupJid: String): List<ProfileDetails> {
        val groupMembersProfileModelList = mutableListOf<ProfileDetails>()
        FlyDatabaseManager.GROUP_USER.getGroupUsers(groupJid).forEach {
            // The current user's entry is built from the preference profile instead of the contact
            // table.
            if (it.userJid == Prefs.getUserJID()) {
                val myProfileDetails = ContactManager.getMyProfileFromPreference()
                val myProfileDetailModel = ProfileDetails()
                myProfileDetailModel.jid = it.userJid
                myProfileDetailModel.image = myProfileDetails.image
                myProfileDetailModel.nickName = myProfileDetails.nickName
                // name is filled from nickName as well, so the user's own entry shows the nickname
                // in both fields.
                myProfileDetailModel.name = myProfileDetails.nickName
                myProfileDetailModel.email = myProfileDetails.email
                myProfileDetailModel.status = myProfileDetails.status
                myProfileDetailModel.isGroupAdmin = it.isAdmin
                groupMembersProfileModelList.add(myProfileDetailModel)
            } else {
                // Other members come from ContactManager, and the returned profile object gets its
                // isGroupAdmin flag set directly.
                val profile = ContactManager.getProfileDetails(it.userJid)
                if (profile != null) {
                    profile.isGroupAdmin = it.isAdmin
                    groupMembersProfileModelList.add(profile)
                }
            }
        }
        return groupMembersProfileModelList
    }


    /**
     * gets available user list to add in new group
     */
    fun getUsersListToAddMembersInNewGroup():  List<ProfileDetails> {
        // Returns roster contacts that can be put in a new group. It runs synchronously and throws
        // 403 when the feature is off.
        LogMessage.d(ChatManager.getTAG(), "#group getUsersListToAddMembersInNewGroup")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        val profileList = mutableListOf<ProfileDetails>()
        FlyCore.getRosterListAsProfileDetailsList().forEach {
            // A contact is left out if either side has blocked the other.
            if (!it.isBlocked && !it.isBlockedMe){
                profileList.add(it)
            }

        }
        return  profileList
    }

    /**
     * gets available user list to add in old group
     *
     * @param groupJid group jid
     */
    fun getUsersListToAddMembersInOldGroup(groupJid: String):List<ProfileDetails> {
        // Returns roster contacts that can be added to an existing group. It throws 803, 807 or
        // 799 for an invalid, unknown or non-group JID.
        LogMessage.d(ChatManager.getTAG(), "#group getUsersListToAddMembersInOldGroup: groupJid =>  $groupJid")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403)
        }
        throwInvalidGroupJid(groupJid)
        val groupRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
            ?: throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_profile_date_not_available),
                807)
        if (!groupRoster.isGroupChat) {
            throw FlyException(ChatManager.applicationContext.getString(R.string.fly_error_not_a_group_jid),
                799)
        }
        val profileList = mutableListOf<ProfileDetails>()
        // Each roster profile is compared with the participant list by JID through indexOfFirst,
        // so the work grows with roster size times member count. Blocks in either direction are tested here.
        val participants = getGroupParticipantsProfile(groupJid)
        // Only users who are not already participants of the group
        FlyCore.getRosterListAsProfileDetailsList().forEach { profile ->
            if (!profile.isBlocked && !profile.isBlockedMe && participants.indexOfFirst { it.jid == profile.jid } == -1) {
                profileList.add(profile)
            }
        }
        return profileList

    }

    /**
     * Shared check for the group-info updates. Rejections go to the listener with false and a
     * message, and this returns false so the caller stops.
     */
    private fun groupUpdateValidation(
        groupRoster: Roster?,
        listener: ChatActionListener
    ): Boolean {
        // A group with no roster entry cannot be updated.
        if (groupRoster == null){
            val message: String = ResourceHelper.getString(R.string.fly_error_group_info_not_found)
            listener.onResponse(false, message)
            return false
        }

        // A group whose vcard status equals the localized fly_offline string is refused with the
        // offline-group message.
        if (groupRoster.vcard.status == ChatManager.applicationContext.getString(R.string.fly_offline)){
            val message: String = ResourceHelper.getString(R.string.fly_error_offline_group)
            listener.onResponse(false, message)
            return false
        }
        return true
    }

    /**
     * Update group name
     *
     * @param groupJid group jid
     * @param groupName new group name
     * @param listener callback for update result
     */
    @JvmStatic
    fun updateGroupName(groupJid: String, groupName: String, listener: ChatActionListener) {
        // Changes only the name, resending the current image so that updateGroupInfo changes
        // nothing else.
        LogMessage.d(TAG, "#group updateGroupName groupJid: $groupJid groupName: $groupName")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            val message: String =
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception)
            listener.onResponse(false, message)
            return
        }
        if (!isValidGroupJid(groupJid)) {
            // These FlyException calls use the three-argument form with a null middle argument and
            // code 803.
            throw FlyException(ResourceHelper.getString(R.string.fly_error_invalid_group_id), null, 803)
        }
        if (groupName.isEmpty()) {
            throw FlyException(ResourceHelper.getString(R.string.fly_error_empty_profile_name), null, 803)
        }

        val groupRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (!groupUpdateValidation(groupRoster, listener )){
            return
        }
        // The stored vcard image is kept. If the vcard or its image is null, an empty string is
        // sent, which processGroupUpdate treats as removing the icon.
        updateGroupInfo(groupJid, groupName, groupRoster?.vcard?.image ?: emptyStringFE(), listener)
    }

    /**
     * Update group profile image using image url
     *
     * @param groupJid group jid
     * @param groupProfileImageUrl new group profile image
     * @param listener callback for update result
     */
    @JvmStatic
    fun updateGroupProfileImage(
        groupJid: String,
        groupProfileImageUrl: String,
        listener: ChatActionListener
    ) {
        // Sets the image to a URL or token that the caller already has, with no upload step.
        LogMessage.d(
            TAG,
            "#group updateGroupProfile groupJid: $groupJid profile image url: $groupProfileImageUrl"
        )
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            val message: String =
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception)
            listener.onResponse(false, message)
            return
        }
        if (!isValidGroupJid(groupJid)) {
            throw FlyException(ResourceHelper.getString(R.string.fly_error_invalid_group_id), null, 803)
        }
        if (groupProfileImageUrl.isEmpty()) {
            throw FlyException(ResourceHelper.getString(R.string.fly_error_empty_profile_image), null, 803)
        }

        val groupRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (!groupUpdateValidation(groupRoster, listener )){
            return
        }
        // The current nickname is resent so that the name stays the same. A null vcard sends an
        // empty name.
        updateGroupInfo(groupJid, groupRoster?.vcard?.nickName ?: emptyStringFE(), groupProfileImageUrl, listener)
    }

    /**
     * Update group profile image using image file object
     *
     * @param groupJid group jid
     * @param groupProfileImageFile new group profile image file object
     * @param listener callback for update result
     */
    @JvmStatic
    fun updateGroupProfileImage(
        groupJid: String,
        groupProfileImageFile: File,
        listener: ChatActionListener
    ) {
        // Uploads a local image and applies the resulting token. When offline, it stores the local
        // path instead.
        LogMessage.d(
            TAG,
            "#group updateGroupProfile groupJid: $groupJid profile image url: ${groupProfileImageFile.absolutePath}"
        )
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            val message: String =
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception)
            listener.onResponse(false, message)
            return
        }
        if (!isValidGroupJid(groupJid)) {
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_invalid_group_id),
                null,
                803
            )
        }
        // The file must exist whether or not the device is online; otherwise this throws 799.
        if (!groupProfileImageFile.exists()) {
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_group_profile_image_not_found),
                null,
                799
            )
        }
        val groupRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (!groupUpdateValidation(groupRoster, listener)) {
            return
        }
        // Only the network is checked here. XMPP state is not examined before the upload.
        if (AppUtils.isNetConnected(ChatManager.applicationContext)) {
            val profileImageUploadCallback = object : FlyCallback {
                override fun flyResponse(
                    isSuccess: Boolean,
                    throwable: Throwable?,
                    data: HashMap<String, Any>
                ) {
                    if (isSuccess) {
                        // The uploaded file's token becomes the new image, while the name read
                        // before the upload is kept.
                        val fileToken = data.getData() as Data
                        updateGroupInfo(
                            groupJid,
                            groupRoster?.vcard?.nickName ?: emptyStringFE(),
                            fileToken.fileToken,
                            listener
                        )
                    } else {
                        // An upload failure sends the listener a fixed message, and the upload's
                        // throwable is not passed on.
                        val message: String =
                            ResourceHelper.getString(R.string.fly_error_profile_upload_api_failure)
                        listener.onResponse(false, message)
                    }
                }
            }
            FlyNetwork.uploadProfilePicture(
                groupProfileImageFile,
                profileImageUploadCallback
            )
        } else {
            // When offline, the absolute path is passed on. updateGroupInfo marks paths under the
            // external-storage prefix as still needing upload.
            updateGroupInfo(
                groupJid,
                groupRoster?.vcard?.nickName ?: emptyStringFE(),
                groupProfileImageFile.absolutePath,
                listener
            )
        }
    }

    /**
     * Remove group profile image
     *
     * @param groupJid group jid
     * @param listener callback for update result
     */
    @JvmStatic
    fun removeGroupProfileImage(groupJid: String, listener: ChatActionListener) {
        // Clears the image by sending an empty value while keeping the current name.
        LogMessage.d(TAG, "#group removeGroupProfileImage groupJid: $groupJid")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            val message: String =
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception)
            listener.onResponse(false, message)
            return
        }
        if (!isValidGroupJid(groupJid)) {
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_invalid_group_id),
                null,
                803
            )
        }
        val groupRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
        if (!groupUpdateValidation(groupRoster, listener)) {
            return
        }
        updateGroupInfo(groupJid, groupRoster?.vcard?.nickName ?: emptyStringFE(), emptyStringFE(), listener)
    }

    /**
     * Applies a name and image change, through XMPP when online or as a stored offline action plus
     * a local update when offline.
     */
    internal fun updateGroupInfo(
        groupJid: String,
        groupName: String, imgUrl: String,
        listener: ChatActionListener
    ) {
        LogMessage.d(
            TAG,
            "#group updateGroupInfo groupJid: $groupJid groupName: $groupName"
        )
        // The choice depends only on the network, not on the XMPP connection state.
        if (AppUtils.isNetConnected(ChatManager.applicationContext)) {
            val profile = Profile()
            profile.jid = groupJid
            profile.nickName = groupName
            profile.image = imgUrl
            val updateListener: StanzaResponseListener = object : StanzaResponseListener {
                override fun onSuccess(o: Any?) {
                    // The XMPP result is converted with toString, so a null result reaches the
                    // listener as the text "null".
                    listener.onResponse(true, o.toString())
                }

                override fun onFailure(message: String) {
                    listener.onResponse(false, message)
                }
            }
            // The listener is called from whatever thread the XMPP controller uses for its
            // response.
            FlyXMPP.getXMPPController().setGroupInfo(profile, updateListener)
        } else {
            val groupRoster = FlyDatabaseManager.ROSTER.getRoster(groupJid)
            // The boolean is true when the image is not a local storage path. An empty string or
            // an uploaded token gives true, while "/storage/emulated/0/a.jpg" gives false.
            FlyDatabaseManager.OFFLINE_ACTION.insertOfflineUpdateGroupInfo(
                groupJid,
                groupName.returnEmptyIfNull(),
                imgUrl.returnEmptyIfNull(),
                !imgUrl.startsWith("/storage/emulated/"),
                "com.contus.group.info.update"
            )
            // The local roster and a notification message are updated at once, so the change shows
            // while the offline action waits.
            processGroupUpdate(groupJid, groupName, imgUrl.returnEmptyIfNull(), groupRoster)
            // The listener always gets success with an empty message once the offline action is
            // stored.
            runOnUiThread {
                listener.onResponse(true, emptyStringFE())
            }
        }
    }

    /**
     * Saves the group info change locally along with a notification message for it
     */
    private fun processGroupUpdate(
        groupJid: String,
        groupName: String,
        imgUrl: String,
        group: Roster?
    ) {
        // Compares the new values with the roster's vcard and, when they differ, writes the
        // roster, a notification message and the recent-chat entry, then tells the UI.
        var message = ""
        // The literal "You" fills the first placeholder of each notification format.
        val updatedBy = "You"
        // Without a roster entry or vcard nothing is written, not even the roster update.
        if (group == null || group.vcard == null) {
            return
        }
        when {
            // Only the first matching case produces a message. If both name and image change, only
            // the name-change text is written; for example, "A" to "B" gives the name message.
            CoreUtils.isDataModified(groupName, group.vcard.nickName) -> {
                val format = ResourceHelper.getString(R.string.fly_info_group_name_change)

                message = java.lang.String.format(
                    format,
                    updatedBy,
                    group.vcard.nickName,
                    groupName
                )
            }
            // A new non-empty image that differs from the stored one produces the icon-change
            // message.
            imgUrl.isNotEmpty() && (CoreUtils.isDataModified(imgUrl, group.vcard.image)) -> {
                val format =
                    ResourceHelper.getString(R.string.fly_info_group_icon_change)
                message = java.lang.String.format(format, updatedBy)
            }
            // An empty image where one was stored produces the icon-removed message.
            imgUrl.isEmpty() && (CoreUtils.isDataModified(imgUrl, group.vcard.image)) -> {
                val format = ResourceHelper.getString(R.string.fly_info_group_icon_remove)
                message = java.lang.String.format(format, updatedBy)
            }
        }
        // If nothing differs, message stays empty and the database is left untouched.
        if (message.isNotEmpty()) {
            val groupMessage = Utils.getNotificationMessage(
                groupJid,
                message,
                Utils.getCurrentTime()
            )
            // The roster row is rewritten with the new name and image, so local reads show the
            // change.
            val rosterEntry = Contact()
            rosterEntry.jid = groupJid
            rosterEntry.nickName = groupName
            rosterEntry.image = imgUrl

            FlyDatabaseManager.ROSTER.insertOrUpdateRoster(
                rosterEntry,
                "groupchat"
            )
            FlyDatabaseManager.MESSAGE.insertMessage(groupMessage)

            // The recent-chat entry is pointed at the new notification message. The trailing 0 is
            // passed unchanged.
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(
                groupMessage.getMid(),
                groupMessage.getMsgTime(),
                groupJid,
                0
            )
            // The UI notification is posted to the UI thread and delivers the single new message
            // to every MessageListener.
            runOnUiThread {
                NotifyUI
                    .getInstance()
                    .notify(object : UIListener<MessageListener?>() {
                        override fun onNotify(listener: MessageListener) {
                            listener.onNewMessage(
                                arrayListOf(groupMessage)
                            )
                        }
                    })
            }
        }
    }

    /**
     * Check admin for group
     *
     * @param groupJid group jid
     * @param userJid user jid
     */
    @JvmStatic
    fun isAdmin(groupJid: String, userJid: String): Boolean {
        // Returns the admin flag from local data. A user who is not in the group gives false
        // instead of an exception.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        FlyDatabaseManager.GROUP_USER.getGroupUser(groupJid, userJid)
            ?.let { return it.isAdmin }
        return false
    }



    /**
     * Make admin to group member.
     *
     * @param groupJid group jid.
     * @param userJid  user jid.
     * @param listener callback for success and error response.
     */
    @JvmStatic
    fun makeAdmin(groupJid: String, userJid: String, listener: ChatActionListener) {
        // Promotes a member to admin after local checks. All validation failures throw, with 799
        // for a bad JID and 808 for membership or rights.
        LogMessage.d(TAG, "#group#admin makeAdmin groupJid: $groupJid")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            val message: String =
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception)
            listener.onResponse(false, message)
            return
        }
        if (!isValidGroupJid(groupJid)) {
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_invalid_group_id),
                null,
                799
            )
        }
        if (!ContactManager.isValidJid(userJid)) {
            throw FlyException(ResourceHelper.getString(R.string.fly_error_invalid_jid), null, 799)
        }
        // The target must already be a member according to local data.
        if (!FlyDatabaseManager.GROUP_USER.isUserOfGroup(groupJid, userJid)) {
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_not_a_member_of_the_group),
                null,
                808
            )
        }
        // isAdmin repeats the feature check. The current user must already be an admin of this
        // group.
        if (!isAdmin(groupJid, Prefs.getUserJID())) {
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_only_admin_can_perform_this_action),
                null,
                808
            )
        }
        // The request goes straight to the XMPP controller with no connectivity check here, and
        // the listener gets its success or failure text.
        FlyXMPP.getXMPPController().makeAdmin(
            groupJid,
            userJid,
            object : StanzaResponseListener {
                override fun onSuccess(message: Any?) {
                    listener.onResponse(true, "$message")
                }

                override fun onFailure(message: String) {
                    listener.onResponse(false, message)
                }
            }
        )
    }

    /**
     * Get the comma separated names of the first 10 members in the group
     *
     * @param groupJid group jid
     */
    @JvmStatic
    fun getGroupUsersNames(groupJid: String): String {
        // Reads local members and builds a display string from at most the first 10.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        val groupMembers: List<GroupUser> =
            FlyDatabaseManager.GROUP_USER.getGroupUsers(groupJid)
        val membersName: MutableList<String> = mutableListOf()
        // For a group of 12 members only the first 10 returned are named. Joining uses a bare
        // comma, giving "You,Ann,Bob" with no spaces.
        for (member in groupMembers.take(10)) {
            // The current user is matched ignoring case and shown as the literal "You". Everyone
            // else gets ContactManager's display name.
            if (member.getUserJid().equals(SharedPreferenceManager.instance.getCurrentUserJid(),true)) {
                membersName.add("You")
            } else {
                membersName.add(ContactManager.getDisplayName(member.getUserJid()))
            }
        }
        return membersName.joinToString(",")
    }

    /**
     * Updates the group mute status
     *
     * @param jid  group jid
     * @param muteStatus     boolean value of the mute status
     */
    @JvmStatic
    fun updateGroupMuteStatus(jid: String, muteStatus: Boolean) {
        // Stores the mute flag locally after checking only the JID format, not whether a roster
        // entry exists.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        if (isValidGroupJid(jid)) {
            FlyDatabaseManager.ROSTER.updateUserMuteOption(jid, muteStatus)
        } else {
            LogMessage.e(TAG, "updateGroupMuteStatus - invalid group jid: $jid")
            throw FlyException(
                ResourceHelper.getString(R.string.fly_error_not_a_group_jid),
                799
            )
        }
    }

    /**
     * Check the given user jid is present in the group
     *
     * @param groupJid        group jid to be checked user with
     * @param participantJid user jid which is checking of existence in the group
     */
    @JvmStatic
    fun isMemberOfGroup(groupJid: String, participantJid: String): Boolean {
        // Checks membership against local GROUP_USER rows only. Neither JID is validated here.
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        return FlyDatabaseManager.GROUP_USER
            .isUserOfGroup(groupJid, participantJid)
    }

    /**
     * Turns a failed isValidGroupJid into a FlyException with code 803, used as the common guard
     * by many methods.
     */
    private fun throwInvalidGroupJid(groupJid: String) {
        if (!isValidGroupJid(groupJid)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_invalid_group_jid),
                803
            )
        }
    }

    /**
     * To reattempt create group in online in offline
     * @param groupJid Group jid which is created in offline
     * @param flyCallback callback for group creation result
     */
    @JvmStatic
    fun createOfflineGroupInOnline(groupJid: String, flyCallback: FlyCallback) {
        // Retries, once online, the creation of a group that was stored offline, using the saved
        // parameters of its create-group offline action.
        LogMessage.d(TAG, "#group createOfflineGroupInOnline groupJid: $groupJid")
        val onlineGroupResultMap = HashMap<String, Any>()
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            onlineGroupResultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception))
            flyCallback.flyResponse(
                false,
                FlyException(
                    ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                    403
                ),onlineGroupResultMap
            )
            return
        }
        throwInvalidGroupJid(groupJid)
        // The search over stored actions runs on IO. Not finding the group is reported later on
        // the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            var offlineGroupData: OfflineAction? = null
            // Each stored action's parameters are parsed as a CreateGroupModel, and the loop stops
            // at the first one for this group.
            for (offlineAction in FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.create.group")) {
                try {
                    val createGroupModel = FlyUtils.getGSONInstance()
                        .fromJson(offlineAction.actionParams, CreateGroupModel::class.java)
                    // Stored groupIds do not include the domain, so the JID is reduced with
                    // FlyUtils.getIdFromJid before comparing.
                    if (createGroupModel.groupId == FlyUtils.getIdFromJid(groupJid)) {
                        offlineGroupData = offlineAction
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // When no stored action matches, the callback gets code 808 with a message naming the
            // JID.
            if (offlineGroupData == null) {
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    onlineGroupResultMap.addMessage("Offline group data not available for the jid $groupJid")
                    flyCallback.flyResponse(
                        false,
                        FlyException("Offline group data not available for the jid $groupJid", 808),
                        onlineGroupResultMap
                    )
                }
                return@launch
            }
            // Creation continues on the IO coroutine with the matched action.
            createOfflineGroup(groupJid, offlineGroupData, onlineGroupResultMap, flyCallback)
        }
    }

    /**
     * Replays the matched action only while the XMPP connection is up; otherwise it uses the
     * fallback response on the main thread.
     */
    private fun createOfflineGroup(groupJid: String,
                                   offlineGroupData: OfflineAction,
                                   onlineGroupResultMap: HashMap<String, Any>,
                                   flyCallback: FlyCallback) {
        if (FlyXMPP.isConnected()) {
            // The parameters are parsed again and sent through validateImageFileAndCreateGroup, so
            // a stored local image is uploaded first. The result goes through the callback built
            // by GroupManagerCreateOfflineGroupCallback.
            validateImageFileAndCreateGroup(FlyUtils.getGSONInstance()
            .fromJson(offlineGroupData.actionParams, CreateGroupModel::class.java),
                GroupManagerCreateOfflineGroupCallback(
                    groupJid,
                    offlineGroupData,
                    onlineGroupResultMap,
                    flyCallback)
            )
        } else {
            GlobalScope.launch(Dispatchers.Main.immediate) {
                reportOfflineGroupFailure(onlineGroupResultMap, flyCallback)
            }
        }

    }

    /**
     * To delete group if user deleted the group
     * without success in creation of group.
     * @param groupJid Group jid which is created in offline
     */
    @JvmStatic
    fun deleteOfflineGroup(groupJid: String) {
        // Discards a group that was created offline and never reached the server, removing its
        // pending notice and its stored creation action.
        LogMessage.d(TAG, "#group deleteOfflineGroup groupJid: $groupJid")
        if (!ChatManager.validateFeatureAvailability(FeaturesList.GROUP_CHAT)) {
            throw FlyException(
                ChatManager.applicationContext.getString(R.string.fly_error_forbidden_exception),
                403
            )
        }
        throwInvalidGroupJid(groupJid)
        GlobalScope.launch(Dispatchers.IO) {
            // The pending-creation message is found by the id
            // CoreUtils.getGroupCreationPendingMessageID builds from the group JID.
            FlyDatabaseManager.MESSAGE
                .deleteMessage(CoreUtils.getGroupCreationPendingMessageID(groupJid))
            val createGroupOfflineActionList: List<OfflineAction> =
                FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.create.group")
            // Uses the same id matching as createOfflineGroupInOnline, so both methods find the
            // same stored action.
            for (offlineAction in createGroupOfflineActionList) {
                try {
                    val createGroupModel = FlyUtils.getGSONInstance()
                        .fromJson(offlineAction.actionParams, CreateGroupModel::class.java)
                    if (createGroupModel.groupId == FlyUtils.getIdFromJid(groupJid)) {
                        FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
                        // Only the first matching action is deleted. Any later duplicates for the
                        // same group stay stored.
                        break
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
