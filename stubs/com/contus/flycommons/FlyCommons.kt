// Replacement of the maker's common library: its start-up; keeps the application context and opens the preference store.
package com.contus.flycommons

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object FlyCommons {
    @JvmStatic lateinit var context: Context
        private set

    @JvmStatic fun initialize(context: Context) {
        this.context = context.applicationContext ?: context
        SharedPreferenceManager.instance.init(this.context)
    }

    @JvmStatic fun setDebugEnabled(enabled: Boolean) = LogMessage.enableDebugLogging(enabled)
}
