/*
 * Holds mutable lists of messages and recent entries, both starting empty.
 */
package com.talvotra.backup

class BackupModel {
    val messages:ArrayList<MessageModel> = ArrayList()
    val  recentMessages:ArrayList<RecentModel> = ArrayList()
}
