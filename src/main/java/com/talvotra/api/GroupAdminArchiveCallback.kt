/*
 * Receives the result of unarchiving a group chat and ignores it: success, error and data are all
 * discarded.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import java.util.HashMap

/**
 * Callback for unarchiving a group chat after a member is made admin.
 */
internal object GroupAdminArchiveCallback: FlyCallback {
    override fun flyResponse(isSuccess: Boolean, error: Throwable?, data: HashMap<String, Any>) {
        // No-op
    }
}
