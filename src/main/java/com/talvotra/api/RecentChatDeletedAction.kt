/*
 * Reports a deleted recent chat with no ids; jId.element is read at invoke time, not at
 * construction.
 */
package com.talvotra.api

import kotlin.jvm.internal.Ref

internal class RecentChatDeletedAction(private val jId: Ref.ObjectRef<String>) : () -> Unit {
    override fun invoke() {
        ChatEventsManager.messageEventListener?.onMessagesClearedOrDeleted(ArrayList(), jId.element)
    }
}
