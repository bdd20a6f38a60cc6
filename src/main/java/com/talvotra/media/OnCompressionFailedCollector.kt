/*
 * Flow collector that relays a result into a producer scope and then closes that scope.
 */
package com.talvotra.media

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Use to return result on compression failed.
 *
 * @param scope the channel.
 */
class OnCompressionFailedCollector(private val scope: ProducerScope<UploadResult>): FlowCollector<UploadResult> {
    override suspend fun emit(value: UploadResult) {
        // Only one result is expected here, because the channel closes right after it.
        scope.offer(value)
        scope.close()
    }
}
