/*
 * Callbacks that report backup progress as a percentage, a success file path, or a failure reason.
 */
package com.talvotra.backup

interface BackupListener {
    fun onProgressChanged(percentage:Int)
    fun onSuccess(backUpFilePath:String)
    fun onFailure(reason:String)

}
