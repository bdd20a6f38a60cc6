/*
 * Implements DeleteApiUtils.OnRevoke for revoking media when recent chats are deleted; it only
 * writes a debug log and ignores isSuccessful.
 */
package com.talvotra.api

import com.contus.flycommons.LogMessage
import com.contus.flycommons.getTAG
import com.talvotra.utils.DeleteApiUtils

/**
 * [RecentChatsRevokeListener.kt] - This class is used to listen to the revoke response.
 */
internal class RecentChatsRevokeListener : DeleteApiUtils.OnRevoke {

    override fun isRevokeSuccessful(isSuccessful: Boolean) {
        LogMessage.d(getTAG(), "#chat#group deleteRecentChats->revokeMediaAccess")
    }

}
