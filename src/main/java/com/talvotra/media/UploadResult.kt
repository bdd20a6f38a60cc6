package com.talvotra.media

/**
 * Result of a media upload task
 */
data class UploadResult(
    val taskId: String,
    val response: String,
    val encryptionKey: String,
    val isError: Boolean=false
)
