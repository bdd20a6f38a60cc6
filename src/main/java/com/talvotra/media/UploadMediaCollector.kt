/*
 * Passes each UploadResult unchanged to the wrapped downstream collector, suspending until that
 * collector's emit returns.
 */
package com.talvotra.media

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each upload result to the downstream collector
 */
internal class UploadMediaCollector(
    private val downstream: FlowCollector<UploadResult>
) : FlowCollector<UploadResult> {
    override suspend fun emit(value: UploadResult) {
        downstream.emit(value)
    }
}
