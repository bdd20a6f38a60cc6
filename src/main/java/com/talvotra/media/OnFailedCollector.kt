/*
 * Flow collector that offers each upload result to the listener's channel, reached through the
 * failed block, and then closes that channel.
 */
package com.talvotra.media

import kotlinx.coroutines.flow.FlowCollector

internal class OnFailedCollector(private val block: OnFailedBlock) : FlowCollector<UploadResult> {
  override suspend fun emit(value: UploadResult) {
    block.listener.callbackFlow.offer(value).also {
      block.listener.callbackFlow.close()
    }
  }

}
