package com.talvotra.api.chat

import com.contus.xmpp.chat.models.Profile

/**
 * RosterEventsListener is the interface which contain the callbacks with its definitions relating to the Roster functionality.
 * Below listed are socket based functions in this Interface and this is used by [ChatEvents].
 *
 * 1. rosterCallback
 * 2. profileCallback
 * 3. onUserBlockedOrUnblockedBySomeone
 * 4. onProfileUpdatedCallback
 * 5. onBlockListCallBack
 *
 *
 */
interface RosterEventsListener {

    /**
     * Callback when user blocked Or Unblocked by Someone
     */
    fun onUserBlockedOrUnblockedBySomeone(userJid: String, blockType: Boolean) {}

    /**
     * This Callback will be called when roster list are updated
     */
    fun rosterCallback() {}

    /**
     * This callback with profile details is positive profileCallback
     */
     fun profileCallback(profile: Profile) {}

    /**
     * Callback when a profile is updated
     */
     fun onProfileUpdatedCallback() {}

    /**
     * Callback on profileCallback
     */
     fun onProfileUpdatedCallback(jid: String) {}

    /**
     * callback when party blocks/unblocks profileCallback
     * @param isBlockedStatus - blocked or unblocked
     */
    fun onBlockListCallBack(isError: Boolean, isBlockedStatus: Boolean) {}
}
