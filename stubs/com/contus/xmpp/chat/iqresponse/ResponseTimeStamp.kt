// Stand-in for the maker's XMPP client library: the server time stamp <timestamp xmlns="urn:xmpp:messagetime"/> (microseconds) and its Smack provider.
package com.contus.xmpp.chat.iqresponse

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

class ResponseTimeStamp(val timeStamp: String) : ExtensionElement {
    override fun getElementName(): String = ELEMENT
    override fun getNamespace(): String = NAMESPACE
    override fun toXML(xmlEnvironment: XmlEnvironment?): CharSequence =
        XmlStringBuilder(this).attribute("time", timeStamp).closeEmptyElement()

    class Provider : ExtensionElementProvider<ResponseTimeStamp>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?) =
            ResponseTimeStamp(parser.getAttributeValue("", "time") ?: "")
    }

    companion object {
        const val ELEMENT = "timestamp"
        const val NAMESPACE = "urn:xmpp:messagetime"
    }
}
