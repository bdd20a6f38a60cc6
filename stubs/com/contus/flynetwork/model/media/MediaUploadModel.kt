// Stand-in for the maker's REST client: the multipart parts of a media upload.
package com.contus.flynetwork.model.media

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class MediaUploadModel() {
    var file: MultipartBody.Part? = null
    var groupId: MultipartBody.Part? = null
    var toUser: MultipartBody.Part? = null
    var msgId: MultipartBody.Part? = null
    var type: MultipartBody.Part? = null

    constructor(file: File?, groupId: String?, toUser: String?, msgId: String?, type: String?) : this() {
        this.file = file?.let { MultipartBody.Part.createFormData("file", it.name, it.asRequestBody("application/octet-stream".toMediaType())) }
        this.groupId = groupId?.let { MultipartBody.Part.createFormData("groupId", it) }
        this.toUser = toUser?.let { MultipartBody.Part.createFormData("toUser", it) }
        this.msgId = msgId?.let { MultipartBody.Part.createFormData("messageId", it) }
        this.type = type?.let { MultipartBody.Part.createFormData("type", it) }
    }
}
