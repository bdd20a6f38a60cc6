/*
 * Reports a failed member removal by sending false, a FlyException of code 801 and the caller's
 * result map to the callback, on the calling thread.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.exception.FlyException

internal class MemberRemovalFailure(
    private val removeMemberCallback: FlyCallback,
    private val removeMemberResultMap: HashMap<String, Any>,
    private val message: String
) {
    fun report() {
        removeMemberCallback.flyResponse(
            false,
            FlyException(message, 801),
            removeMemberResultMap
        )
    }
}
