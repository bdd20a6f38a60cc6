/*
 * Provides a shared FlyCallback for message sends that does nothing with the outcome.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import java.util.HashMap

/**
 * Callback on sending message; the response is ignored
 */
internal object SendMessageCallback : FlyCallback {
    override fun flyResponse(isSuccess: Boolean, error: Throwable?, data: HashMap<String, Any>) {

    }
}
