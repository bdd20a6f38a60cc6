/*
 * Passes the jid of a deleted group to onDeleteGroup on the group listener.
 */
package com.talvotra.api

internal class UserDeleteGroupAction(private val deletedGroupJid: String) : () -> Unit {

    override fun invoke() {
        ChatEventsManager.groupEventsListener?.onDeleteGroup(deletedGroupJid)

    }

}
