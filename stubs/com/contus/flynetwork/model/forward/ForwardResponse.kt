// Stand-in for the maker's REST client: the forward reply, new message id -> new file token (Gson).
package com.contus.flynetwork.model.forward

class ForwardResponse {
    var status: String? = null
    var data: HashMap<String, String> = HashMap()
}
