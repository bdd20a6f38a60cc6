// Stand-in for the maker's REST client: a report of a user or group (jid, chat type, reported message ids).
package com.contus.flynetwork.model.moderation

class ReportUser(val reportTo: String, val chatType: String, val messageIds: List<String>)
