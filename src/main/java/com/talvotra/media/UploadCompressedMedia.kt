/*
 * Forwards the result of checkAndUploadFile into a producer scope supplied by the caller, ending
 * that channel after the first value.
 */
package com.talvotra.media

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collect

/**
 * Use to upload media to sdk server.
 *
 * @param taskId            the task id.
 * @param mediaUploadHelper the media upload helper class instance.
 * @param scope             the coroutine scope.
 */
internal suspend fun MediaUploadService.uploadCompressedMedia(taskId: String, mediaUploadHelper: MediaUploadHelper, scope: ProducerScope<UploadResult>) {
    checkAndUploadFile(taskId, mediaUploadHelper)
        .collect {
            // Closing after the first offer makes the caller's flow complete with exactly one
            // UploadResult.
            scope.offer(it)
            scope.close()
        }
}
