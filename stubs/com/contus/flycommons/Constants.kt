// Replacement of the maker's common library: the XMPP domain, group host and REST base URL, read from the saved preferences.
package com.contus.flycommons

object Constants {
    private const val GROUP_PREFIX = "mix."

    @JvmStatic fun getDomain(): String = Prefs.getString("xmppDomain")
    @JvmStatic fun getGroupHost(): String = "@" + GROUP_PREFIX + getDomain()
    @JvmStatic fun getGroupJid(groupId: String): String = groupId + getGroupHost()
    @JvmStatic fun getGroupId(groupJid: String): String = groupJid.substringBefore("@")
    @JvmStatic fun getBaseUrl(): String = Prefs.getString("com.contus.flycommons.base_url").let { if (it.isEmpty() || it.endsWith("/")) it else "$it/" }
}
