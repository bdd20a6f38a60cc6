/*
 * One copy-then-upload task, as CopyAndUploadMediaAction works on it: the service, the request and
 * its task id.
 */
package com.talvotra.media

class CopyAndUploadMediaProducer(
    val service: MediaUploadService,
    val requestObject: MediaUploadService.RequestObject,
    val taskId: String
)
