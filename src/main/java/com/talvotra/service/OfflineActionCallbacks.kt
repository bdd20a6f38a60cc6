/*
 * Callbacks for the offline actions that OfflineActionServiceHandler replays. Each is built from
 * the stored action and removes it from the offline-action table once the server accepts the
 * replay; on failure the action stays stored for the next run.
 */
package com.talvotra.service

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.decryptProfileString
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.Profile
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatActionListener
import com.talvotra.model.OfflineAction

/** Removes the replayed action; failures only log. */
internal abstract class OfflineActionStanzaCallback(private val offlineAction: OfflineAction) : StanzaResponseListener {
    override fun onSuccess(resultData: Any?) {
        FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
    }

    override fun onFailure(message: String) {
        LogMessage.e("OfflineAction", "${offlineAction.actionType} replay failed: $message")
    }
}

internal abstract class SendOfflineDeleteMessagesCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)
internal abstract class SendOfflineRecallMessagesCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)
internal abstract class SendOfflineRecallSingleChatCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)
internal abstract class SendOfflineClearMessagesCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)
internal abstract class SendOfflineFavouriteMessageCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)
internal abstract class SendOfflineUnFavouriteMessageCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)
internal abstract class UpdateOfflineGroupDetailsCallback(offlineAction: OfflineAction) : OfflineActionStanzaCallback(offlineAction)

/** Also keeps the replayed profile in the preferences, as a direct profile update does. */
internal abstract class UpdateUserProfileCallback(private val profile: Profile, offlineAction: OfflineAction) :
    OfflineActionStanzaCallback(offlineAction) {
    override fun onSuccess(resultData: Any?) {
        super.onSuccess(resultData)
        Prefs.save("profile_name", decryptProfileString(profile.name))
        Prefs.save("user_status", profile.status)
        Prefs.save("mobile_number", decryptProfileString(profile.mobileNumber))
        Prefs.save("profile_image", profile.image)
        Prefs.save("email", decryptProfileString(profile.email))
        Prefs.save("is_profile_logged", true)
    }
}

/** FlyCallback form: removes the action when the call succeeds. */
internal abstract class OfflineActionFlyCallback(private val offlineAction: OfflineAction) : FlyCallback {
    override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {
        if (isSuccess) FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
    }
}

internal abstract class UpdateUnArchiveChatCallback(offlineAction: OfflineAction) : OfflineActionFlyCallback(offlineAction)
internal abstract class RevokeContactSyncCallback(offlineAction: OfflineAction) : OfflineActionFlyCallback(offlineAction)

/** ChatActionListener form, for the GroupManager calls. */
internal abstract class OfflineActionChatListener(private val offlineAction: OfflineAction) : ChatActionListener {
    override fun onResponse(isSuccess: Boolean, message: String) {
        if (isSuccess) FlyDatabaseManager.OFFLINE_ACTION.deleteOfflineActionEntry(offlineAction)
    }
}

internal abstract class SendOfflineGroupInfoUpdateCallback(offlineAction: OfflineAction) : OfflineActionChatListener(offlineAction)
internal abstract class UpdateGroupProfileCallback(offlineAction: OfflineAction) : OfflineActionChatListener(offlineAction)
