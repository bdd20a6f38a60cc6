/*
 * Parcelable status record for an id and jid; acknowledged, received and seen times and broadcast
 * message id stay null unless given.
 */
package com.talvotra.backup

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class StatusModel(
        var id: String,
        var jid: String,
        var acknowledgedTime: String? = null,
        var receivedTime: String? = null,
        var seenTime: String? = null,
        var broadcastMessageId: String? = null): Parcelable
