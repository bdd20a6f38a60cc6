/*
 * Holds a profile status text with its id and whether it is current.
 */
package com.talvotra.api.models

import androidx.annotation.NonNull

/**
 * isCurrentStatus defaults to false when not passed.
 */
data class ProfileStatus(var id: Long, @NonNull var status: String, @NonNull var isCurrentStatus: Boolean = false)
