/*
 * Wraps MediaMetadataRetriever as AutoCloseable so that use blocks release it, printing any
 * IOException from release.
 */
package com.talvotra.utils

import android.media.MediaMetadataRetriever

import java.io.IOException

class CustomMediaMetadataRetriever : MediaMetadataRetriever(), AutoCloseable {
    override fun close() {
        try {
            release()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }

    }
}
