/*
 * Fetches the group list from the XMPP server and hands it to the callback on the main thread.
 * Both outcomes fill the same result map, with stored profiles or the error message, before the
 * callback is called.
 */
package com.talvotra.api

import com.contus.flycommons.Constants
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.talvotra.R

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Requests the group profiles from the XMPP server and reports them to the callback.
 */
internal class GetAllGroupsTask(private val getGroupResultMap: HashMap<String, Any>,
                                private val getGroupCallback: FlyCallback) {

    /**
     * Executes the task for get all groups.
     */
    fun run() {
        // The query address is the fly_sample_domain string formatted with the group host from
        // Constants.
        FlyXMPP.getXMPPController().getGroups(
                String.format(ChatManager.applicationContext.getString(R.string.fly_sample_domain),
                        Constants.getGroupHost()),
                object : StanzaResponseListener {
                    override fun onSuccess(resultData: Any?) {
                        // resultData is ignored; the map is filled from the profiles GroupManager
                        // reads from the database.
                        FlyExtensions.addData(getGroupResultMap, GroupManager.getGroupsProfilesFromDB())
                        // Main.immediate runs the callback inline when already on the main thread
                        // and otherwise posts it there.
                        GlobalScope.launch(Dispatchers.Main.immediate) {
                            getGroupCallback.flyResponse(true, null, getGroupResultMap)
                        }
                    }

                    override fun onFailure(message: String) {
                        FlyExtensions.addMessage(getGroupResultMap, message)
                        GlobalScope.launch(Dispatchers.Main.immediate) {
                            getGroupCallback.flyResponse(false, null, getGroupResultMap)
                        }
                    }
                })
    }
}
