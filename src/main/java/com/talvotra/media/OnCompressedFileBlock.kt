/*
 * Starts the upload of the listener's video task and offers its first result to the listener's
 * channel, closing it right after.
 */
package com.talvotra.media

import kotlinx.coroutines.flow.collect

internal class OnCompressedFileBlock(private val listener: Mp4Listener) {
  suspend fun run() {
    listener.videoBlock.service.checkAndUploadFile(listener.videoBlock.taskId, listener.videoBlock.mediaUploadHelper).collect {
      listener.callbackFlow.offer(it)
      listener.callbackFlow.close()
    }
  }
}
