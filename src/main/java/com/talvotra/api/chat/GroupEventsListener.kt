/*
 * Declares the callbacks an app implements to hear about group chat changes: creation, profile
 * fetch and update, membership and admin changes, leaving, deletion and group notification
 * messages. Unlike the other event interfaces in this package, none of these methods has a default
 * body, so every implementer must override all thirteen.
 */
package com.talvotra.api.chat

import androidx.annotation.NonNull
import com.talvotra.api.models.ChatMessage

/**
 * Interface to receive the callbacks about the group chat status for the FlyCampus SDK library.
 * [GroupEventsListener] Interface contains the callbacks for the group chat.
 *
 */
interface GroupEventsListener {

    fun onGroupProfileFetched(groupJid: String)
    fun onNewGroupCreated(@NonNull groupJid: String)
    fun onGroupProfileUpdated(@NonNull groupJid: String)
    fun onNewMemberAddedToGroup(@NonNull groupJid: String, @NonNull newMemberJid: String, @NonNull addedByMemberJid: String)

    fun onMemberRemovedFromGroup(
        @NonNull groupJid: String,
        @NonNull removedMemberJid: String,
        @NonNull removedByMemberJid: String
    )

    fun onFetchingGroupMembersCompleted(@NonNull groupJid: String)
    /**
     * Passes only the number of groups, not their JIDs.
     */
    fun onFetchingGroupListCompleted(@NonNull noOfGroups: Int)
    fun onMemberMadeAsAdmin(@NonNull groupJid: String, @NonNull newAdminMemberJid: String, @NonNull madeByMemberJid: String)

    fun onMemberRemovedAsAdmin(
        @NonNull groupJid: String,
        @NonNull removedAdminMemberJid: String,
        @NonNull removedByMemberJid: String
    )


    fun onLeftFromGroup(@NonNull groupJid: String, @NonNull leftUserJid: String)
    /**
     * The only callback here that carries a whole ChatMessage rather than JIDs.
     */
    fun onGroupNotificationMessage(@NonNull message: ChatMessage)
    fun onGroupDeletedLocally(groupJid: String)
    fun onDeleteGroup(groupJid: String)

}
