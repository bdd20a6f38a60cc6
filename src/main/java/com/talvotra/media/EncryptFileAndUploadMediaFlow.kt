package com.talvotra.media

import com.contus.flycommons.FileCryptLib
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.TAG
import com.talvotra.api.utils.ImageUtils
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.collect

/**
 * A Flow builder method to encapsulate the logic of the media file encryption for upload.
 */
private suspend fun ProducerScope<UploadResult>.encryptFileAndUploadMediaFlow(

    mediaUploadService: MediaUploadService,
    mediaUploadHelper: MediaUploadHelper,
    taskId: String

) {
    //Holder for file encryption key.

    val keyString = FlyUtils.getRandomString(32)

    //Executing the file encryption operation in a child coroutine of this producer scope.
    launch {
        /*Executing the encryption logic on the file to be uploaded,
          which is the `fileToBeUploaded` held by the MediaUploadHelper.
         */
        var encrypted = false
        try {

            val requestFile = mediaUploadHelper.fileToBeUploaded!!
            val fileNameLen: Int = requestFile.path.lastIndexOf('.')
            val extension: String = requestFile.path.substring(
                startIndex = fileNameLen,
            ).toLowerCase()
            val rootPath = mediaUploadService.getFilePath(mediaUploadHelper.type ?: "image")
            val file = ImageUtils.getFile(rootPath, extension)
            //Keeping the random generated key on the helper
            mediaUploadHelper.fileKey = keyString
            //File encryption logic
            val cryptLib = FileCryptLib()
            val inputBuffer = ByteArray(requestFile.length().toInt())
            FileInputStream(requestFile).use { fileInputStream -> fileInputStream.read(inputBuffer) }
            val encryptedBytes: ByteArray = cryptLib.encryptFile(
                /*Byte array content of the file selected on the app.*/inputBuffer,
                /*A 256 bit SHA key to encrypt the file content.*/cryptLib.getSHA256(keyString, 32),
                /*The initialization vector stored in the preferences.*/Prefs.getString(
                    "i_vector"
                )
            )
            FileOutputStream(file).use { fos -> fos.write(encryptedBytes) }
            //The encrypted file is put back into the fileToBeUploaded object.
            mediaUploadHelper.fileToBeUploaded = file
            encrypted = true
        }//Catching the encryption exception if occurred, closing the producer with it.
        catch (e: java.lang.Exception) {
            LogMessage.e(
                TAG,
                "#chat#group#media exception occurred on encryption: $e"
            )
            close(e)
        }
        //The upload is started only when the encryption succeeded; its first result is sent and the producer closed.
        finally {
            if (encrypted) launch {
                mediaUploadService.uploadMediaFileToApi(
                    taskId,
                    keyString,
                    mediaUploadHelper.generateMultiPartRequestBody()
                ).collect {
                    offer(it)
                    close()
                }
            }
        }
    }

    /**
     * Keeps the producer open until the channel is closed or the collector is cancelled.
     */
    awaitClose {
        LogMessage.d(TAG, "#chat#group#media #encryption awaitClose called")
    }
}
