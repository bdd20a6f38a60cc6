/*
 * Handles the server response to a delete-group request. On success it clears the group's users,
 * messages, recent chat and roster rows locally, fills the shared result map on deleteGroup, and
 * then notifies the caller. On failure it sends a FlyException with code 801.
 */
package com.talvotra.api

import com.contus.flycommons.addData
import com.contus.flycommons.addMessage
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.FlyDatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GroupManagerDeleteGroupListener internal constructor(private val deleteGroup: DeleteGroupTask) : StanzaResponseListener {

    override fun onSuccess(resultData: Any?) {
        // Expects the result to be the deleted group's JID as a String.
        val deletedGroupJid = resultData as String
        FlyDatabaseManager.GROUP_USER.deleteGroupUsers(deletedGroupJid)
        FlyDatabaseManager.MESSAGE.deleteMessagesOfUser(deletedGroupJid)
        FlyDatabaseManager.RECENT_CHAT.deleteRecentChat(deletedGroupJid)
        FlyDatabaseManager.ROSTER.deleteRosterFromDB(deletedGroupJid)
        deleteGroup.deleteResultMap.addData(deletedGroupJid)
        deleteGroup.deleteResultMap.addMessage("Group Deleted jid => $deletedGroupJid")
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // The caller's callback runs before the group events listener, and both run on the
            // main thread.
            deleteGroup.deleteCallback.flyResponse(true, null, deleteGroup.deleteResultMap)
            // If no listener is registered, the safe call skips it and only the callback is
            // notified.
            ChatEventsManager.groupEventsListener?.onGroupDeletedLocally(deletedGroupJid)
        }
    }

    override fun onFailure(message: String) {
        // The same failure text goes into both the result map and the exception.
        deleteGroup.deleteResultMap.addMessage(message)
        GlobalScope.launch(Dispatchers.Main.immediate) {
            deleteGroup.deleteCallback.flyResponse(false, FlyException(message, 801), deleteGroup.deleteResultMap)
        }
    }
}
