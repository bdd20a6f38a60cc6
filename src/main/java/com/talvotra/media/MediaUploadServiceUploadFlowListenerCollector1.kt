package com.talvotra.media

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every upload result to the wrapped collector.
 */
private class MediaUploadServiceUploadFlowListenerCollector1(
    private val thisFlow: FlowCollector<UploadResult>
) :
    FlowCollector<UploadResult> {

    override suspend fun emit(value: UploadResult) {
        thisFlow.emit(value)
    }

}
