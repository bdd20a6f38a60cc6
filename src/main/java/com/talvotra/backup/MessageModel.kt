/*
 * Holds one message record as a mutable data class: id, chat JID and type are required, while
 * flags default to false, status to 0, and the content models and status list to null.
 */
package com.talvotra.backup

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MessageModel(var messageId:String, var chatUserJid:String, var messageType:String, var chatType: String? = null,
                        var messageTime: String? = null, var messageStatus:Int = 0, var groupUserSenderJid: String? = null,
                        var replyToMessageId:String? = null, var isCarbon:Boolean = false, var isSender:Boolean = false,
                        var isStarred:Boolean = false, var isRecalled:Boolean = false, var isDeleted:Boolean = false,
                        var textModel: TextModel? = null, var locationModel: LocationModel? = null,
                        var contactModel: ContactModel? = null, var mediaModel: MediaModel? = null,
                        var messageStatusList:ArrayList<StatusModel>? = null
):Parcelable
