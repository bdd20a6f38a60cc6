// Stand-in for the maker's XMPP client library: the <chatcontent xmlns="urn:xmpp:content"/> message extension and its Smack provider.
package com.contus.xmpp.chat

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

class ChatContentExtension(val msgType: String, val broadcastId: String, val broadcastMsgId: String) : ExtensionElement {
    override fun getElementName(): String = ELEMENT
    override fun getNamespace(): String = NAMESPACE
    override fun toXML(xmlEnvironment: XmlEnvironment?): CharSequence = XmlStringBuilder(this)
        .attribute("message_type", msgType).attribute("broadcast_id", broadcastId)
        .attribute("broadcast_msg_id", broadcastMsgId).closeEmptyElement()

    class Provider : ExtensionElementProvider<ChatContentExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?) =
            ChatContentExtension(parser.getAttributeValue("", "message_type") ?: "",
                parser.getAttributeValue("", "broadcast_id") ?: "", parser.getAttributeValue("", "broadcast_msg_id") ?: "")
    }

    companion object {
        const val ELEMENT = "chatcontent"
        const val NAMESPACE = "urn:xmpp:content"
    }
}
