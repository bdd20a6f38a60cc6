/*
 * Logs a tagged debug message when invoked, using the producer scope for the tag. Because it is a
 * plain function type, an instance can be passed directly as an awaitClose block.
 */
package com.talvotra.media

import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.LogMessage
import kotlinx.coroutines.channels.ProducerScope

/**
 * Block invoked when awaitClose of the producer scope is called.
 *
 * @param scope instance of the [ProducerScope] class.
 */
internal class CheckCompressionAwaitClose(
    private val scope: ProducerScope<UploadResult>
) : () -> Unit {
    override fun invoke() {
        LogMessage.d(
            FlyExtensions.getTAG(scope),
            "#chat#group#media #compressAndUploadMedia awaitClose called"
        )
    }
}
