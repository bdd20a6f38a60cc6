/*
 * Shared string constants for backups: an identifier, a version tag, a count separator, and
 * begin/end marker pairs for message and recent sections.
 */
package com.talvotra.backup

class BackupConstants {
    companion object {
        const val BACKUP_IDENTIFIER: String = "MirrorFlySDK"
        const val BACKUP_VERSION: String = "backup_version-1.0"
        const val BACKUP_COUNT_SEPARATOR: String = "|"
        /**
         * Each begin marker ends in '-' and its matching end marker in '!'.
         */
        const val BACKUP_MESSAGE_BEGIN = "message-"
        const val BACKUP_MESSAGE_END ="message!"
        const val BACKUP_RECENT_BEGIN ="recent-"
        const val BACKUP_RECENT_END="recent!"
    }
}
