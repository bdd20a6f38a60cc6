/*
 * Collects task ids from uploadFlow on an IO coroutine, looks each one up in taskHashMap and runs
 * either copyAndUploadMedia or checkCompressionAndUploadMedia, broadcasting every UploadResult
 * those flows emit. An id with no request, or with a cancelled request that isFileNotCopied
 * rejects, gets one error result with empty data.
 */
package com.talvotra.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * To observe the uploadFlow
 */
internal fun MediaUploadService.uploadFlowListener() {
    CoroutineScope(Dispatchers.IO).launch {
        // buffer lets new ids queue while an earlier id's results are still being broadcast.
        uploadFlow.buffer().collect { id ->
            flow {
                val requestObject = taskHashMap!![id]
                when {
                    requestObject != null && isFileNotCopied(requestObject) -> {
                        copyAndUploadMedia(id, requestObject).collect {
                            emit(it)
                        }
                    }
                    requestObject != null && !requestObject.isCancelled -> {
                        checkCompressionAndUploadMedia(id, requestObject).collect {
                            emit(it)
                        }
                    }
                    else -> emit(UploadResult(id, "", "", true))
                }
            }.collect {
                broadcastUploadResponse(it.taskId, it.response, it.encryptionKey)
            }
        }
    }
}
