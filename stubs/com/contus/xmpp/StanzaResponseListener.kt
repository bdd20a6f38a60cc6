// Stand-in for the maker's XMPP client library: the answer to one request sent to the chat server.
package com.contus.xmpp

interface StanzaResponseListener {
    fun onSuccess(resultData: Any? = null)
    fun onFailure(message: String)
}
