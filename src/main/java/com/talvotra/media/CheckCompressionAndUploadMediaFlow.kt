/*
 * Exposes a compression check followed by an upload as a cold flow of UploadResult. Collecting the
 * flow starts a child coroutine that passes the producer scope to
 * checkCompressionAndUploadMediaBody, so results arrive through that scope.
 */
package com.talvotra.media

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.talvotra.media.MediaUploadService.RequestObject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * Use to check the compression process and upload media to sdk server.
 *
 * @param requestObject the request object of the media.
 * @param taskId        the task id.
 */
internal fun MediaUploadService.checkCompressionAndUploadMedia(requestObject: RequestObject, taskId: String): Flow<UploadResult> = callbackFlow {
    launch {
        // Checks if compression required, if yes checks for compression and upload else directly uploads the compressed path to upload.
        CheckCompressionUploadLaunch(this@checkCompressionAndUploadMedia, taskId, requestObject, this@callbackFlow).run()
    }

    // Keeps the producer suspended until the channel is closed or the collector cancels;
    // callbackFlow requires this call before its block returns.
    awaitClose {
        LogMessage.d(TAG, "#chat#checkCompressionAndUpload #checkCompressionAndUploadMedia awaitClose called")
    }
}
