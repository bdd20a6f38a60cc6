/*
 * Parcelable media attachment record with optional file details, caption, duration and thumbnail,
 * plus required width and height pairs for web and Android.
 */
package com.talvotra.backup

import android.os.Parcelable

import com.talvotra.emptyString

import kotlinx.android.parcel.Parcelize

/**
 * Callers must pass the four dimensions, while localFileName defaults to emptyString().
 */
@Parcelize
data class MediaModel(
    var fileUrl: String? = null,
    var fileType: String? = null,
    var fileKey: String? = null,
    var fileSize: Long? = null,
    var fileName: String? = null,
    var caption: String? = null,
    var duration: Long? = null,
    var thumbImage: String? = null,
    var localFileName: String = emptyString(),
    val webWidth: Int,
    val webHeight: Int,
    val androidWidth: Int,
    val androidHeight: Int
) :
    Parcelable
