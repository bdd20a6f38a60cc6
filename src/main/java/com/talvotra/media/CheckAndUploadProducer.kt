/*
 * Chooses between an encrypted and a plain upload from a stored boolean preference and forwards
 * the first UploadResult into a producer. The upload runs in a coroutine launched on the producer
 * scope, and produce then suspends in awaitClose until that coroutine closes the channel.
 */
package com.talvotra.media

import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Class to check whether media encryption is enabled or not and based on the condition the
 * provided file is uploaded through [MediaUploadService.encryptFileAndUploadMedia] or
 * [MediaUploadService.uploadMediaFileToApi]
 *
 * @param service instance of the [MediaUploadService] class.
 * @param taskId  unique-id of the task.
 * @param mediaUploadHelper the instance of the helper [MediaUploadHelper] used for the upload
 */
internal class CheckAndUploadProducer(
    private val service: MediaUploadService,
    private val taskId: String,
    private val mediaUploadHelper: MediaUploadHelper
) {

    /**
     * Needs a channel-backed producer scope; it returns only after the channel closes or the
     * collector cancels.
     */
    suspend fun produce(scope: ProducerScope<UploadResult>) {
        if (Prefs.getBoolean("media_encryption")) {
            /**
             * send encrypted media file to server. This function will encrypt the file and upload
             * to server. The flow is closed after the first returned Result
             */
            scope.launch {
                service.encryptFileAndUploadMedia(taskId, mediaUploadHelper).collect { result ->
                    scope.offer(result)
                    // Closing right after the first offer makes that result the only one the
                    // caller receives, and it releases awaitClose below.
                    scope.close()
                }
            }
        } else {
            /**
             * sending media file to server. This function will upload
             * to server. The flow is closed after the first returned Result
             */
            scope.launch {
                // The plain path builds the multipart body from the helper when the launched
                // coroutine starts, before the upload flow is collected.
                service.uploadMediaFileToApi(
                    taskId,
                    "",
                    mediaUploadHelper.generateMultiPartRequestBody()
                ).collect { result ->
                    scope.offer(result)
                    scope.close()
                }
            }
        }
        // Keeps produce suspended while the launched coroutine works; the block runs once the
        // channel closes or is cancelled, and only logs.
        scope.awaitClose {
            LogMessage.d(
                FlyExtensions.getTAG(scope),
                "#chat#group#media #checkAndUploadFile awaitClose called"
            )
        }
    }
}
