/*
 * Receives the outcome of unarchiving a group after a profile update and discards it without
 * taking any action.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import java.util.HashMap

/**
 * Callback for unarchiving a group chat after a group profile update.
 */
internal object GroupProfileArchiveCallback : FlyCallback {
    override fun flyResponse(isSuccess: Boolean, error: Throwable?, data: HashMap<String, Any>) {
        // No-op
    }
}
