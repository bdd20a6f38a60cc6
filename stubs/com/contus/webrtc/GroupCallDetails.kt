// Stand-in for the maker's call library: the details of a group call the SDK signals over XMPP.
package com.contus.webrtc

data class GroupCallDetails(
    val roomId: String, val groupId: String, val callType: String, val callMode: String, val callTime: String,
    val startTime: String, val endTime: String, val callStatus: String, val callFrom: String,
    val callLink: String, val sessionStatus: String
)
