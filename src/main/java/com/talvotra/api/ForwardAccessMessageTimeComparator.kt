package com.talvotra.api

import com.contus.flycommons.models.ForwardMessage

import kotlin.comparisons.compareValues

/**
 * Comparator class to sort the messages based on the message time.
 *
 * @sample requestForwardAccess
 */
class ForwardAccessMessageTimeComparator<T> : Comparator<T> {

    /**
     * Compares [a] and [b] to order them.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as ForwardMessage).messageTime, (b as ForwardMessage).messageTime)
}
