/*
 * Routes one upload request through image compression, video compression or a direct upload, and
 * forwards the first result into the given producer scope. The service decides whether compression
 * applies. For compression, an output path is derived from the input path and stored on both the
 * request and its helper before the compress-and-upload flow runs. Unlike the encryption check,
 * run collects inline, so it suspends until the chosen flow completes.
 */
package com.talvotra.media

import com.talvotra.utils.MediaUtils
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collect
import java.io.File

/**
 * Class is used to check if compression is [MediaUploadService.isCompressionNeeded].
 * If Compression is needed and if the compression is for image file then it will go for
 * [MediaUploadService.compressImageAndUploadMedia]. If the compression is for video file
 * then it will go for [MediaUploadService.compressVideoAndUploadMedia].
 * If compression is not needed, it will go for upload the media.
 *
 * @param service instance of the [MediaUploadService] class.
 * @param taskId unique-id of the task.
 * @param requestObject instance of [MediaUploadService.RequestObject] describing the upload.
 * @param scope [ProducerScope] class. This is required to send the result back to the callback flow
 */
internal class CheckCompressionUploadLaunch(
    private val service: MediaUploadService,
    private val taskId: String,
    private val requestObject: MediaUploadService.RequestObject,
    private val scope: ProducerScope<UploadResult>
) {

    /**
     * inputPath must be non-null, since every branch dereferences it with !!.
     */
    suspend fun run() {
        if (service.isCompressionNeeded(requestObject)) {
            // The comparison is exact and case-sensitive, so any other value, such as "Image" or
            // "video", takes the video branch.
            if (requestObject.mediaType.equals("image")) {
                //Compress the image before uploading
                requestObject.outputPath = MediaUtils.getImageFilePath(requestObject.inputPath!!)
                // The helper gets the compressed path before compression starts, so the helper
                // passed to the compress flow already carries it.
                requestObject.mediaUploadHelper.fileCompressedToBeSaved = requestObject.outputPath
                service.compressImageAndUploadMedia(
                    taskId, requestObject.inputPath!!, requestObject.outputPath!!,
                    requestObject.mediaUploadHelper
                ).collect { result ->
                    scope.offer(result)
                    // Closing after the first result makes it the single value the caller's flow
                    // emits.
                    scope.close()
                }
            } else {
                requestObject.outputPath = MediaUtils.getVideoFilePath(requestObject.inputPath!!)
                requestObject.mediaUploadHelper.fileCompressedToBeSaved = requestObject.outputPath
                service.compressVideoAndUploadMedia(
                    taskId, requestObject.inputPath!!, requestObject.outputPath!!,
                    requestObject.mediaUploadHelper
                ).collect { result ->
                    scope.offer(result)
                    scope.close()
                }
            }
        } else {
            // Without compression, the original input file is set on the helper, and only the
            // helper is passed to uploadMedia.
            requestObject.mediaUploadHelper.fileToBeUploaded = File(requestObject.inputPath!!)
            service.uploadMedia(taskId, requestObject.mediaUploadHelper).collect { result ->
                scope.offer(result)
                scope.close()
            }
        }
    }
}
