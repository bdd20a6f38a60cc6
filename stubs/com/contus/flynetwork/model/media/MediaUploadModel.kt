// Stand-in for the maker's REST client: the multipart parts of a media upload.
package com.contus.flynetwork.model.media

import okhttp3.MultipartBody

class MediaUploadModel {
    var file: MultipartBody.Part? = null
    var groupId: MultipartBody.Part? = null
    var toUser: MultipartBody.Part? = null
    var msgId: MultipartBody.Part? = null
    var type: MultipartBody.Part? = null
}
