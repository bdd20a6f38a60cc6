/*
 * Sends an XMPP request to add members to a group, passing the group's display name from
 * ContactManager, and reports the result to the callback on the main thread. The response text is
 * stored in resultMap before the callback runs, whether the request succeeds or fails. A failure
 * carries a FlyException with code 801.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.api.contacts.ContactManager
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@JvmSynthetic
internal fun addUsersToGroupCall(
    groupJid: String,
    newGroupMembersJidList: List<String>,
    resultMap: HashMap<String, Any>,
    flyCallback: FlyCallback
) {
    FlyXMPP.getXMPPController().addParticipants(groupJid,
        ContactManager.getDisplayName(groupJid),
        newGroupMembersJidList, object : StanzaResponseListener {
            override fun onSuccess(resultData: Any?) {
                // A null resultData, or one that is not a String, throws here, so the callback is
                // never called.
                FlyExtensions.addMessage(resultMap, resultData!! as String)
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    flyCallback.flyResponse(true, null, resultMap)
                }
            }

            override fun onFailure(message: String) {
                FlyExtensions.addMessage(resultMap, message)
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    flyCallback.flyResponse(false,
                        FlyException(message, 801), resultMap)
                }
            }
        })
}
