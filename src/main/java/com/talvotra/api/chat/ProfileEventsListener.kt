package com.talvotra.api.chat

import com.talvotra.api.contacts.ProfileDetails

/**
* Interface to receive the callbacks relating the profile details of the user.
* [ProfileEventsListener] Interface contains the callbacks relating to the User Profiles.
*
*
 * Below listed are the callbacks present in this Interface.
 * 1. usersProfilesFetched
 * 2. userBlockedMe
 * 3. userUnBlockedMe
 * 4. userUpdatedHisProfile
 * 5. userDeletedHisProfile
 * 6. myProfileUpdated
 * 7. userCameOnline
 * 8. userWentOffline
 * 9. usersWhoBlockedMeListFetched
 * 10. usersIBlockedListFetched
 * 11. userProfileFetched
 * 12. blockedThisUser
 * 13. unblockedThisUser
 * 14. onLoggedOut
 * 15. onContactSyncComplete
 * 16. onAdminBlockedUser
 * 17. onAdminBlockedOtherUser
 *
*/
interface ProfileEventsListener {

    /**
     * Callback when Other Users Profile is Fetched Successfully
     */
    fun usersProfilesFetched()

    /**
     * Callback when other user blocked
     * @param jid - blocked user JID
     */
    fun userBlockedMe(jid: String)

    /**
     * Callback when other user unblocked
     * @param jid - unblocked user JID
     */
    fun userUnBlockedMe(jid: String)

    /**
     * Callback when others profile is updated
     */
    fun userUpdatedHisProfile(jid: String)

    /**
     * Callback when others profile is deleted
     * @param jid - deleted user JID
     */
    fun userDeletedHisProfile(jid: String)

    /**
     * Callback when My profile is updated
     * @param isSuccess - returns true when the logged in user profile is updated else false.
     */
    fun myProfileUpdated(isSuccess : Boolean)

    /**
     * Callback when user comes online
     * @param jid - user JID
     */
    fun userCameOnline(jid: String)

    /**
     * Callback when user went offline
     * @param jid - user JID
     */
    fun userWentOffline(jid: String)

    /**
     * Callback when users who blocked me fetched successfully
     * @param jidList - jid of users who blocked me
     */
    fun usersWhoBlockedMeListFetched(jidList: List<String>)

    /**
     * Callback when Users I blocked List Fetched
     * @param jidList - List of jid of users whom I blocked
     */
    fun usersIBlockedListFetched(jidList: List<String>)

    /**
     * Callback when the other user profile is need to be fetched locally or it is not fetch already, to check with the server.
     * @param jid - jid of user.
     * @param profileDetails - received output value as profileDetails object
     */
    fun userProfileFetched(jid :  String, profileDetails : ProfileDetails)

    /**
     * Callback when the logged in user blocks other user
     * @param jid -  jid of the blocked user
     */
    fun blockedThisUser(jid : String)

    /**
     * Callback when the logged in user unblocks other user
     * @param jid -  jid of the unblocked user
     */
    fun unblockedThisUser(jid: String)

    /**
     * Callback when logged out
     * i.e on token expired and user removed FlyChat from background or all the messages got deleted
     */
    fun onLoggedOut()

    /**
     * Callback when contact sync complete
     * @param isSuccess - returns true on success else false
     */
    fun onContactSyncComplete(isSuccess : Boolean)

    /**
     * Callback when admin blocks the user or user alone in a group
     */
    fun onAdminBlockedUser(jid: String, status: Boolean)

    /**
     * This method will send callback when admin blocks user.
     * @param jid - jabber id of the user
     * @param type - type of the user
     * @param status - status of the user
     */
    fun onAdminBlockedOtherUser(jid: String, type: String, status: Boolean)
}
