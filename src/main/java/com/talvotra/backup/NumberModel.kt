/*
 * Pairs a number with its active-status string as a parcelable data class.
 */
package com.talvotra.backup

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NumberModel(var number:String, var activeStatus:String):Parcelable
