/*
 * Singleton FlyCallback that accepts and ignores the result of unarchiving a group chat when a
 * member is removed.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback

import java.util.HashMap

internal object UpdateGroupRemoveUserCallback : FlyCallback {
    // The response is ignored.
    override fun flyResponse(isSuccess: Boolean, throwable: Throwable?, data: HashMap<String, Any>) {}
}
