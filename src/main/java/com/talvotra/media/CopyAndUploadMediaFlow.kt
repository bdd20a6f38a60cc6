package com.talvotra.media

import com.contus.flycommons.LogMessage
import com.contus.flycommons.TAG
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * A Flow builder method to encapsulate the logic of copying the media file from a content URI to app local storage.
 */
internal suspend fun ProducerScope<UploadResult>.copyAndUploadMediaFlow(

    mediaUploadService: MediaUploadService,
    requestObject: MediaUploadService.RequestObject,
    taskId: String

) {
    //Executing the copy operation in a child coroutine of this producer scope.
    launch {
        //Triggering the copy operation using MediaUploadService.
        with(CopyAndUploadMediaAction(CopyAndUploadMediaProducer(mediaUploadService, requestObject, taskId), this@copyAndUploadMediaFlow)) { invoke() }
    }
    /**
     * Keeps the producer open until the channel is closed or the collector is cancelled.
     */
    awaitClose {
        LogMessage.d(TAG, "#chat#group#media #copy awaitClose called")
    }
}
