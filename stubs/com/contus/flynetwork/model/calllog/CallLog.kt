// Stand-in for the maker's REST client: one call log entry as the server keeps it (callTime in ms).
package com.contus.flynetwork.model.calllog

class CallLog(
    val roomId: String, val fromUser: String, val toUser: String,
    val callType: String, var callState: String, val callTime: Long
)
