/*
 * Singleton FlyCallback for message recall calls; it accepts the result without acting on it and
 * is shared by every caller.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback

import java.util.HashMap

internal object UpdateMessageRecallCallback : FlyCallback {
    // The response is ignored.
    override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {}
}
