/*
 * A no-argument function object whose invoke writes one debug log entry through LogMessage, tagged
 * with the given ProducerScope's TAG; it holds no other state.
 */
package com.talvotra.media

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import kotlinx.coroutines.channels.ProducerScope

// ========================= Logging Helper =========================

/**
 * Logs that awaitClose of the upload callbackFlow was called
 */
internal class AwaitCloseLogger(private val scope: ProducerScope<*>) : () -> Unit {
    override fun invoke() {
        LogMessage.d(
            scope.TAG,
            "#chat#group#media awaitClose called"
        )
    }
}
