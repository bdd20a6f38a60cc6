package com.talvotra.api.models

import androidx.annotation.NonNull

/**
 * BusyStatus - Holds the Busy status list
 * Holds the id, busyStatus, isCurrent status
 * @param id             The status id of the busy status
 * @param status         The actual busy status
 * @param isCurrentStatus Whether the current status of the list is set for the user
 */
data class BusyStatus(var id: Long, @NonNull var status: String, @NonNull var isCurrentStatus: Boolean = false)
