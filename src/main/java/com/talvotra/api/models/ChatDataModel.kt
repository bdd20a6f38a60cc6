package com.talvotra.api.models

import android.net.Uri

import androidx.annotation.NonNull

import com.contus.flycommons.FlyExtensions

import java.util.ArrayList

/**
 * Model class that hold the chat item details.
 */
data class ChatDataModel(@NonNull var subject: String = FlyExtensions.emptyStringFE(),
                         @NonNull var messageContent: String = FlyExtensions.emptyStringFE(),
                         @NonNull var mediaAttachmentsUri: ArrayList<Uri> = ArrayList())
