// Stand-in for the maker's REST client: one media file to forward (its file id and the new message).
package com.contus.flynetwork.model

class ForwardRequest(val fileId: String, val messageId: String, val fromUser: String, val type: String)
