// Stand-in for the maker's REST client: the call logs the server returns.
package com.contus.flynetwork.model.calllog

class CallLogResponse(val data: Data?) {
    class Data(val callLogs: List<CallLog>)
}
