/*
 * Runs a callback-based image compressor inside a producer scope and turns its one callback into a
 * single upload result on the flow. Either callback launches checkAndUploadFile in the producer's
 * scope, offers its first result and closes the channel, which releases the awaitClose at the end
 * of produce. On success, the helper and the task map entry are pointed at the compressed file
 * before the upload starts.
 */
package com.talvotra.media

import com.contus.flycommons.LogMessage
import com.contus.flycommons.getTAG
import java.io.File
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

// Compresses the image, then uploads the compressed file (or the original one if compression failed)
// and emits the upload result to the flow.
internal class ImageCompressionBlock(private val service: MediaUploadService,
                                     private val inputPath: String, private val outputPath: String,
                                     private val mediaUploadHelper: MediaUploadHelper,
                                     private val taskId: String) {
    suspend fun produce(callbackFlow: ProducerScope<UploadResult>) {
        // Set right before compress so this run uses quality 75.
        AsynTaskImageCompression.setCompressionQuality(75)
        AsynTaskImageCompression.compress(inputPath,
            outputPath,
            object : AsynTaskImageCompression.ImageCompressionListener {
                override fun onCompressed(taskID: Int, compressedPath: String) {
                    mediaUploadHelper.compressionSuccess(compressedPath, inputPath)
                    mediaUploadHelper.fileToBeUploaded = File(compressedPath)
                    // If the task entry is missing, the safe calls skip it and only the helper is
                    // updated.
                    service.taskHashMap?.get(taskId)?.inputPath = compressedPath
                    callbackFlow.launch { service.checkAndUploadFile(taskId, mediaUploadHelper).collect { 
                      callbackFlow.offer(it)
                      callbackFlow.close()
                    } }
                }

                override fun onCompressionFailed(taskID: Int) {
                    // Removes any partial output; the helper's file is left unchanged for the
                    // upload.
                    File(outputPath).delete()
                    callbackFlow.launch { service.checkAndUploadFile(taskId, mediaUploadHelper).collect {
                      callbackFlow.offer(it)
                      callbackFlow.close()
                    } }
                }
            })
        // Suspends produce until a callback closes the channel; the block itself only logs.
        callbackFlow.awaitClose { LogMessage.d("${callbackFlow.getTAG()}", "#chat#group#media" + " #image#compression awaitClose called") }
    }

}
