// Stand-in for the maker's REST client: the body of the call log sync request.
package com.contus.flynetwork.model.calllog

class CallLogsPostRequest {
    var callLogs: ArrayList<CallLog> = arrayListOf()
}
