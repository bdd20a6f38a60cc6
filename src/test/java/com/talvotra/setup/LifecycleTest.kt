/*
 * Checks that moving the activity to the background disconnects the SDK and bringing it back
 * reconnects the same user. Idling the main looper for a second lets the lifecycle handling run
 * before the test waits for both the local connection and ChatServer's session to drop; connection
 * events must then read connected, disconnected, connected.
 */
package com.talvotra.setup

import android.os.Looper
import com.contus.xmpp.FlyXMPP
import com.talvotra.SdkLifecycleListener
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import java.time.Duration

/** Alone in its class: the process lifecycle is one per JVM. */
class LifecycleTest : SdkTest() {

    @Test
    fun backgroundDisconnectsAndForegroundReconnects() {
        signIn("alice")
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pumpUntil { !FlyXMPP.isConnected() && ChatServer.signedIn == null }
        assertFalse(SdkLifecycleListener.isForeground())
        activity.start().resume()
        pumpUntil { connectionEvents.size == 3 }
        assertEquals(listOf("connected:alice", "disconnected:alice", "connected:alice"), connectionEvents)
        assertEquals(jid("alice"), ChatServer.signedIn)
    }
}
