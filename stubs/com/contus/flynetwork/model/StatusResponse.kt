// Stand-in for the maker's REST client: the replies of the FCM-token, delete and message-delivery calls (Gson).
package com.contus.flynetwork.model

import com.contus.flycommons.models.ApiMessageData

open class StatusResponse {
    var status: String? = null
}

class MessageDeliveryResponse : StatusResponse() {
    var data: ApiMessageData = ApiMessageData()
}
