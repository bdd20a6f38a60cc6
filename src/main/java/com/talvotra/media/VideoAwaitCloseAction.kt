/*
 * Callable meant for a video flow's awaitClose block; invoking it only writes a debug log tagged
 * from the producer scope.
 */
package com.talvotra.media

import com.contus.flycommons.LogMessage
import com.contus.flycommons.getTAG
import kotlinx.coroutines.channels.ProducerScope

internal class VideoAwaitCloseAction(private val callbackFlow: ProducerScope<UploadResult>)

: () -> Unit {
    override fun invoke() {
        LogMessage.d("${callbackFlow.getTAG()}", "#chat#group#media" + " #video#compression awaitClose called")
    }
}
