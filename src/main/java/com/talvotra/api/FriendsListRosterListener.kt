/*
 * Answers the roster request started by FriendsListCoroutine with the stored roster profiles, or
 * with the failure message, through its flyCallback on the main dispatcher.
 */
package com.talvotra.api

import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.contus.xmpp.StanzaResponseListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class FriendsListRosterListener(private val coroutine: FriendsListCoroutine) : StanzaResponseListener {
    override fun onSuccess(resultData: Any?) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            FlyExtensions.addData(coroutine.resultMap, FlyCore.getRosterListAsProfileDetailsList())
            coroutine.flyCallback.flyResponse(true, null, coroutine.resultMap)
        }
    }

    override fun onFailure(message: String) {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            FlyExtensions.addMessage(coroutine.resultMap, message)
            coroutine.flyCallback.flyResponse(false, FlyException(message, 801), coroutine.resultMap)
        }
    }
}
