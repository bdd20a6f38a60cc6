// Replacement of the maker's common library: logging on android.util.Log; debug/verbose/info only when enabled.
package com.contus.flycommons

import android.util.Log

object LogMessage {
    @Volatile internal var debug = false

    @JvmStatic fun enableDebugLogging(enabled: Boolean) { debug = enabled }
    @JvmStatic fun d(tag: String?, msg: String?) { if (debug) Log.d(tag, msg.toString()) }
    @JvmStatic fun v(tag: String?, msg: String?) { if (debug) Log.v(tag, msg.toString()) }
    @JvmStatic fun i(tag: String?, msg: String?) { if (debug) Log.i(tag, msg.toString()) }
    @JvmStatic fun e(tag: String?, msg: String?) { Log.e(tag, msg.toString()) }
    @JvmStatic fun e(tag: String?, t: Throwable) { Log.e(tag, t.message, t) }
    @JvmStatic fun e(t: Throwable) { Log.e("FlyCommons", t.message, t) }
}
