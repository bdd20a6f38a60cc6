/*
 * What the video compression follow-ups (OnCompletedBlock, OnCompressedFileBlock, OnFailedBlock)
 * work on: the video task being compressed and the channel its upload result goes to.
 */
package com.talvotra.media

import kotlinx.coroutines.channels.ProducerScope

internal class Mp4Listener(
    val videoBlock: CompressVideoAndUploadMediaProducer,
    val callbackFlow: ProducerScope<UploadResult>
)
