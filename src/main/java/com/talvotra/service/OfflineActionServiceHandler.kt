/*
 * Replays user actions that were recorded while offline. It reads them from the offline-action
 * table and dispatches each one by its action type to an XMPP controller call, a REST call, or a
 * group manager call. A few paths remove the table entry right away. Most others pass the entry to
 * a callback object built from it, or leave removal to response methods such as
 * onCreateBroadcastResponse, which match the stored group_id against the returned jid.
 * Revoke-media requests run as coroutines in this object's own scope, which is a single Job on
 * Dispatchers.Default that onDestroy cancels.
 */
package com.talvotra.service

import android.text.TextUtils
import com.contus.flycommons.Constants
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flynetwork.ApiCalls
import com.contus.flynetwork.model.contactsync.ContactSyncRequest
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.chat.models.Profile
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.FlyCore
import com.talvotra.api.GroupManager
import com.talvotra.api.network.FlyNetwork
import com.talvotra.media.MediaUploadHelper
import com.talvotra.model.OfflineAction
import com.talvotra.utils.DeleteApiUtils
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext
import org.json.JSONException

/**
 * This class will send the offline actions, such as favourites, delete messages
 * and so on.
 */
class OfflineActionServiceHandler(private val apiCalls: ApiCalls,
                                  private val deleteApiUtils: DeleteApiUtils) : CoroutineScope,
    DeleteApiUtils.OnRevoke, IOfflineActionServiceHandler, MediaUploadHelper.OnUploadCompleted {

    /**
     * Exception handler for the coroutines launched by this handler
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        LogMessage.e(exception)
    }

    /**
     * Job shared by the coroutines of this handler, cancelled in [onDestroy]
     */
    private val job = Job()

    /**
     * Lets only one revoke coroutine at a time set the fields of the shared [deleteApiUtils] and run it
     */
    private val revokeMutex = Mutex()

    /**
     * This coroutineContext is used to track the lifecycle of this coroutine
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    /**
     * [sendOfflineActions] Method used to send the offline actions.
     */
    @Synchronized
    fun sendOfflineActions() {
        // The method is synchronized on this handler, so two callers cannot walk the stored list
        // at once. The lock only covers dispatching, though: coroutines launched by the revoke
        // paths keep running after it is released.
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineActions")
        // Every pending action is fetched here. Entries are never removed inside this loop; only
        // the handlers it calls or their callbacks remove them.
        val listOfOfflineActions = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActions()
        // If the list is empty or XMPP is not initialised, nothing is sent. Stored entries stay in
        // the table and are picked up by a later call.
        if (listOfOfflineActions.isNotEmpty() && FlyXMPP.isInitialised()) {
            for (message in listOfOfflineActions) {
                // An action with a null type is skipped and stays stored.
                val actionType = message.actionType ?: continue
                // A type string with no branch below matches nothing and is left untouched. Both
                // conversation-clear types share requestRevokeMediaAccess, which then picks its
                // delete type from the action type. Both recall types share
                // sendOfflineRecallMessages, which branches on chat_type instead.
                when (actionType) {
                    "com.contus.group.info.update" -> sendOfflineGroupInfoUpdate(message)
                    "com.contus.delete.group" -> sendOfflineDeleteGroup(message)
                    "com.contus.revoke.contact.sync" -> revokeContactSync(message)
                    "com.contus.sendrecall", "com.contus.grouprecall" -> sendOfflineRecallMessages(message)
                    "com.contus.delete.messages" -> sendOfflineDeleteMessages(message)
                    "com.contus.unfavourite.messages" -> sendOfflineUnFavouriteMessage(message)
                    "com.contus.clearmultipleconversation" -> requestRevokeMediaAccess(message)
                    "com.contus.favourite.messages" -> sendOfflineFavouriteMessage(message)
                    "com.contus.profile.update" -> updateUserProfile(message)
                    "com.contus.clear.messages" -> sendOfflineClearMessages(message)
                    "com.contus.clearconversation" -> requestRevokeMediaAccess(message)
                    "com.contus.unarchive.chats" -> updateUnArchiveChat(message)
                    "com.contus.create.broadcast" -> sendOfflineCreateBroadcast(message)
                    "com.contus.revokemediaaccess" -> requestRevokeMediaAccessMessages(message)
                    "com.contus.delete.broadcast" -> sendOfflineDeleteBroadcast(message)
                    "com.contus.update.broadcast.name" -> sendOfflineBroadcastUpdate(message)
                }
            }
        }
    }

    /**
     * [updateUnArchiveChat] Method used to send the unArchive chat api call.
     */
    private fun updateUnArchiveChat(offlineAction: OfflineAction) {
        // The username field holds the receiver JID whose chat is passed to the archive call.
        val receiverJID = offlineAction.getJSONObjectData("username", String::class.java)
        FlyCore.updateArchiveUnArchiveChat(receiverJID, false, object : UpdateUnArchiveChatCallback(offlineAction) {})
    }

    /**
     * [requestRevokeMediaAccess] Method used to send revokeMediaAccess api call.
     *
     * @param offlineAction created offlineAction object
     */
    private fun requestRevokeMediaAccess(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "requestRevokeMediaAccess")
        // message_favourite is read with the boxed Boolean class, and the value goes straight into
        // isStarred on the delete helper.
        val clearExceptStarredMessages = offlineAction.getJSONObjectData("message_favourite", Boolean::class.javaObjectType)
        val receivers = HashMap<String, String>()
        // roster_jid and chat_type are parallel comma-separated lists, so typeList must have at
        // least as many items as jidList.
        val jidList = TextUtils.split(offlineAction.getJSONObjectData("roster_jid", String::class.java), ",")
        val typeList = TextUtils.split(offlineAction.getJSONObjectData("chat_type", String::class.java), ",")

        // The i-th JID is paired with the i-th type; for example, "a,b" with "chat,groupchat"
        // gives {a=chat, b=groupchat}. If a JID appears twice, the later type wins, because the
        // map overwrites.
        jidList.forEachIndexed { i, s -> receivers[s] = typeList[i] }

        // The revoke runs on Dispatchers.Default inside this handler's Job. Any exception it
        // throws is only logged by exceptionHandler.
        launch(exceptionHandler) { revokeMutex.withLock {
            // deleteApiUtils is one shared instance, so its fields are set just before
            // revokeAccess reads them. Each field assigned here replaces whatever an earlier
            // request left.
            deleteApiUtils.apply {
                // clearconversation maps to CLEAR_CONVERSATION. The only other type routed here,
                // clearmultipleconversation, maps to DELETE_MULTIPLE_CONVERSATION.
                apiDeleteType = if (offlineAction.actionType == "com.contus.clearconversation")
                    DeleteApiUtils.DeleteType.CLEAR_CONVERSATION else
                    DeleteApiUtils.DeleteType.DELETE_MULTIPLE_CONVERSATION
                this.isStarred = clearExceptStarredMessages
                setToUsers(receivers)
                // The outcome of revokeAccess is reported back through isRevokeSuccessful on this
                // handler.
                revokeListener = this@OfflineActionServiceHandler
            }.revokeAccess(apiCalls)
        } }
        // The entry is removed as soon as the coroutine is launched, not after revokeAccess
        // finishes. So the revoke result does not decide whether the action stays queued.
        FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
    }

    /**
     * [revokeContactSync] Method used to send the revokeContactSync api call.
     *
     * @param offlineAction
     */
    private fun revokeContactSync(offlineAction: OfflineAction) {
        // The request asks for a forced delete with contact permission set to false. The current
        // contact sync state comes from FlyCore at send time, not from the stored action.
        val contactSyncRequest = ContactSyncRequest()
        contactSyncRequest.isForceDelete = true
        contactSyncRequest.isContactPermission = false
        FlyNetwork.contactSync(contactSyncRequest, true,
                FlyCore.getContactSyncState(),
                object : RevokeContactSyncCallback(offlineAction) {})
    }

    /**
     * [requestRevokeMediaAccessMessages] Method used to send revokeMediaAccess for messages api call.
     *
     * @param offlineAction created offlineAction object
     */
    private fun requestRevokeMediaAccessMessages(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "requestRevokeMediaAccess")
        // messages_to_delete is a comma-separated list of message ids. It is turned into the file
        // ids to revoke through fileIdsForDeletion.
        val eligibleToDelete = TextUtils.split(offlineAction.getJSONObjectData("messages_to_delete", String::class.java), ",")
        val toJid = offlineAction.getJSONObjectData("username", String::class.java)
        val chatType = offlineAction.getJSONObjectData("chat_type", String::class.java)

        launch(exceptionHandler) { revokeMutex.withLock {
            deleteApiUtils.apply {
                // Unlike requestRevokeMediaAccess, this targets one conversation, identified by
                // the username and chat_type fields, with DELETE_FOR_ME.
                apiDeleteType = DeleteApiUtils.DeleteType.DELETE_FOR_ME
                fileIds = DeleteApiUtils.fileIdsForDeletion(eligibleToDelete.asList())
                setToUser(toJid)
                setChatType(chatType)
                revokeListener = this@OfflineActionServiceHandler
            }.revokeAccess(apiCalls)
        } }

        // As with the conversation variant, the entry is removed right after launching, whatever
        // revokeAccess later returns.
        FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
    }

    /**
     * [sendOfflineDeleteMessages] Method used to send the messages deleted in offline mode.
     *
     * @param offlineAction
     */
    private fun sendOfflineDeleteMessages(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineDeleteMessages")
        try {
            // messages_to_delete is passed as the raw comma-separated string, not split, unlike
            // the revoke path that reads the same key.
            FlyXMPP.getXMPPController().sendDeleteMessage(
                    offlineAction.getJSONObjectData("username", String::class.java),
                    offlineAction.getJSONObjectData("messages_to_delete", String::class.java),
                    offlineAction.getJSONObjectData("chat_type", String::class.java),
                    object : SendOfflineDeleteMessagesCallback(offlineAction) {})
        } catch (e: JSONException) {
            // A JSONException while reading the stored fields is only printed; this method removes
            // nothing from the table itself.
            e.printStackTrace()
        }
    }

    /**
     * Send Offline recall messages.
     *
     * @param offlineAction
     */
    private fun sendOfflineRecallMessages(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineRecallMessages")
        try {
            // Only the exact chat_type "groupchat" takes the group branch. Any other value,
            // including null, goes to the single-chat call.
            if ("groupchat" == offlineAction.getJSONObjectData("chat_type", String::class.java)) {
                // The group recall takes username first, then the literal status "recall", then
                // messageId.
                FlyXMPP.getXMPPController().sendGroupRecallStatus(
                        offlineAction.getJSONObjectData("username", String::class.java),
                        "recall", offlineAction.getJSONObjectData("messageId", String::class.java),
                        object : SendOfflineRecallMessagesCallback(offlineAction) {})
            } else {
                // The single-chat recall takes its arguments in the opposite order to the group
                // call: messageId first, then username.
                FlyXMPP.getXMPPController().sendRecallStatusForSingleChat(
                        offlineAction.getJSONObjectData("messageId", String::class.java),
                        offlineAction.getJSONObjectData("username", String::class.java),
                        object : SendOfflineRecallSingleChatCallback(offlineAction) {})
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            LogMessage.e(e)
        }
    }

    /**
     * [sendOfflineClearMessages] Method used to clear the messages which are
     * present in the offline mode.
     *
     * @param offlineAction
     */
    private fun sendOfflineClearMessages(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineClearMessages")
        try {
            // Here message_favourite is read as a String and passed on together with delete_type.
            // The revoke path reads the same key as a Boolean.
            FlyXMPP.getXMPPController().sendClearMessage(
                    offlineAction.getJSONObjectData("roster_jid", String::class.java),
                    offlineAction.getJSONObjectData("chat_type", String::class.java),
                    offlineAction.getJSONObjectData("message_favourite", String::class.java),
                    offlineAction.getJSONObjectData("delete_type", String::class.java),
                    object : SendOfflineClearMessagesCallback(offlineAction) {})
        } catch (e: JSONException) {
            LogMessage.e(e)
        }

    }

    /**
     * [sendOfflineDeleteBroadcast] Method used to trigger delete operation when delete
     * broadcast happens in offline mode.
     *
     * @param offlineAction
     */
    private fun sendOfflineDeleteBroadcast(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineDeleteBroadcast")
        try {
            // No callback is passed. The stored entry is only removed by
            // onBroadcastDeleteResponse, on a successful response whose jid equals this group_id.
            FlyXMPP.getXMPPController().deleteBroadcast(offlineAction.getJSONObjectData("group_id", String::class.java))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * [sendOfflineDeleteGroup] Method used to remove the offline delete group
     * operation from the offline table.
     *
     * @param offlineAction
     */
    private fun sendOfflineDeleteGroup(offlineAction: OfflineAction) {
        // No network call is made for this type; the entry is simply dropped from the table.
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineDeleteGroup")
        FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
    }

    /**
     * To send the favourite messages present in the offline mode.
     *
     * @param offlineAction
     */
    private fun sendOfflineFavouriteMessage(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "#chat#group sendOfflineFavouriteMessage")
        try {
            // The favourite is identified by messageId, with username as the conversation it
            // belongs to.
            FlyXMPP.getXMPPController().setFavouriteMessage(offlineAction.getJSONObjectData("messageId", String::class.java),
                    offlineAction.getJSONObjectData("username", String::class.java),
                    object : SendOfflineFavouriteMessageCallback(offlineAction) {})
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * To send the unfavourite message present in offline.
     *
     * @param offlineAction
     */
    private fun sendOfflineUnFavouriteMessage(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "#chat#group sendOfflineUnFavouriteMessage")
        try {
            // This uses the same field pair as the favourite path, and its own callback class is
            // built from the action.
            FlyXMPP.getXMPPController().updateUnFavouriteMessage(offlineAction.getJSONObjectData("messageId", String::class.java),
                    offlineAction.getJSONObjectData("username", String::class.java),
                    object : SendOfflineUnFavouriteMessageCallback(offlineAction) {})
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * To create the new Broadcast present in offline.
     *
     * @param offlineAction
     */
    private fun sendOfflineCreateBroadcast(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineCreateBroadcast")
        try {
            // No callback is passed. The entry is removed only by onCreateBroadcastResponse when a
            // successful response names this group_id.
            FlyXMPP.getXMPPController().createBroadcast(
                    offlineAction.getJSONObjectData("group_id", String::class.java),
                    offlineAction.getJSONObjectData("group_name", String::class.java),
                    TextUtils.split(offlineAction.getJSONObjectData("user_list", String::class.java), ",").toList())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * To send the broadcast name updated in offline mode.
     *
     * @param offlineAction
     */
    private fun sendOfflineBroadcastUpdate(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineBroadcastUpdate")
        try {
            // The entry is removed only by onBroadcastUpdateResponse, on a successful response for
            // this group_id.
            FlyXMPP.getXMPPController().updateBroadcastName(
                    offlineAction.getJSONObjectData("group_id", String::class.java),
                    offlineAction.getJSONObjectData("group_name", String::class.java))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * To update the Group info and profile Image changed in offline mode.
     *
     * @param offlineAction
     */
    private fun sendOfflineGroupInfoUpdate(offlineAction: OfflineAction) {
        LogMessage.d(FlyExtensions.getTAG(this), "sendOfflineGroupInfoUpdate")
        try {
            val profile = Profile()
            val jid = offlineAction.getJSONObjectData("group_id", String::class.java)
            profile.jid = jid
            profile.image = offlineAction.getJSONObjectData("group_profile", String::class.java)
            profile.nickName = offlineAction.getJSONObjectData("group_name", String::class.java)
            // The Image flag tells whether group_profile already holds an uploaded image, or a
            // local file path that still has to be uploaded.
            val isGroupImageUploaded = offlineAction.getJSONObjectData("Image", Boolean::class.javaObjectType)
            // When XMPP is not connected, nothing is sent and the entry stays stored for the next
            // run.
            if (FlyXMPP.isConnected()) {
                if (isGroupImageUploaded) {
                    updateGroupProfile(offlineAction, profile)
                } else {
                    // group_profile may hold JSON-escaped slashes. For example, "\/storage\/g.jpg"
                    // becomes "/storage/g.jpg" before the file lookup.
                    val path = profile.image
                    val groupImage = File(path.replace("\\/", "/"))
                    if (groupImage.exists()) {
                        // The local file is uploaded through GroupManager using a callback built
                        // from this action.
                        GroupManager.updateGroupProfileImage(jid, groupImage, object : SendOfflineGroupInfoUpdateCallback(offlineAction) {})
                    } else {
                        // If the local file no longer exists, the stored value is sent as the
                        // image through the plain info update instead of being uploaded.
                        updateGroupProfile(offlineAction, profile)
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * To update the User Profile which are edited in offline mode.
     *
     * @param offlineAction
     */
    private fun updateUserProfile(offlineAction: OfflineAction) {
        val name = offlineAction.getJSONObjectData("profile_name", String::class.java)
        val nickname = offlineAction.getJSONObjectData("username", String::class.java)
        val status = offlineAction.getJSONObjectData("user_status", String::class.java)
        val image = offlineAction.getJSONObjectData("image", String::class.java)
        val mobileNumber = offlineAction.getJSONObjectData("mobileNumber", String::class.java)
        val email = offlineAction.getJSONObjectData("email", String::class.java)
        val userProfile = Profile().apply {
            this.name = name ?: FlyExtensions.emptyStringFE()
            // The nickname falls back from username to profile_name to an empty string. For
            // example, username null and profile_name "A" gives the nickname "A".
            nickName = nickname ?: name ?: FlyExtensions.emptyStringFE()
            // Status, image, mobile number and email are normalised so the Profile never holds
            // null for them.
            this.status = FlyUtils.returnEmptyStringIfNull(status)
            this.image = FlyUtils.returnEmptyStringIfNull(image)
            this.mobileNumber = FlyUtils.returnEmptyStringIfNull(mobileNumber)
            this.email = FlyUtils.returnEmptyStringIfNull(email)
        }
        // The profile is sent only when XMPP is connected and authenticated. Otherwise the entry
        // stays stored.
        if (FlyXMPP.isConnectedAndAuthenticated()) {
            FlyXMPP.getXMPPController().updateProfile(
                userProfile, object : UpdateUserProfileCallback(userProfile, offlineAction) {})
        }
    }

    /**
     * To update the Group Profile which are updated in offline mode.
     *
     * @param offlineAction
     * @param profile
     */
    private fun updateGroupProfile(offlineAction: OfflineAction, profile: Profile) {
        val jid = profile.jid
        val nickName = profile.nickName
        // A null image is sent as an empty string; the name and jid are passed exactly as stored
        // in the profile.
        val image = profile.image?: FlyExtensions.emptyStringFE()
        GroupManager.updateGroupInfo(jid, nickName, image, object : UpdateGroupProfileCallback(offlineAction) {})
    }

    /**
     * [onCreateBroadcastResponse] informs whether the broadcast is created successfully or not.
     *
     * @param isError indicates true when API returns failure and false when API returns success.
     * @param jid     indicates the broadcast jid.
     */
    override fun onCreateBroadcastResponse(isError: Boolean, jid: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onCreateBroadcastResponse $jid")
        // Only create-broadcast entries are searched, and only when the server reported success.
        // On an error every entry stays, so the next sendOfflineActions sends it again.
        val listOfOfflineActions = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.create.broadcast")
        if (listOfOfflineActions.isNotEmpty() && !isError) {
            for (offlineAction in listOfOfflineActions) {
                val broadcastJid = offlineAction.getJSONObjectData("group_id", String::class.java)
                if (broadcastJid == jid) {
                    FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
                    // The break removes just the first entry whose group_id equals jid, even if
                    // the same broadcast was queued more than once.
                    break
                }
            }
        }
    }

    /**
     * [onGroupCreated] informs that the group is created successfully
     *
     * @param groupId ProfileDetails jid info value
     */
    override fun onGroupCreated(groupId: String) {
        // This method, onGroupUpdated and onGroupParticipantAdded only log; none of them changes
        // the offline table.
        LogMessage.d(FlyExtensions.getTAG(this), "onGroupCreated $groupId")
    }

    /**
     * [onGroupUpdated] informs that the group profile is configured/updated.
     *
     * @param isError true indicates when group profile is not configured/updated. It is false when group profile is
     * configured/updated successfully.
     * @param jid     ProfileDetails jid info value
     */
    override fun onGroupUpdated(isError: Boolean, jid: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onGroupUpdated $jid")
    }

    /**
     * [onGroupParticipantAdded] informs that added participants in group.
     *
     * @param isError true indicates when the participants are not added.
     * @param jid     ProfileDetails jid info value
     */
    override fun onGroupParticipantAdded(isError: Boolean, jid: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onGroupParticipantAdded $jid")

    }

    /**
     * [onGroupProfileUpdated] informs that the group/broadcast profile is configured.
     *
     * @param jid ProfileDetails jid info value
     */
    override fun onGroupProfileUpdated(jid: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onGroupProfileUpdated $jid")
        // This response carries no error flag, so any call removes the first group-info entry
        // whose group_id equals jid.
        val listOfOfflineActions = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.group.info.update")
        if (listOfOfflineActions.isNotEmpty()) {
            for (offlineAction in listOfOfflineActions) {
                val groupJid = offlineAction.getJSONObjectData("group_id", String::class.java)
                if (groupJid == jid) {
                    FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
                    break
                }
            }
        }
    }

    /**
     * [onBroadcastUpdateResponse] informs whether the broadcast is updated successfully or not.
     *
     * @param isError indicates true when API returns failure and false when API returns success.
     * @param jid     indicates the broadcast jid.
     */
    override fun onBroadcastUpdateResponse(isError: Boolean, jid: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onBroadcastUpdateResponse $jid")

        // On success, only the first broadcast-name entry for this jid is removed; on an error it
        // stays queued.
        val listOfOfflineActions = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.update.broadcast.name")
        if (listOfOfflineActions.isNotEmpty() && !isError) {
            for (offlineAction in listOfOfflineActions) {
                val broadcastJid = offlineAction.getJSONObjectData("group_id", String::class.java)
                if (broadcastJid == jid) {
                    FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
                    break
                }
            }
        }
    }

    /**
     * [onBroadcastDeleteResponse] informs whether the broadcast is deleted successfully or not.
     *
     * @param isError indicates true when API returns failure and false when API returns success.
     * @param jid     indicates the broadcast jid.
     */
    override fun onBroadcastDeleteResponse(isError: Boolean, jid: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onBroadcastDeleteResponse $jid")
        // On success, only the first delete-broadcast entry whose group_id matches is removed; on
        // an error it stays for another attempt.
        val listOfOfflineActions = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType("com.contus.delete.broadcast")
        if (listOfOfflineActions.isNotEmpty() && !isError) {
            for (offlineAction in listOfOfflineActions) {
                val broadcastJid = offlineAction.getJSONObjectData("group_id", String::class.java)
                if (broadcastJid == jid) {
                    FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
                    break
                }
            }
        }
    }

    /**
     * Only logs the result. Revoke entries were already removed from the table when they were
     * dispatched.
     */
    override fun isRevokeSuccessful(isSuccessful: Boolean) {
        LogMessage.d(FlyExtensions.getTAG(this), if (isSuccessful) "Revoke Successful" else "Server error, kindly try again later")
    }

    /**
     * The upload response is applied to both the group-info-update entries and the
     * create-group-info-update entries for the same group id.
     */
    override fun onApiResponse(response: String?, fileSize: String?, encodedImage: String?, groupProfileId: String?, encryptionKey: String) {
        LogMessage.d(FlyExtensions.getTAG(this), "onApiResponse $groupProfileId")
        updateOfflineGroupDetails(response, groupProfileId, "com.contus.group.info.update")
        updateOfflineGroupDetails(response, groupProfileId, "com.contus.create.group.info.update")
    }

    /**
     * If response is null or no entry of this type exists, nothing happens. Otherwise the first
     * entry whose group_id equals groupProfileId gets the uploaded image.
     */
    private fun updateOfflineGroupDetails(response: String?, groupProfileId: String?, groupInfoUpdate: String) {
        val listOfOfflineActions = FlyDatabaseManager.OFFLINE_ACTION.getOfflineActionByActionType(groupInfoUpdate)
        if (listOfOfflineActions.isNotEmpty() && response != null) {
            for (offlineAction in listOfOfflineActions) {
                LogMessage.d(FlyExtensions.getTAG(this), "onApiResponse offline jid " + offlineAction.getJSONObjectData("group_id", String::class.java))
                if (offlineAction.getJSONObjectData("group_id", String::class.java) == groupProfileId) {
                    val groupInfo = Profile()
                    // The response string becomes the group image, replacing the local path the
                    // entry was queued with.
                    groupInfo.image = response
                    groupInfo.nickName = offlineAction.getJSONObjectData("group_name", String::class.java)
                    val jid = offlineAction.getJSONObjectData("group_id", String::class.java)
                    // A JID that already contains "@mix" is used as is. Any other value, such as a
                    // bare "abc", is first passed through Constants.getGroupJid.
                    groupInfo.jid = if (jid.contains("@mix")) jid else Constants.getGroupJid(jid)
                    FlyXMPP.getXMPPController().setGroupInfo(groupInfo, object : UpdateOfflineGroupDetailsCallback(offlineAction) {})
                    // The break limits each response to one entry per action type.
                    break
                }
            }
        }
    }

    /**
     * coroutineContext includes job, so this cancels every running revoke coroutine. Any later
     * launch in this scope starts already cancelled, so the handler should not be reused after
     * this call.
     */
    fun onDestroy() {
        coroutineContext.cancel(CancellationException("${FlyExtensions.getTAG(this)} Destroyed"))
    }

    /**
     * TAG holds the simple class name, computed once; the methods above take their log tag from
     * FlyExtensions.getTAG instead.
     */
    companion object {
        private val TAG = OfflineActionServiceHandler::class.java.simpleName
    }
}
