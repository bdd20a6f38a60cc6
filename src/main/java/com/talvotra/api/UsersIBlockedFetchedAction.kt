/*
 * On invoke, it clears the database DAO session and then passes the blocked jid list to the
 * profile listener.
 */
package com.talvotra.api

import com.talvotra.FlyDatabase

internal class UsersIBlockedFetchedAction(private val blockedUsersJid: List<String>) : () -> Unit {
    override fun invoke() {
        notifyListener()
    }

    private fun notifyListener() {
        // This runs even when no profile listener is registered, and always before the
        // notification.
        FlyDatabase.getDaoSession().clear()
        ChatEventsManager.profileEventsListener?.usersIBlockedListFetched(blockedUsersJid)
    }
}
