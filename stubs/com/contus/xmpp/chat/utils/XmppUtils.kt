// Stand-in for the maker's XMPP client library: JID helpers.
package com.contus.xmpp.chat.utils

object XmppUtils {
    /** "a@b/r" -> "a@b". */
    @JvmStatic
    fun getJidWithoutResource(jid: String): String = jid.substringBefore('/')
}
