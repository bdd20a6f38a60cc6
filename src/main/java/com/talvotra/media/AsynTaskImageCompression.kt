/*
 * Compresses an image to a JPEG on a background thread and tells the listener the outcome, with a
 * task id that is new for every call.
 */
package com.talvotra.media

import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

object AsynTaskImageCompression {

    interface ImageCompressionListener {
        fun onCompressed(taskID: Int, compressedPath: String)
        fun onCompressionFailed(taskID: Int)
    }

    @Volatile
    private var compressionQuality = 75

    private val taskIds = AtomicInteger()

    fun setCompressionQuality(quality: Int) {
        compressionQuality = quality
    }

    fun compress(inputPath: String, outputPath: String, listener: ImageCompressionListener) {
        val taskId = taskIds.incrementAndGet()
        val quality = compressionQuality
        thread {
            Compressor.compressImage(inputPath, outputPath, Compressor.getBitmapOptionsFromImage(inputPath), quality) { _, updatedPath ->
                if (updatedPath == outputPath) listener.onCompressed(taskId, updatedPath) else listener.onCompressionFailed(taskId)
            }
        }
    }
}
