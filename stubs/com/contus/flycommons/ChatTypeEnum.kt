// Replacement of the maker's common library: chat types; the names are the values sent on the wire.
package com.contus.flycommons

@Suppress("EnumEntryName")
enum class ChatTypeEnum { chat, groupchat, broadcast }
