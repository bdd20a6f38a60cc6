/*
 * A FlyCallback that ignores every response, including failures and their errors, for callers that
 * need no result.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback

internal object IgnoredResponseCallback : FlyCallback {
    override fun flyResponse(success: Boolean, error: Throwable?, response: HashMap<String, Any>) {
            //Empty callback
        }
    }
