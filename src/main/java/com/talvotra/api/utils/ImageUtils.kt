/*
 * Display sizes of image and video bubbles, base64 video thumbnails and new media file names.
 */
package com.talvotra.api.utils

import android.graphics.Bitmap
import android.util.Base64
import com.contus.flycommons.SharedPreferenceManager
import java.io.ByteArrayOutputStream
import java.io.File

object ImageUtils {

    private const val WEB_MAX_WIDTH = 250

    /**
     * Keeps the aspect ratio and narrows the size to at most maxWidth; unknown sizes give (0, 0).
     */
    private fun fitToWidth(width: Int?, height: Int?, maxWidth: Int): Pair<Int, Int> {
        if (width == null || height == null || width <= 0 || height <= 0) return Pair(0, 0)
        return if (width <= maxWidth) Pair(width, height) else Pair(maxWidth, (height.toLong() * maxWidth / width).toInt())
    }

    fun getWebWidthAndHeight(width: Int?, height: Int?): Pair<Int, Int> = fitToWidth(width, height, WEB_MAX_WIDTH)

    /**
     * The width limit is the one ChatManager.calculateAndStoreDeviceWidth stores.
     */
    fun getMobileWidthAndHeight(width: Int?, height: Int?): Pair<Int, Int> {
        val deviceWidth = SharedPreferenceManager.instance.getInt("DEVICE_WIDTH")
        return fitToWidth(width, height, if (deviceWidth > 0) deviceWidth else WEB_MAX_WIDTH)
    }

    /**
     * The frame scaled to the given size as base64 JPEG; an empty string without a frame.
     */
    fun getVideoThumbImage(bitmap: Bitmap?, size: Pair<Int, Int>): String {
        if (bitmap == null) return ""
        val scaled = if (size.first > 0 && size.second > 0) Bitmap.createScaledBitmap(bitmap, size.first, size.second, true) else bitmap
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * A new, time-stamped file in rootPath; extension includes its dot (".jpg").
     */
    fun getFile(rootPath: String, extension: String): File {
        val folder = File(rootPath)
        if (!folder.exists()) folder.mkdirs()
        return File(folder, "${System.currentTimeMillis()}$extension")
    }
}
