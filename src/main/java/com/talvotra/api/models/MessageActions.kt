package com.talvotra.api.models

/**
 * Message actions to be performed on each of the message item
 */
data class MessageActions(var canBeCopied:Boolean = false,
                         var canBeForwarded:Boolean = false,
                         var canBeShared:Boolean = false,
                         var canBeFavourite:Boolean = false,
                         var canBeUnFavourite:Boolean = false,
                         var canBeReplied:Boolean = false,
                         var canShowMessageInfo:Boolean = false,
                         var canShowMessageReport:Boolean = false)
