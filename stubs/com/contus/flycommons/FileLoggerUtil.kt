// Replacement of the maker's common library: appends debug traces to a log file in the app's files folder.
package com.contus.flycommons

import java.io.File

object FileLoggerUtil {
    @JvmStatic @Synchronized fun write(text: String) {
        if (!LogMessage.debug) return
        runCatching { File(FlyCommons.context.filesDir, "fly_log.txt").appendText("${System.currentTimeMillis()} $text\n") }
            .onFailure { LogMessage.e("FileLoggerUtil", it) }
    }
}
