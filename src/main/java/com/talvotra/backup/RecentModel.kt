/*
 * Holds one recent-chat entry per jid, with its message reference, unread count and flags, as a
 * Parcelable data class.
 */
package com.talvotra.backup

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

/**
 * Built with only a jid, an entry starts archived, unmuted, unpinned and unread-free.
 */
@Parcelize
data class RecentModel(
        var jid: String,
        var messageId: String? = null,
        var messageTime: String? = null,
        var unreadCount: Int = 0,
        var isArchived: Boolean = true,
        var isMuted: Boolean = false,
        var isPinned: Boolean = false,
        var pinnedTime: String = ""): Parcelable
