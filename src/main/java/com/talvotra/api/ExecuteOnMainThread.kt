/*
 * Posts a lambda to the main dispatcher and returns without waiting for it to run.
 */
package com.talvotra.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the given lambda in a coroutine on the main thread.
 *
 * @param code Pass your function here which should execute on the main thread.
 */
internal fun executeOnMainThread(code: () -> Unit) {
    // Each call builds a fresh scope and keeps no Job, so nothing can cancel the launched
    // coroutine afterwards.
    CoroutineScope(Dispatchers.Main).launch {
        code.invoke()
    }
}
