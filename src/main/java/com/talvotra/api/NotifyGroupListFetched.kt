/*
 * On the main thread, it first reports the fetched group count to the group listener, then signals
 * success to the stanza listener.
 */
package com.talvotra.api

import com.contus.xmpp.StanzaResponseListener

internal fun notifyGroupListFetched(groupModels: List<Any>, stanzaResponseListener: StanzaResponseListener) = executeOnMainThread {
    ChatEventsManager.groupEventsListener?.onFetchingGroupListCompleted(groupModels.size)
    // This runs even if no group listener is set, and always after the count notice.
    stanzaResponseListener.onSuccess()
}
