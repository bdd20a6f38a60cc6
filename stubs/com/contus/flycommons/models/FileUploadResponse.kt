// Replacement of the maker's common library: the media upload reply (Gson), carrying the new file token.
package com.contus.flycommons.models

class FileUploadResponse {
    var data: Data = Data()

    class Data {
        var fileToken: String = ""
    }
}
