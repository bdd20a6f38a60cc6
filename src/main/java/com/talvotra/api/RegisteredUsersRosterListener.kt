/*
 * Answers the roster request started by RegisteredUsersCoroutine by filling that coroutine's
 * shared resultMap and reporting through its flyCallback on the main dispatcher.
 */
package com.talvotra.api

import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.LogMessage
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.StanzaResponseListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RegisteredUsersRosterListener internal constructor(private val coroutine: RegisteredUsersCoroutine): StanzaResponseListener {
    override fun onSuccess(resultData: Any?){
        // resultData is ignored; the profiles come from FlyCore's roster list, and Main.immediate
        // runs at once when already on the main thread.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            LogMessage.v("FlyCore", "#profile getRegisteredUsers success")
            FlyExtensions.addData(coroutine.resultMap, FlyCore.getRosterListAsProfileDetailsList())
            coroutine.flyCallback.flyResponse(true, null, coroutine.resultMap)
        }
    }

    override fun onFailure(message: String){
        // Logged on the calling thread; the failure carries code 801 and also stores the message
        // in resultMap.
        LogMessage.v("FlyCore", "#profile getRegisteredUsers failed")
        GlobalScope.launch(Dispatchers.Main.immediate) {
            FlyExtensions.addMessage(coroutine.resultMap, message)
            coroutine.flyCallback.flyResponse(false,
                FlyException(message, 801), coroutine.resultMap)
        }
    }
}
