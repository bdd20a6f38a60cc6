/*
 * Callbacks reporting the results of broadcast and group actions by jid; most carry an isError
 * flag, but group creation and profile updates pass only the id.
 */
package com.talvotra.service

interface IOfflineActionServiceHandler {

    fun onCreateBroadcastResponse(isError: Boolean, jid: String)

    fun onGroupCreated(groupId: String)

    fun onGroupUpdated(isError: Boolean, jid: String)

    fun onGroupParticipantAdded(isError: Boolean, jid: String)

    fun onGroupProfileUpdated(jid: String)

    fun onBroadcastUpdateResponse(isError: Boolean, jid: String)

    fun onBroadcastDeleteResponse(isError: Boolean, jid: String)
}
