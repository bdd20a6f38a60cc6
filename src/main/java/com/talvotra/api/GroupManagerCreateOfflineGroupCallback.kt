/*
 * Wraps the caller's callback for the online creation of a group first saved offline. On success
 * it removes the pending notification message and the stored offline action entry. It then reports
 * success with the prepared online result map. On failure it passes the inner throwable and data
 * on unchanged. Both outcomes are delivered on the main thread.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.addMessage
import com.talvotra.CoreUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.model.OfflineAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class GroupManagerCreateOfflineGroupCallback(private val groupJid: String,
                                                      private val offlineGroupData: OfflineAction,
                                                      private val onlineGroupResultMap: HashMap<String, Any>,
                                                      private val flyCallback: FlyCallback) : FlyCallback {

    override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            if (isSuccess) {
                // The same JID-derived ID used by createGroupOfflineSave finds the notice that was
                // inserted there.
                FlyDatabaseManager.MESSAGE.deleteMessage(CoreUtils.getGroupCreationPendingMessageID(groupJid))
                FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineGroupData)
                onlineGroupResultMap.addMessage("Group created online and users added to group")
                // The caller receives onlineGroupResultMap, not the data map from the inner
                // response.
                flyCallback.flyResponse(true, null, onlineGroupResultMap)
            } else {
                flyCallback.flyResponse(false, throwable, data)
            }
        }
    }
}
