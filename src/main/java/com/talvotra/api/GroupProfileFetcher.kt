/*
 * Fetches a group's profile over XMPP, saves it in the roster and reports the outcome to the
 * caller's callback on the main thread. On success, the server's GroupModel is copied into a
 * Contact and upserted into the roster as a "groupchat" entry. It is then read back as
 * ProfileDetails, which is added to the shared result map before the callback and the group events
 * listener are told. On failure, the error text goes into the same map and the callback gets false
 * with a FlyException of code 801.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.Contact
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.GroupModel
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.contacts.ProfileDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class GroupProfileFetcher(
    private val groupJid: String,
    val groupProfileResultMap: HashMap<String, Any>,
    val groupProfileCallback: FlyCallback
) {
    fun fetch() {
        FlyXMPP.getXMPPController().getGroupProfile(
            groupJid,
            object : StanzaResponseListener {
                override fun onSuccess(resultData: Any?) {
                    // resultData is assumed to be a non-null GroupModel; anything else throws
                    // here, so no callback is ever made.
                    val groupModel = resultData!! as GroupModel
                    val contact = Contact().apply {
                        jid = groupModel.groupId
                        created_at = groupModel.groupCreatedTime
                        nickName = groupModel.groupName
                        image = groupModel.groupImage
                        status = ChatManager.applicationContext.getString(R.string.fly_live)
                    }
                    // This write comes before the lookup below, which reads the profile back by
                    // groupJid; the !! there throws if no profile is found.
                    FlyDatabaseManager.ROSTER.insertOrUpdateRoster(
                        contact,
                        "groupchat"
                    )
                    val profileDetails: ProfileDetails =
                        ContactManager.getProfileDetails(
                            groupJid
                        )!!
                    FlyExtensions.addData(groupProfileResultMap, profileDetails)
                    // Main.immediate runs at once if already on the main thread, else it posts
                    // there, so the callback always runs on the main thread.
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        notifyGroupProfileServiceResponse(profileDetails)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    FlyExtensions.addMessage(groupProfileResultMap, errorMessage)
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        groupProfileCallback.flyResponse(
                            false,
                            FlyException(errorMessage, 801),
                            groupProfileResultMap
                        )
                    }
                }

            })
    }

    /**
     * Notify group profile service response
     *
     * @param data profile details of the group
     */
    private fun notifyGroupProfileServiceResponse(data: ProfileDetails) {
        // The caller's callback is answered before the group events listener is notified.
        groupProfileCallback.flyResponse(true, null, groupProfileResultMap)
        ChatEventsManager.groupEventsListener?.onGroupProfileFetched(
            data.jid
        )
    }
}
