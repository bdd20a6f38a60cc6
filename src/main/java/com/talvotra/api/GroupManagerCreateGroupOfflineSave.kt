/*
 * Saves a group creation for later, when it cannot be done online. It stores the serialized group
 * model as an offline action and adds a placeholder roster contact for the group JID. It also adds
 * an error notice to the group's chat and updates its recent-chat entry. It then reports success
 * on the main thread, even though the server has not created the group. The notice uses a message
 * ID derived from the group JID, so GroupManagerCreateOfflineGroupCallback can delete it later
 * with the same JID.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.addData
import com.contus.flycommons.addMessage
import com.contus.flycommons.models.Contact
import com.contus.xmpp.chat.models.CreateGroupModel
import com.talvotra.CoreUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.helpers.ResourceHelper
import com.talvotra.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A method which saves the creation of group in offline mode.
 *
 * @param createGroupModel - group details.
 * @param flyCallback - to notify response.
 */
fun createGroupOfflineSave(createGroupModel: CreateGroupModel, flyCallback: FlyCallback) {
    val resultMap = HashMap<String, Any>()
    // Every step below is keyed on this JID: the roster entry, the notification message and the
    // recent-chat update.
    val groupJid = FlyUtils.getGroupJid(createGroupModel.groupId)
    // Create Group Save in offlineDB
    FlyDatabaseManager.OFFLINE_ACTION.insertOfflineCreateGroup("com.contus.create.group", FlyUtils.getGSONInstance().toJson(createGroupModel))
    // Create group dummy roster entry
    val groupDetails = Contact().apply {
        jid = groupJid
        nickName = createGroupModel.groupName
        image = createGroupModel.groupProfileImage
        status = ResourceHelper.getString(R.string.fly_offline)
        isSyncNeeded = true
    }

    // The placeholder is inserted only when no roster entry exists for this JID, so an existing
    // entry is never overwritten.
    if (!FlyDatabaseManager.ROSTER.isRosterAvailable(groupJid)) {
        FlyDatabaseManager.ROSTER.insertOrUpdateRoster(groupDetails, "groupchat")
    }
    // Show the error message in chat screen of group
    val messageId = CoreUtils.getGroupCreationPendingMessageID(groupJid)
    val message = Utils.getNotificationMessage(messageId, groupJid,
            ResourceHelper.getString(R.string.fly_error_offline_group_msg), Utils.getCurrentTime())
    FlyDatabaseManager.MESSAGE.insertMessage(message)

    FlyDatabaseManager.RECENT_CHAT.updateRecentChat(
            message.mid, message.msgTime, groupJid, 0
    )
    resultMap.addData(createGroupModel)
    resultMap.addMessage(ChatManager.applicationContext.getString(R.string.fly_info_offline_group_created))
    // Return response about the offline group creation
    GlobalScope.launch(Dispatchers.Main.immediate) {
        flyCallback.flyResponse(true, null, resultMap)
    }

}
