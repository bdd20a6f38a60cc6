/*
 * Receives restore callbacks: percentage progress, success, or failure with a reason.
 */
package com.talvotra.backup

interface RestoreListener {

    fun onSuccess()
    fun onFailure(reason: String)
    fun onProgressChanged(percentage: Int)
}
