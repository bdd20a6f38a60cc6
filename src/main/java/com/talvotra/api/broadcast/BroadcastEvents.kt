package com.talvotra.api.broadcast

/**
 * BroadcastEvents is the interface which contain the callbacks with its definitions relating to the Broadcast functionality.
 * Below listed are socket based functions in this Interface.
 *
 * 1. onBroadcastCreated
 * 2. onBroadcastUserAdded
 * 3. onBroadcastUserRemoved
 * 4. onBroadcastNameUpdated
 * 5. onBroadcastDeleted
 *
 */
interface BroadcastEvents {

    /**
     * Callback when broadcast created.
     * @param isError - returns true when there is a error in creating broadcast, else false
     * @param message - the error message if isError is true, else success message.
     * @param broadcastId - the broadcastId of the created broadcast if isError is false,
     */
    fun onBroadcastCreated(isError: Boolean, message: String, broadcastId: String) {}

    /**
     * Callback when user is added to the broadcast.
     * @param isError - returns true when there is a error in Adding a user to broadcast, else false
     * @param message - the error message if isError is true, else success message.
     * @param broadcastId - the broadcastId of the broadcast in which user was added if isError is false,
     */
    fun onBroadcastUserAdded(isError: Boolean, message: String, broadcastId: String) {}

    /**
     * Callback when user is removed from the broadcast.
     * @param isError - returns true when there is a error in Removing a user from broadcast, else false
     * @param message - the error message if isError is true, else success message.
     * @param broadcastId - the broadcastId of the broadcast from which user was removed if isError is false,
     */
    fun onBroadcastUserRemoved(isError: Boolean, message: String, broadcastId: String) {}

    /**
     * Callback when broadcast name is updated.
     * @param isError - returns true when there is a error in updating broadcast name, else false
     * @param message - the error message if isError is true, else success message.
     * @param broadcastId - the broadcastId of the broadcast whose name was updated if isError is false,
     */
    fun onBroadcastNameUpdated(isError: Boolean, message: String, broadcastId: String) {}

    /**
     * Callback when broadcast is deleted.
     * @param isError - returns true when there is a error in deleting broadcast, else false
     * @param message - the error message if isError is true, else success message.
     * @param broadcastId - the broadcastId of the deleted broadcast if isError is false,
     */
    fun onBroadcastDeleted(isError: Boolean, message: String, broadcastId: String) {}
}
