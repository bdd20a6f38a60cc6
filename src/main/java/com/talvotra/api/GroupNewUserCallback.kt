/*
 * Receives the response for the new group user event and discards it. flyResponse ignores success,
 * error and data alike.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import java.util.HashMap

/**
 * Callback used for the new group user event.
 */
internal object GroupNewUserCallback : FlyCallback {
    override fun flyResponse(isSuccess: Boolean, error: Throwable?, data: HashMap<String, Any>) {
        // No-op
    }

}
