/*
 * Provides a Kotlin property reference to ChatManager.applicationContext, with reads and writes
 * going through the receiver cast to ChatManager.
 */
package com.talvotra.api

import android.content.Context

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Creates an instance of [ApplicationContextProperty]
 */
internal class ApplicationContextProperty(chatManager: ChatManager) :
    MutablePropertyReference0Impl(chatManager, ChatManager::class.java, "applicationContext", "getApplicationContext()Landroid/content/Context;", 0) {

    override fun get(): Any? = (receiver as ChatManager).applicationContext

    /**
     * A null or non-Context value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChatManager).applicationContext = value as Context
    }
}
