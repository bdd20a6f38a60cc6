/*
 * Builds the request objects that the network layer sends, reading messages, rosters and device
 * contacts from the local database. Delete and forward requests are assembled directly from their
 * arguments and from stored messages. The contact sync request is worked out by merging device
 * contacts with stored single-chat rosters into a per-jid flag map, which is then split into
 * contacts to add and contacts to delete. Building a contact sync request that is not the first
 * also writes device names into stored vcards as a side effect.
 */
package com.talvotra.api

import com.contus.flycommons.models.ForwardMessage
import com.contus.flynetwork.model.DeleteRequest
import com.contus.flynetwork.model.ForwardRequest
import com.contus.flynetwork.model.calllog.CallLogsPostRequest
import com.contus.flynetwork.model.contactsync.AddContactsItem
import com.contus.flynetwork.model.contactsync.ContactSyncRequest
import com.contus.flynetwork.model.contactsync.DeleteContactsItem
import com.talvotra.CoreUtils
import com.talvotra.DatabaseUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.model.CallLogs
import com.talvotra.model.Roster
import com.talvotra.models.LocalContact
import com.talvotra.utils.Utils

/**
 * FlyComposer is Server binding object creator, the data source will be read from the SDKS database and
 * Null pointer exception is expected in this case
 */
@Suppress("UNCHECKED_CAST")
internal object FlyComposer {

    /**
     * Prepare the call sync request
     * @param unSyncedCallLogs unsync call logs list with the server
     * @return prepared request with an empty call log list
     */
    fun buildCallLogSyncRequestData(unSyncedCallLogs: List<CallLogs>): CallLogsPostRequest {
        val callLogsPostRequest = CallLogsPostRequest()
        callLogsPostRequest.callLogs = arrayListOf()
        return callLogsPostRequest
    }

    /**
     * Prepare the delete request for the delete process
     * @param fileIds deleting file ids list
     * @param deleteType delete type of the messages
     * @param toUsers list of deleting jid with conversation type
     * @param clearExceptStarred for exclude starred messages
     * @return prepared request of DeleteRequest
     */
    fun buildDeleteMediaRequestData(
        fileIds: List<String>,
        deleteType: Int,
        toUsers: Map<String, String>, clearExceptStarred: Boolean
    ): DeleteRequest {
        // deleteType picks one status string and decides which arguments are copied. A value
        // outside 0 to 5 matches no branch, so the request comes back with none of these fields
        // set. For example, deleteType 1 with fileIds ["a", "b"] gives fileTokens ["a", "b"] and
        // status "deleteForEveryone", and toUsers and clearExceptStarred are ignored.
        return DeleteRequest().also { deleteRequest ->
            when (deleteType) {
                0 -> deleteRequest.run {
                    fileTokens = fileIds
                    status = "deleteForMe"
                }
                1 -> deleteRequest.run {
                    fileTokens = fileIds
                    status = "deleteForEveryone"
                }
                2 -> deleteRequest.run {
                    // Clearing every conversation takes no file tokens or users, so only the
                    // status is set.
                    status = "deleteAllConversation"
                }
                3 -> deleteRequest.run {
                    status = "deleteMultipleConversation"
                    this.toUsers = toUsers
                    // starredMessage is set only when clearExceptStarred is true; otherwise it
                    // keeps the value DeleteRequest starts with.
                    if (clearExceptStarred) {
                        starredMessage = true
                    }
                }
                4 -> deleteRequest.run {
                    status = "deleteMultipleConversation"
                    // Unlike type 3, this branch always sends starredMessage false and ignores
                    // clearExceptStarred.
                    starredMessage = false
                    this.toUsers = toUsers
                }
                5 -> deleteRequest.run {
                    // Like type 2, this branch attaches no file tokens or users.
                    status = "profile"
                }
            }
        }
    }

    /**
     * Preparing the forward request data with media
     * @param messagesWithMedia list of messages need to be forwarded
     * @param toUserForwarded sending to jid
     * @param userChatType Chat type
     * @return return forward media and forwardRequest as a pair
     */

    fun buildForwardMediaMessageRequestData(
        messagesWithMedia: List<String>,
        toUserForwarded: String, userChatType: String
    ): Pair<List<ForwardMessage>, List<ForwardRequest>> {
        // Two passes run here. The first builds a ForwardMessage for each source message and the
        // second turns each of those into a ForwardRequest, so both returned lists share one order
        // and index i in each describes the same message.
        val mediaItems = arrayListOf<ForwardMessage>()
        messagesWithMedia.forEach { messageId ->
            FlyDatabaseManager.MESSAGE.getMessage(messageId)!!.also { message ->
                val messageBody = message.msgBody

                // The source messageId is kept beside this newly obtained id, which links the
                // forwarded copy back to its original.
                val updatedMessageId = DatabaseUtils.getMessageId()
                val fileId = messageBody.media.fileUrl
                // toUser keeps only the part before the first "@", so "abc@xyz" gives "abc"; a jid
                // with no "@" is kept whole.
                val mediaItem = ForwardMessage(
                    updatedMessageId = updatedMessageId,
                    messageId = messageId,
                    fileId = fileId,
                    timestamp = message.msgTime,
                    toUser = toUserForwarded.split("@")[0],
                    chatType = userChatType
                )
                mediaItems.add(mediaItem)
            }
        }
        val forwardRequestList = mutableListOf<ForwardRequest>()
        mediaItems.forEach { media ->
            val updatedMessageId = media.updatedMessageId
            val fileId = media.fileId
            val toJid = media.toUser
            val chatType = media.chatType
            // fromUser is derived through Utils.getIdFromJid from the already split toUser, and
            // the request's messageId is the new id rather than the source one.
            forwardRequestList.add(
                ForwardRequest(
                    messageId = updatedMessageId,
                    fileId = fileId,
                    fromUser = Utils.getIdFromJid(toJid),
                    type = chatType
                )
            )
        }
        // first holds the message records and second holds the server requests built from them.
        return Pair(mediaItems, forwardRequestList)
    }

    /**
     * Forming the sync request for the contact sync process
     * @param isFirstTime whether all device contacts are synced as new ones
     * @return ContactSyncRequest
     */
    suspend fun buildMobileContactSyncRequestData(isFirstTime: Boolean): ContactSyncRequest =
        processContactsToSync(isFirstTime, CoreUtils.getDeviceContact(
            ChatManager.applicationContext, isFirstTime) as ArrayList<LocalContact>)

    /**
     * Identify the exact contacts to add and delete for the sync request
     * @param isFirstTime whether all device contacts are synced as new ones
     * @param localContactsInPhone local contact in the device
     * @return ContactSyncRequest
     */
    private fun processContactsToSync(isFirstTime: Boolean, localContactsInPhone: ArrayList<LocalContact>)
            : ContactSyncRequest {
        // Maps each jid to a pair. The first flag marks a live contact on the server and the
        // second marks presence on the device; processContacts fills it in.
        val combineContact: HashMap<String, Pair<Boolean, Boolean>> = hashMapOf()
        val contactSyncRequest = ContactSyncRequest()
        val addingContacts: ArrayList<AddContactsItem> = arrayListOf()
        val deletingContacts: ArrayList<DeleteContactsItem> = arrayListOf()

        // On the first sync every device contact is sent as an addition, the delete list stays
        // empty and forceDelete is true. The roster is not read and no vcard is changed.
        if (isFirstTime) {
            //First time sync all contact
            localContactsInPhone.forEach {
                addingContacts.add(AddContactsItem(mobileNumber = it?.mobileNumber, name = it?.getname()))
            }
            contactSyncRequest.apply {
                this.addContacts = addingContacts
                this.deleteContacts = deletingContacts
                forceDelete = isFirstTime
                contactPermission = true
            }
        } else {
            // Later syncs compare the device against the stored single-chat rosters, and
            // forceDelete ends up false.
            val rosterListInDb = FlyDatabaseManager.ROSTER.allSingleChatRosters
            processContacts(localContactsInPhone, combineContact, rosterListInDb)

            // (false, true) means on the device but not live. (true, false) or (false, false)
            // means stored but gone from the device. (true, true) means live and still on the
            // device.
            val newOrLocalContacts = combineContact.filter { !it.value.first && it.value.second }
            val oldContacts = combineContact.filter { contact -> !contact.value.second }
            val liveContacts = combineContact.filter { it.value.first && it.value.second }
            // This runs first, so additions for new or local contacts come before any re-additions
            // that updateLiveContacts appends, and their nick names are already overwritten in the
            // database.
            updateNewOrLocalContacts(newOrLocalContacts, addingContacts, localContactsInPhone, rosterListInDb)
            // Contacts no longer in the device are deleted on the server
            oldContacts.forEach { oldContact ->
                val existingContact = rosterListInDb.first { it.jid == oldContact.key }
                // The number comes from trimming the jid key, and the name is the nick name last
                // stored for that roster.
                deletingContacts.add(DeleteContactsItem(
                    mobileNumber = Utils.getTrimmedPhoneNumber(oldContact.key),
                    name = existingContact.vcard?.nickName))
            }

            //Re-adding
            updateLiveContacts(liveContacts, addingContacts, localContactsInPhone, rosterListInDb, deletingContacts)
            // Both lists can hold the same number when a live contact was renamed: once as a
            // delete under the old nick name and once as an add under the device name.
            contactSyncRequest.addContacts = addingContacts
            contactSyncRequest.deleteContacts = deletingContacts
            contactSyncRequest.forceDelete = isFirstTime
            contactSyncRequest.contactPermission = true
        }
        return contactSyncRequest
    }

    /**
     * Re-add live contacts whose device name differs from the stored nick name
     */
    private fun updateLiveContacts(liveContacts: Map<String, Pair<Boolean, Boolean>>,
                                   addContacts: ArrayList<AddContactsItem>,
                                   localContactsInPhone: ArrayList<LocalContact>,
                                   rosterListInDb: List<Roster>,
                                   deleteContacts: ArrayList<DeleteContactsItem>) {
        // A live contact is re-sent only when none of its device entries carries the stored nick
        // name, after trimming both sides. For example, nick "Bob" with device names ["Robert"]
        // adds Robert, deletes Bob and stores Robert as the new nick. A device name "Bob "
        // matches, so nothing happens.
        liveContacts.forEach { contact ->
            val roster = rosterListInDb.first { it.jid == contact.key }
            // The filter keeps every device entry with this jid, because one number can appear
            // under several device names.
            val phoneNumberContact = localContactsInPhone.filter { it.jid == contact.key }
            var alreadyExist = false
            if (phoneNumberContact.isNotEmpty()){
                alreadyExist = phoneNumberContact.any { it.getname().trim() == roster.vcard?.nickName?.trim() }
            }
            if (!alreadyExist && phoneNumberContact.isNotEmpty()){
                addContacts.add(AddContactsItem(mobileNumber = phoneNumberContact.first().mobileNumber,
                    name = phoneNumberContact.first().getname()))
                deleteContacts.add(DeleteContactsItem(mobileNumber = phoneNumberContact.first().mobileNumber,
                    name = roster.vcard?.nickName))
                // The stored nick name changes only after the delete item has captured the old
                // one, so the request sends the old name for deletion.
                roster.vcard?.nickName = phoneNumberContact.first().getname()
                FlyDatabaseManager.VCARD.insertVcardContact(roster.vcard)
            }
        }
    }

    /**
     * Add contacts present in the device and store their device name as the nick name
     */
    private fun updateNewOrLocalContacts(newOrLocalContacts: Map<String, Pair<Boolean, Boolean>>,
                                         addContacts: ArrayList<AddContactsItem>,
                                         localContactsInPhone: ArrayList<LocalContact>,
                                         rosterListInDb: List<Roster>) {
        // Each such contact is sent with its device name, and that name is written into its roster
        // vcard so the next sync compares against it.
        newOrLocalContacts.forEach { localContact ->
            val localContacts = localContactsInPhone.first { it.jid == localContact.key }
            addContacts.add(AddContactsItem(mobileNumber = localContacts.mobileNumber, name = localContacts.getname()))
            val roster = rosterListInDb.firstOrNull { it.jid == localContact.key }
            if (roster != null) {
                roster.vcard?.nickName = localContacts.getname()
                FlyDatabaseManager.VCARD.insertVcardContact(roster.vcard)
            }
        }
    }

    /**
     * Combine all mobile contact and server contact to identify the local and live contacts
     */
    private fun processContacts(localContactsInPhone: ArrayList<LocalContact>,
                                combineContact: HashMap<String, Pair<Boolean, Boolean>>, rosterListInDb: List<Roster>) {
        // Device contacts are marked first so that the roster pass below can tell which stored
        // jids still exist on the device. Keys are trimmed jids.
        localContactsInPhone.forEach { combineContact[it.jid.trim()] = Pair(false, true) }
        rosterListInDb.forEach { serverContact ->
            if (combineContact.containsKey(serverContact.jid.trim())) {
                // A roster entry found on the device becomes (false, true) if unknown or (true,
                // true) if live, or is dropped entirely if local, so a local contact still on the
                // device is neither added nor deleted. Any other type keeps the device marking
                // (false, true).
                when (serverContact.isActiveType) {
                    "unknown_contact" -> combineContact[serverContact.jid.trim()] = Pair(false, true)
                    "live_contact" -> combineContact[serverContact.jid.trim()] = Pair(true, true)
                    "local_contact" -> combineContact.remove(serverContact.jid.trim())
                }
            } else {
                // A roster entry absent from the device is kept with its second flag false, which
                // puts it in the delete list whether it is live or not.
                if (serverContact.isActiveType == "live_contact") {
                    combineContact[serverContact.jid.trim()] = Pair(true, false)
                } else {
                    combineContact[serverContact.jid.trim()] = Pair(false, false)
                }
            }
        }
    }

    /* Get fileIds from the messageIds
    * @param messageIds messageIds
    * @return list of media Urls.
    * */
    fun getListOfMediaUrlIdFromMessageIds(
       messageIds: List<String>
    ): List<String> {
        // Messages that are not found are skipped, so the result can be shorter than messageIds.
        // Found messages keep their input order.
        val fileIds = mutableListOf<String>()
        messageIds.forEach { messageId ->
            FlyDatabaseManager.MESSAGE.getMessage(messageId)?.also { message ->
                val mediaUrl = message.msgBody.media.fileUrl
                fileIds.add(mediaUrl)
            }
        }
        return fileIds
    }
}
