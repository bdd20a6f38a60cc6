/*
 * Holds what the contact and profile tests share. call blocks on a FlyCallback request and hands
 * back all three of its arguments as an Answer. listenToProfileEvents attaches one proxy for every
 * ProfileEventsListener method, recording each call as a "name:firstArgument" string in events,
 * which tests search with "in" inside pumpUntil conditions. sendText reads the send result right
 * after the call without pumping.
 */
package com.talvotra.contacts

import com.contus.flycommons.FlyCallback
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.SendMessageListener
import com.talvotra.api.chat.ProfileEventsListener
import com.talvotra.api.models.ChatMessage
import com.talvotra.test.SdkTest
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** What the contact and profile tests share: callback answers, profile events and a text send. */
abstract class ContactsBase : SdkTest() {
    /**
     * Keeps the callback's three arguments as given: success flag, error and data map.
     */
    class Answer(val ok: Boolean, val error: Throwable?, val data: HashMap<String, Any>)

    /**
     * A copy-on-write list, so adds from listener calls and reads in wait conditions do not clash
     * whichever thread makes them.
     */
    protected val events = CopyOnWriteArrayList<String>()

    /**
     * Waits until the callback has filled the answer, then returns it.
     */
    protected fun call(request: (FlyCallback) -> Unit): Answer {
        var answer: Answer? = null
        request(FlyCallback { ok, e, data -> answer = Answer(ok, e, data) })
        pumpUntil { answer != null }
        return answer!!
    }

    /**
     * Every listener method besides hashCode, equals and toString is recorded as name plus first
     * argument: a blockedThisUser call with bob's jid gives "blockedThisUser:" and that jid, and a
     * call with no arguments ends in ":null".
     */
    protected fun listenToProfileEvents() = ChatEventsManager.attachProfileEventsListener(Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(ProfileEventsListener::class.java)) { _, m, args ->
        when (m.name) { "hashCode" -> 0; "equals" -> false; "toString" -> "events"; else -> events.add("${m.name}:${args?.firstOrNull()}") }
        null
    } as ProfileEventsListener)

    /**
     * No pumping happens here: sent!! needs the listener to have been called before
     * sendTextMessage returns, or it throws.
     */
    protected fun sendText(to: String, text: String): Boolean {
        var sent: Boolean? = null
        FlyMessenger.sendTextMessage(to, text, listener = object : SendMessageListener {
            override fun onResponse(isSuccess: Boolean, chatMessage: ChatMessage?) { sent = isSuccess }
        })
        return sent!!
    }
}
