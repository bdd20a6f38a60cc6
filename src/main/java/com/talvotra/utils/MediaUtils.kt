/*
 * Builds storage paths and time-stamped file names for sent and exported media, opens files in
 * another app, copies files and reads media durations. getSentPath and exportPath form folder
 * paths from the external storage root and ChatManager's media folder name; getVideoFilePath and
 * getImageFilePath pass a sent folder and the source extension to the getXxxFile helpers, which
 * create the folder and name the file. copy reports completion to a MediaCopyOperationLister, and
 * getMediaDuration falls back to zero on any error.
 */
package com.talvotra.utils

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.contus.flycommons.LogMessage
import com.talvotra.R
import com.talvotra.api.ChatManager
import com.talvotra.media.MediaCopyOperationLister
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaUtils {

    /**
     * Returns the folder in which sent media of the given type is stored.
     *
     * @param folderName - media type folder name
     * @return - Returns the Path as String
     */
    @JvmStatic
    fun getSentPath(folderName: String): String {
        // For folderName "Image" this yields <external storage>/<media folder name>/Image/Sent;
        // the folder is not created here.
        return FilePathUtils.getExternalStorage().toString() + File.separator + ChatManager.getMediaFolderName() + File.separator + folderName + File.separator + "Sent"
    }

    /**
     * Creates the folder if needed and returns a file in it named with the current time stamp.
     */
    @JvmStatic
    fun getFile(path: String?, extension: String): File {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The pattern ends in milliseconds, so two calls in the same millisecond with the same
        // extension give the same File; the extension is appended as given, so callers include the
        // dot, as in ".jpg".
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSS", Locale.getDefault()).format(Date())
        return File(path, timeStamp + extension)
    }

    @JvmStatic
    fun getVideoFile(path: String?, extension: String): File {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSS", Locale.getDefault()).format(Date())
        // Same naming as getFile with a "VID_" prefix, so extension ".mp4" gives VID_<stamp>.mp4.
        return File(path, "VID_" + timeStamp + extension)
    }

    @JvmStatic
    fun getImageFile(path: String?, extension: String): File {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSS", Locale.getDefault()).format(Date())
        return File(path, "IMG_" + timeStamp + extension)
    }

    /**
     * This method is used to create an export file in export folder
     *
     * @param path        export folder path
     * @param name        export file name
     * @return exportFile
     */
    @JvmStatic
    fun getExportFile(path: String?, name: String): File {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        // Name "chat" gives chat.txt; an existing file of that name is deleted so the caller
        // starts from a file that does not exist, and the new one is not created here.
        val exportFile = File(path, "$name.txt")
        if (exportFile.exists()) {
            exportFile.delete()
        }
        return exportFile
    }

    /**
     * This method returns the export path
     *
     * @return - Returns the Path as String
     */
    @JvmStatic
    val exportPath: String
        get() = FilePathUtils.getExternalStorage().toString() + File.separator + ChatManager.getMediaFolderName().replace(
            " ",
            ""
        ) + File.separator + "Export files"

    /**
     * Used to open the Media files available in device
     *
     * @param context  - class context
     * @param filePath - path of the file
     */
    @JvmStatic
    fun openMediaFile(context: Context, filePath: String?) {
        val file = File(filePath)
        val path = file.absolutePath
        // The extension is the text after the last dot, so "/sdcard/a/report.pdf" gives "pdf";
        // with no dot lastIndexOf is -1, the whole path is used and the MIME lookup may return
        // null.
        val extension = path.substring(file.absolutePath.lastIndexOf('.') + 1)
        val singleton = MimeTypeMap.getSingleton()
        val mimeType = singleton.getMimeTypeFromExtension(extension)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // This runs outside the try, so an exception from FileProvider, such as for a file outside
        // its configured paths, reaches the caller instead of showing the toast.
        val photoURI: Uri = FileProvider.getUriForFile(context, ChatManager.fileProviderAuthority, file)
        intent.setDataAndType(photoURI, mimeType)
        try {
            // A missing handler and a failed start both end in the same toast rather than an
            // exception.
            val componentName = intent.resolveActivity(context.packageManager)
            if (componentName != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context, R.string.fly_info_file_viewing_message, Toast.LENGTH_LONG).show()
            }
        } catch (exception: Exception) {
            Toast.makeText(context, R.string.fly_info_file_viewing_message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copy the input file to output file path.
     *
     * The output file is created if it doesn't exist. Copy errors are logged, and the listener is
     * notified when the copy has finished.
     *
     * @param src      - Input File.
     * @param dst      - Output File.
     * @param listener - Listener object used to update UI with copy status
     */
    fun copy(src: File?, dst: File?, listener: MediaCopyOperationLister) {
        var inputStream: FileInputStream? = null
        var inChannel: FileChannel? = null
        var outStream: FileOutputStream? = null
        var outChannel: FileChannel? = null
        // dst must be non-null; it is created before the try, so an IOException here reaches the
        // caller and the listener is not called.
        if (!dst!!.exists()) {
            dst.createNewFile()
        }
        try {
            inputStream = FileInputStream(src)
            inChannel = inputStream.channel
            try {
                outStream = FileOutputStream(dst)
                outChannel = outStream.channel
                // transferTo copies from position 0 for the source's full size; the inner finally
                // closes the output stream even when the transfer throws.
                inChannel.transferTo(0, inChannel.size(), outChannel)
            } finally {
                outStream?.close()
            }
        } catch (exception: Exception) {
            LogMessage.e(exception)
        } finally {
            // The input stream is closed here and onCopyCompleted is called after both a finished
            // copy and a logged failure, so the listener cannot tell the two apart.
            fun safeClose() {
                try {
                    inputStream?.close()
                } catch (exception: IOException) {
                    LogMessage.e(exception)
                }
            }

            safeClose()
            listener.onCopyCompleted()
        }
    }

    /**
     * Used to get path of the Video File
     *
     * @param sourcePath - Gallery Path of the Video File
     * @return - destinationPath - Multi Media Path of the Video File
     */
    fun getVideoFilePath(sourcePath: String): String {
        val videoPath = getSentPath("Video")
        // sourcePath must contain a dot, otherwise lastIndexOf gives -1 and substring throws; the
        // extension keeps the dot, so "clip.mp4" gives ".mp4".
        val extension = sourcePath.substring(sourcePath.lastIndexOf("."))
        val file = MediaUtils.getVideoFile(videoPath, extension)
        return file.absolutePath
    }

    /**
     * Used to get path of the Image File from Gallery
     *
     * @param sourcePath - Gallery Path of the Image File
     * @return - destinationPath - Multi Media Path of the Image File
     */
    fun getImageFilePath(sourcePath: String): String {
        val imagePath = getSentPath("Image")
        val extension = sourcePath.substring(sourcePath.lastIndexOf("."))
        val file = MediaUtils.getImageFile(imagePath, extension)
        return file.absolutePath
    }

    fun getMediaDuration(audioPath: String?): Long? {
        var duration = "00"
        try {
            val uri = Uri.parse(audioPath)
            val filePath = uri.path
            val metadataRetriever = CustomMediaMetadataRetriever()
            try {
                metadataRetriever.setDataSource(filePath)
                duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toString() ?: "0"
            } finally {
                metadataRetriever.release()
            }
        } catch (exception: java.lang.Exception) {
            LogMessage.e("ChatSdk", exception)
        }
        return duration.toLong()
    }
}
