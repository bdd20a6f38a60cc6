/*
 * Copies the media at requestObject.inputPath into the service's folder for its media type, then
 * uploads the copy and forwards the first result into the wrapped callbackFlow. invoke is an
 * extension on CoroutineScope, so the copy callback can launch suspending uploads in the caller's
 * scope. After the copy, the request's inputPath and the helper point at the new file.
 * Cancellation is checked only then, choosing compress-and-upload, plain upload, or a result
 * flagged true.
 */
package com.talvotra.media

import com.talvotra.api.utils.ConversationUtils
import com.talvotra.api.utils.ImageUtils
import com.talvotra.utils.MediaUtils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Wrapped class for  ProducerScope<UploadResult>
 */
class CopyAndUploadMediaAction(private val owner:CopyAndUploadMediaProducer, private val callbackFlow:ProducerScope<UploadResult>){
    /**
     * The function copied the desired media to sdk local path and uploads to the media server
     */
    suspend operator fun CoroutineScope.invoke() {

        val inputPath = owner.requestObject.inputPath
        // inputPath must be non-null; a name without a dot gives an empty type. For "/a/clip.MP4"
        // the file type becomes ".mp4".
        val typeSeparator: Int = inputPath!!.lastIndexOf('.')
        val fileType: String = (if (typeSeparator < 0) "" else inputPath.substring(typeSeparator)).lowercase(Locale.getDefault())
        // Decided on the app's file name: the copy is named by its time, never IMG_ or VID_.
        val compressionNeeded = owner.service.isCompressionNeeded(owner.requestObject)

        val rootPath = owner.service.getFilePath(owner.requestObject.mediaType)
        // The destination is a new file in rootPath that keeps the source's extension.
        val newFilePath: File = ImageUtils.getFile(rootPath, fileType)

        //  The below function will create .nomedia file on path which we have specified.
        ConversationUtils.createDotNoMediaFile(rootPath)

        MediaUtils.copy(File(inputPath), newFilePath, object : MediaCopyOperationLister {
            override fun onCopyCompleted() {
                // The request's inputPath is replaced by the copy's path, so the compression and
                // the upload both work on the copy.
                owner.requestObject.mediaUploadHelper.copyMediaFileCompleted(newFilePath.absolutePath)
                owner.requestObject.mediaUploadHelper.fileToBeUploaded = newFilePath
                owner.requestObject.inputPath = newFilePath.absolutePath
                launch {
                    // Cancellation is checked only after the copy has finished, so a cancelled
                    // request still copies the file.
                    if (!owner.requestObject.isCancelled) {
                        if (compressionNeeded) {
                            owner.service.compressAndUploadMedia(owner.requestObject, owner.taskId)
                                .collect {
                                    // Closing straight after the first emitted value means only
                                    // one result ever reaches callbackFlow.
                                    callbackFlow.offer(it)
                                    callbackFlow.close()
                                }
                        } else {
                            owner.service.uploadMedia(
                                owner.taskId,
                                owner.requestObject.mediaUploadHelper
                            )
                                .collect {
                                    callbackFlow.offer(it)
                                    callbackFlow.close()
                                }
                        }
                    } else {
                        // A cancelled request yields a result with empty strings and the flag set
                        // to true, with no upload.
                        callbackFlow.offer(UploadResult(owner.taskId, "", "", true))
                        callbackFlow.close()
                    }
                }
            }
        })
    }
}
