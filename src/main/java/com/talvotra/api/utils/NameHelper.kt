/*
 * Set by the app through GroupManager.setNameHelper; gives the name shown for a user in group
 * notices.
 */
package com.talvotra.api.utils

interface NameHelper {
    fun getDisplayName(jid: String): String
}
