/*
 * Passes a failed group profile request back through the callback owned by the listener's task.
 */
package com.talvotra.api

import com.contus.flycommons.exception.FlyException

/**
 * Reports a failed group profile request to the callback.
 */
internal class GroupProfileFailureTask(private val listener: GroupProfileListener, private val message: String) {

    /**
     * Execute group profile failure error.
     */
    fun run() {
        // The message is wrapped in a FlyException with code 801.
        listener.getTask().groupProfileCallback.flyResponse(false,
                FlyException(message, 801), listener.getTask().groupProfileResultMap)
    }
}
