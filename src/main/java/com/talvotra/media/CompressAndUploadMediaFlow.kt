/*
 * Compresses one media file and uploads it, exposed as a cold flow of UploadResult. On collection
 * a child coroutine derives an output path from the input path and registers that path with the
 * request's upload helper. It then collects the image or video compress-and-upload flow and
 * forwards only its first result.
 */
package com.talvotra.media

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.talvotra.media.MediaUploadService.RequestObject
import com.talvotra.utils.MediaUtils
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Compress media and upload it to server
 *
 * This function handles media compression and upload for both images and videos:
 * - For images: Compresses using [compressImageAndUploadMedia] and emits result
 * - For videos: Compresses using [compressVideoAndUploadMedia] and emits result
 *
 * The first [UploadResult] received is sent to the returned flow, which is then closed.
 *
 * @param requestObject Configuration object containing media details and upload helper
 * @param taskId Unique identifier for tracking the upload task
 *
 * @see RequestObject
 * @see MediaUploadHelper
 * @see compressImageAndUploadMedia
 * @see compressVideoAndUploadMedia
 */
internal fun MediaUploadService.compressAndUploadMedia(requestObject: RequestObject, taskId: String): Flow<UploadResult> = callbackFlow {
    launch {
        // Only the exact string image takes the image branch; any other media type, including
        // null, is treated as video.
        if (requestObject.mediaType == "image") {
            // A null inputPath throws NullPointerException here, before any compression starts.
            requestObject.outputPath = MediaUtils.getImageFilePath(requestObject.inputPath!!)
            requestObject.mediaUploadHelper.fileCompressedToBeSaved = requestObject.outputPath

            compressImageAndUploadMedia(taskId, requestObject.inputPath!!, requestObject.outputPath!!, requestObject.mediaUploadHelper)
                .collect {
                    // Offers the first result and then closes the channel, so the returned flow
                    // completes after one UploadResult.
                    offer(it)
                    close()
                }
        } else {
            requestObject.outputPath = MediaUtils.getVideoFilePath(requestObject.inputPath!!)
            requestObject.mediaUploadHelper.fileCompressedToBeSaved = requestObject.outputPath

            compressVideoAndUploadMedia(taskId, requestObject.inputPath!!, requestObject.outputPath!!, requestObject.mediaUploadHelper)
                .collect {
                    offer(it)
                    close()
                }
        }

    }
    // Suspends the producer until the close above or cancellation by the collector ends the flow.
    awaitClose {
        LogMessage.d(TAG, "#chat#group#media #compressAndUploadMedia awaitClose called")
    }
}
