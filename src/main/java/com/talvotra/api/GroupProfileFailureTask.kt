/*
 * Passes a failed group profile request back through the callback of the group profile fetcher.
 */
package com.talvotra.api

import com.contus.flycommons.exception.FlyException

/**
 * Reports a failed group profile request to the callback.
 */
internal class GroupProfileFailureTask(private val listener: GroupProfileFetcher, private val message: String) {

    /**
     * Execute group profile failure error.
     */
    fun run() {
        // The message is wrapped in a FlyException with code 801.
        listener.groupProfileCallback.flyResponse(false,
                FlyException(message, 801), listener.groupProfileResultMap)
    }
}
