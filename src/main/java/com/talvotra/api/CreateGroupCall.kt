/*
 * Asks the XMPP controller to create a group from the CreateGroupModel and reports the result to
 * the callback on the main thread. On success, resultMap receives the submitted model as its data
 * and a success message from the string resources, and resultData is ignored. On failure, it
 * receives the server message and a FlyException with code 801.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.models.CreateGroupModel
import com.talvotra.R
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@JvmSynthetic
internal fun createGroupCall(
    createGroupModel: CreateGroupModel,
    resultMap: HashMap<String, Any>,
    flyCallback: FlyCallback
) {
    FlyXMPP.getXMPPController().createGroup(createGroupModel, object : StanzaResponseListener {
        override fun onSuccess(resultData: Any?) {
            FlyExtensions.addData(resultMap, createGroupModel)
            FlyExtensions.addMessage(resultMap, ChatManager.applicationContext
                    .getString(R.string.fly_info_group_created_success_message))
            // Main.immediate runs the callback at once when already on the main thread, instead of
            // queuing it.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                flyCallback.flyResponse(true, null, resultMap)
            }
        }

        override fun onFailure(message: String) {
            FlyExtensions.addMessage(resultMap, message)
            GlobalScope.launch(Dispatchers.Main.immediate) {
                flyCallback.flyResponse(false,
                    FlyException(message,
                        801), resultMap)
            }
        }
    })
}
