// Stand-in for the maker's video transcoder: copies the source to the destination on a background thread and
// reports onCompleted() (or onFailed / onCanceled).
package com.contusfly.videocompression.composer

import java.io.File

class Mp4Composer(private val srcPath: String, private val destPath: String) {
    interface Listener {
        fun onProgress(progress: Double)
        fun onCurrentWrittenVideoTime(timeUs: Long)
        fun onCompleted()
        fun onCanceled()
        fun onCompressedFile()
        fun onFailed(exception: Exception?)
    }

    private var listener: Listener? = null
    @Volatile private var canceled = false

    fun setCompress(compress: Boolean): Mp4Composer = this

    fun listener(listener: Listener): Mp4Composer = apply { this.listener = listener }

    fun start() {
        Thread {
            try {
                File(srcPath).copyTo(File(destPath), overwrite = true)
                if (canceled) listener?.onCanceled() else { listener?.onProgress(1.0); listener?.onCompleted() }
            } catch (e: Exception) {
                listener?.onFailed(e)
            }
        }.start()
    }

    fun cancel() {
        canceled = true
    }
}
