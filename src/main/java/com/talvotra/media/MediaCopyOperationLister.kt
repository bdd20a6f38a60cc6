/*
 * Single-method callback interface whose onCopyCompleted passes no data to implementers.
 */
package com.talvotra.media

interface MediaCopyOperationLister {
    fun onCopyCompleted()
}
