/*
 * Compresses a video from inputPath to outputPath with Mp4Composer and reports the upload outcome
 * through a ProducerScope of UploadResult. produce builds a listener, starts the composer, then
 * suspends in awaitClose until the channel is closed. The listener callbacks are plain functions,
 * so each suspending follow-up is launched into producerScope. Success points the helper and the
 * service's task entry at the compressed file, and failure falls back to checkAndUploadFile. An
 * IOException while building the composer sends a result flagged true and closes the channel at
 * once.
 */
package com.talvotra.media

import android.os.SystemClock
import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import com.contusfly.videocompression.composer.Mp4Composer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Compress the video file and upload the media file to the media server
 *
 * @param service Media Upload Service
 * @param mediaUploadHelper uploaded media
 * @param outputPath compressed file path
 * @param inputPath path of media file that will be compressed
 * @param taskId uploaded task Id
 */
class CompressVideoAndUploadMediaProducer(
    val service: MediaUploadService,
    val mediaUploadHelper: MediaUploadHelper,
    private val outputPath: String,
    private val inputPath: String,
    val taskId: String
) {
    /**
     * The function compress the desired media and upload the media
     */
    suspend fun produce(producerScope: ProducerScope<UploadResult>) {
        // Captured once, so both completion callbacks log the elapsed milliseconds since produce
        // began.
        val startTime = SystemClock.uptimeMillis()
        val listener = object : Mp4Composer.Listener {

            override fun onProgress(progress: Double) {
                LogMessage.v(
                    TAG,
                    "#chat#group#media Compression progress: " + progress * 100
                )
            }

            override fun onCurrentWrittenVideoTime(timeUs: Long) {
            }

            override fun onCompleted() {
                LogMessage.d(
                    TAG,
                    "#chat#group#media Compression took " + (SystemClock.uptimeMillis() - startTime) + "ms"
                )
                // The helper and the task entry are switched to outputPath before the follow-up is
                // launched, so later upload work reads the compressed file; a null taskHashMap or
                // a missing taskId is skipped silently.
                mediaUploadHelper.compressionSuccess(outputPath, inputPath)
                mediaUploadHelper.fileToBeUploaded = File(outputPath)
                service.taskHashMap?.get(taskId)?.inputPath = outputPath
                producerScope.launch {
                    OnCompletedBlock(Mp4Listener(this@CompressVideoAndUploadMediaProducer, producerScope)).run()
                }
            }

            override fun onCanceled() {
                LogMessage.d(TAG, "#chat#group#media Compression cancelled ")
            }

            override fun onCompressedFile() {
                LogMessage.d(
                    TAG,
                    "#chat#group#media Compression completed and took " + (SystemClock.uptimeMillis() - startTime) + "ms"
                )
                // The composer stored on the helper is cancelled before compressedFileWork runs.
                mediaUploadHelper.mp4Composer?.cancel()
                producerScope.launch {
                    OnCompressedFileBlock(Mp4Listener(this@CompressVideoAndUploadMediaProducer, producerScope)).run()
                }
            }

            override fun onFailed(exception: Exception?) {
                LogMessage.d(TAG, "#chat#group#media Compression failed: $exception")
                mediaUploadHelper.mp4Composer?.cancel()
                producerScope.launch {
                    // On failure the upload goes through checkAndUploadFile, and each value it
                    // emits is passed to onFailedWork.
                    service.checkAndUploadFile(taskId, mediaUploadHelper).collect {
                        OnFailedCollector(OnFailedBlock(Mp4Listener(this@CompressVideoAndUploadMediaProducer, producerScope))).emit(it)
                    }
                }
            }
        }
        try {
            val mp4Composer =
                inputPath.let { outputPath.let { it1 -> Mp4Composer(it, it1) } }.setCompress(true)
                    .listener(listener)
            // Kept on the helper so that onCompressedFile and onFailed can cancel this same
            // composer.
            mediaUploadHelper.mp4Composer = mp4Composer
            mp4Composer.start()
        } catch (e: IOException) {
            LogMessage.e(
                producerScope.TAG,
                "#chat#group#media  IO exception occurred on compression"
            )
            // A result with empty strings and the flag set to true, then close, so the awaitClose
            // below returns instead of suspending forever.
            producerScope.offer(UploadResult(taskId, "", "", true))
            producerScope.close()
        }

        // Suspends until the channel is closed or the collector cancels; compressionCloseWork runs
        // in either case.
        producerScope.awaitClose {
            VideoAwaitCloseAction(producerScope)()
        }
    }
}
