/*
 * Uploads the listener's video task, forwards the first result to its producer channel, then
 * closes that channel to end the flow.
 */
package com.talvotra.media

import kotlinx.coroutines.flow.collect

internal class OnCompletedBlock(private val listener: Mp4Listener) {
  suspend fun run() {
    listener.videoBlock.service.checkAndUploadFile(listener.videoBlock.taskId, 
        listener.videoBlock.mediaUploadHelper).collect {
         listener.callbackFlow.offer(it)
         listener.callbackFlow.close()
       }
  }

}
