package com.talvotra.api.chat

/**
 * GroupEvents is the interface which contain the callbacks with its definitions relating to the Group functionality of chat
 * Below listed are socket based functions in this Interface.
 *
 * 1. onGroupParticipantsAdded
 * 2. onGetGroupParticipants
 * 3. onGroupNewUserAdded
 * 4. onGroupUserRemoved
 * 5. onGroupUpdatedResponse
 *
 */
interface GroupEvents {

    /**
     * Callback when participants are added in group.
     * @param isError - returns true when there is a error in Adding a participant, else false
     * @param message - the error message if isError is true, else success message.
     * @param groupId - the groupId in which participants have been added
     */
    fun onGroupParticipantsAdded(isError: Boolean, message: String, groupId: String) {}

    /**
     * Callback when participants are fetched in group.
     * @param isError - returns true when there is a error in fetching group participant, else false
     * @param groupId - the groupId from which participants have been fetched
     */
    fun onGetGroupParticipants(isError: Boolean, groupId: String) {}

    /**
     * Callback when the new participant is added in the group.
     * @param groupId - The group jid of the added participant.
     * @param userJid - The jid of the newly added participant.
     */
    fun onGroupNewUserAdded(groupId: String, userJid: String) {}

    /**
     * Callback when the participant is removed in the group.
     * @param groupId - The group jid of the removed participant.
     */
    fun onGroupUserRemoved(groupId: String) {}

    /**
     * Callback when group is updated.
     * @param groupId - The group jid of of the updated group.
     */
    fun onGroupUpdatedResponse(groupId: String) {}
}
