/*
 * Checks the SDK's call plumbing against ChatServer and RestState. Group call messages sent
 * through OutgoingMessageHandler are recorded per room and, once each named user signs in, become
 * start intents for WebRtcCallService on that user's side. The call feature check follows the
 * Features that RestState hands out with the configuration. Call logs go through FlyNetwork, are
 * stored in the callLogsDao, and are synced and deleted there. The answer helper turns any
 * FlyCallback request into a blocking Boolean.
 */
package com.talvotra.calls

import android.content.Intent
import com.contus.flycommons.FeaturesList
import com.contus.flycommons.Features
import com.contus.flycommons.FlyCallback
import com.contus.flycommons.SharedPreferenceManager
import com.contus.webrtc.GroupCallDetails
import com.contus.webrtc.WebRtcCallService
import com.contus.webrtc.api.CallFeatureAvailabilityListener
import com.contus.webrtc.api.CallManager
import com.talvotra.FlyDatabase
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyComposer
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.network.FlyNetwork
import com.talvotra.model.CallLogs
import com.talvotra.service.OutgoingMessageHandler
import com.talvotra.test.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.ChatServer
import standin.RestState

class CallsTest : SdkTest() {
    /**
     * Only the room and the status vary between messages; the link is derived from the room, so
     * room1 gives "link-room1".
     */
    private fun call(room: String, status: String) =
        GroupCallDetails(room, "", "video", "onetomany", "1700000000", "", "", status, jid("alice"), "link-$room", "")

    /** The call service intents the SDK started, as (action, extras) of the call library's service. */
    private fun callIntents(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .filter { it.component?.className == WebRtcCallService::class.java.name }.toList()

    /**
     * Passes a callback that keeps only the success flag, then waits until that flag is set.
     */
    private fun answer(request: (FlyCallback) -> Unit): Boolean {
        var ok: Boolean? = null
        request(FlyCallback { success, _, _ -> ok = success })
        pumpUntil { ok != null }
        return ok!!
    }

    @Test
    fun callAndInviteMessagesStartTheCallServiceOfTheUsersTheyName() {
        signIn("alice")
        // Alice sends CALLING to bob, then INVITEUSERS naming bob and inviting carol, then
        // DISCONNECTED with both lists empty.
        OutgoingMessageHandler.sendGroupCallMessageToServer(call("room1", "CALLING"), listOf(jid("bob")), emptyList())
        OutgoingMessageHandler.sendGroupCallMessageToServer(call("room1", "INVITEUSERS"), listOf(jid("bob")), listOf(jid("carol")))
        OutgoingMessageHandler.sendGroupCallMessageToServer(call("room1", "DISCONNECTED"), emptyList(), emptyList())
        pump()
        // ChatServer records everyone the room has touched: the caller, the called user and the
        // invited one.
        assertEquals(setOf(jid("alice"), jid("bob"), jid("carol")), ChatServer.calls["room1"])
        // Called only for its side effect: it drains the intents started so far, so the next call
        // sees only those started after bob signs in.
        callIntents()
        signIn("bob")
        val toBob = callIntents()
        // Bob receives all three statuses, in the order they were sent.
        assertEquals(listOf("CALLING", "INVITEUSERS", "DISCONNECTED"), toBob.map { it.getStringExtra("call_status_message") })
        assertTrue(toBob.all { it.getStringExtra("room_id") == "room1" })
        // The CALLING intent names only bob among call_users.
        assertEquals(jid("bob"), toBob[0].getStringArrayListExtra("call_users")!!.single())
        // Receiving the call also leaves bob with alice's profile stored.
        assertNotNull(ContactManager.getProfileDetails(jid("alice")))
        signIn("carol")
        // Carol's first intent is the invite, carrying her jid in call_invite_users.
        val invite = callIntents().first()
        assertEquals(listOf(jid("carol")), invite.getStringArrayListExtra("call_invite_users"))
        assertEquals("room1", invite.getStringExtra("room_id"))
    }

    @Test
    fun callFeatureCheckFollowsTheLicensedFeatures() {
        // The features must be set before signIn so the configuration fetch returns them:
        // one-to-one on, group off.
        RestState.features = Features().apply { setOneToOneCallEnabled(true); setGroupCallEnabled(false) }
        signIn("alice")
        assertTrue(answer { FlyNetwork.getConfigurationSettings(it) })
        // The call SDK flag and the service class are set by hand so the feature check can run in
        // this test.
        SharedPreferenceManager.instance.storeBoolean("call_sdk_initialized", true)
        ChatManager.callService = WebRtcCallService::class.java
        // Reads CallManager's private static featureListener by reflection to call its check
        // directly.
        val check = ReflectionHelpers.getStaticField<CallFeatureAvailabilityListener>(CallManager::class.java, "featureListener")
        assertTrue(check.validateCallFeatureAvailability(FeaturesList.ONE_TO_ONE_CALL))
        assertFalse(check.validateCallFeatureAvailability(FeaturesList.GROUP_CALL))
    }

    @Test
    fun callLogsSentFetchedSyncedAndDeleted() {
        signIn("alice")
        val dao = FlyDatabase.getDaoSession().callLogsDao
        // Two logs are sent; fetching them with 0 then stores both locally, each keyed by its room
        // with the state that was sent.
        assertTrue(answer { FlyNetwork.sendCallLog("room1", "socket1", "audio", jid("bob"), "ended", it) })
        assertTrue(answer { FlyNetwork.sendCallLog("room2", "socket2", "video", jid("bob"), "missed", it) })
        assertTrue(answer { FlyNetwork.getCallLogs(0, it) })
        assertEquals(mapOf("room1" to "ended", "room2" to "missed"), dao.loadAll().associate { it.roomId to it.callState })
        // Room3 exists only locally until it is synced.
        val local = CallLogs().apply { roomId = "room3"; fromUser = jid("alice"); toUser = jid("bob"); callState = "ended" }
        dao.insert(local)
        local.isSync = true
        assertTrue(answer { FlyNetwork.syncCallLogs(FlyComposer.buildCallLogSyncRequestData(listOf(local)), hashMapOf("unSyncedCallLogs" to listOf(local)), it) })
        // load takes the room id as the key; the row now reads as synced.
        assertTrue(dao.load("room3").isSync)
        assertTrue(answer { FlyNetwork.deleteCallLog(listOf("room1"), it) })
        // Deleting room1 removes it locally and from RestState's list, while the server's list
        // still holds only room2.
        assertEquals(setOf("room2", "room3"), dao.loadAll().map { it.roomId }.toSet())
        assertEquals(listOf("room2"), RestState.callLogs.map { it.roomId })
        // An empty list deletes every remaining local log.
        assertTrue(answer { FlyNetwork.deleteCallLog(emptyList(), it) })
        assertTrue(dao.loadAll().isEmpty())
    }
}
