/*
 * Parcelable contact made of a name plus an optional list of numbers that defaults to null.
 */
package com.talvotra.backup

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ContactModel(var name: String, var numbers: List<NumberModel>? = null) :
    Parcelable
