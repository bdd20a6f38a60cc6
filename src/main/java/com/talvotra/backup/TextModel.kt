/*
 * Wraps one non-null text string so it can travel as a Parcelable.
 */
package com.talvotra.backup

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class TextModel(
        var text: String): Parcelable
