/*
 * Parcelable pair of latitude and longitude, stored as mutable doubles.
 */
package com.talvotra.backup

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class LocationModel(var latitude: Double, var longitude: Double) :
    Parcelable
