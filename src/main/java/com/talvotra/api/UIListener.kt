/*
 * One UI notice: NotifyUI calls onNotify for every registered listener of the type T.
 */
package com.talvotra.api

abstract class UIListener<T> {
    abstract fun onNotify(listener: T & Any)
}
