/*
 * Starts deletion of the group groupJid on the XMPP server and leaves the reply to a
 * GroupManagerDeleteGroupListener built around this task.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.xmpp.FlyXMPP

import java.util.HashMap

/**
 * Sends the delete group request to the XMPP server; the result map and callback are read by the response listener.
 */
internal class DeleteGroupTask(val groupJid: String,
                               val deleteResultMap: HashMap<String, Any>,
                               val deleteCallback: FlyCallback) {

    /**
     * Executes the task for delete group.
     */
    fun run() {
        // The listener gets this whole task, not just the callback.
        FlyXMPP.getXMPPController().sendDeleteGroup(groupJid, GroupManagerDeleteGroupListener(this))
    }
}
