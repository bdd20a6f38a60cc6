/*
 * Clears every local trace of a group, then posts a UI notification. The bare group ID gets the
 * group host appended once, and that one full JID is used for all four tables and the callback.
 */
package com.talvotra.api

import com.contus.flycommons.Constants
import com.contus.flycommons.FlyExtensions
import com.talvotra.FlyDatabaseManager

/**
 * Removes a group's users, messages, recent chat and roster entry from the local database,
 * then notifies on the UI thread.
 *
 * @param groupJid The group JID.
 */
internal fun deleteGroupData(groupJid: String?) {
    // Every later call is keyed by this combined value, so the caller must pass the ID without the
    // host suffix.
    val deletedGroupJid = groupJid + Constants.getGroupHost()
    FlyDatabaseManager.GROUP_USER.deleteGroupUsers(deletedGroupJid)
    FlyDatabaseManager.MESSAGE.deleteMessagesOfUser(deletedGroupJid)
    FlyDatabaseManager.RECENT_CHAT.deleteRecentChat(deletedGroupJid)
    FlyDatabaseManager.ROSTER.deleteRosterFromDB(deletedGroupJid)
    // Posted only after all four deletions have been issued.
    FlyExtensions.runOnUiThread(UserDeleteGroupAction(deletedGroupJid))
}
