/*
 * Orders items by ascending msgTime. Each item is cast to Message, so items of any other type
 * throw ClassCastException.
 */
package com.talvotra.api

import com.talvotra.model.Message

import kotlin.comparisons.compareValues

/**
 * Comparator class to sort the messages based on the message time.
 *
 * @sample forwardMessages
 */
class ForwardMessagesSortComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as Message).msgTime, (second as Message).msgTime)
}
