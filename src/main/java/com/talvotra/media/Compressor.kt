/*
 * Compresses media before upload: images are decoded at a reduced sample size and written as JPEG,
 * videos go through Mp4Composer. Each result is reported with the original path and the path to
 * upload, which is the original one when compression failed.
 */
package com.talvotra.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.contus.flycommons.LogMessage
import com.contusfly.videocompression.composer.Mp4Composer
import java.io.FileOutputStream
import java.io.IOException

internal object Compressor {

    /** Longest side, in pixels, of a compressed image. */
    private const val MAX_IMAGE_SIDE = 1280

    /** Options that decode the image with its longest side reduced towards [MAX_IMAGE_SIDE]. */
    fun getBitmapOptionsFromImage(path: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
        inSampleSize = 1
        while (maxOf(outWidth, outHeight) / (inSampleSize * 2) >= MAX_IMAGE_SIDE) inSampleSize *= 2
        inJustDecodeBounds = false
    }

    fun compressImage(
        inputPath: String, outputPath: String, options: BitmapFactory.Options, quality: Int = 75,
        onCompressed: (originalPath: String, updatedPath: String) -> Unit
    ) {
        val saved = try {
            val bitmap = BitmapFactory.decodeFile(inputPath, options)
            bitmap != null && FileOutputStream(outputPath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (e: IOException) {
            LogMessage.e(e)
            false
        }
        onCompressed(inputPath, if (saved) outputPath else inputPath)
    }

    fun compressVideo(
        inputPath: String, outputPath: String,
        onCompressed: (originalPath: String, updatedPath: String, isSuccess: Boolean) -> Unit
    ) {
        val listener = object : Mp4Composer.Listener {
            override fun onProgress(progress: Double) {}
            override fun onCurrentWrittenVideoTime(timeUs: Long) {}
            override fun onCompleted() = onCompressed(inputPath, outputPath, true)
            override fun onCanceled() = onCompressed(inputPath, inputPath, false)
            override fun onCompressedFile() {}
            override fun onFailed(exception: Exception?) = onCompressed(inputPath, inputPath, false)
        }
        try {
            Mp4Composer(inputPath, outputPath).setCompress(true).listener(listener).start()
        } catch (e: IOException) {
            LogMessage.e(e)
            onCompressed(inputPath, inputPath, false)
        }
    }
}
