/*
 * Listener for admin block status changes, each reported with a jid and a boolean status.
 */
package com.talvotra.api

interface AdminBlockHelper {
    fun onAdminBlockedUser(jid: String,status: Boolean)
    fun onAdminBlockedOtherUser(jid: String,type: String,status: Boolean)
}
