// Stand-in for the maker's XMPP client library: the small models of connection settings, groups, broadcast lists and archived chats.
package com.contus.xmpp.chat.models

class ConnectionSettings {
    var xmppDomain: String = ""
    var xmppHost: String = ""
    var xmppPort: Int = 0
    var userName: String = ""
    var password: String = ""
    var xmppResource: String = ""
}

/** A group to create; sent to the server and saved as JSON (Gson) for offline replay. */
class CreateGroupModel {
    var groupId: String = ""
    var groupName: String = ""
    var groupProfileImage: String = ""
    var groupMembers: List<String> = emptyList()
}

/** A group as the server lists it; groupAffiliation is the asking user's ("o"/"n"), groupItemId its member id. */
class GroupModel(
    var groupId: String, val groupName: String, val groupImage: String, val groupCreatedTime: String,
    val groupAffiliation: String?, val groupItemId: String, val isAdminBlocked: Boolean
)

class Broadcast(val jid: String, val name: String?, val participants: List<String>)

/** archivedChatType "normal" = group. */
class ArchivedChatsListModel(val archivedJid: String, val archivedChatType: String)
