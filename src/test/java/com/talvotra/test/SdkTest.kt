package com.talvotra.test

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.contus.xmpp.FlyXMPP
import com.talvotra.ChatSDK
import com.talvotra.FlyDatabase
import com.talvotra.GroupConfig
import com.talvotra.api.ChatConnectionListener
import com.talvotra.api.ChatConnectionManager
import com.talvotra.api.ChatManager
import com.talvotra.api.ChatSdkInitProvider
import com.talvotra.dao.DaoMaster
import com.talvotra.dao.DaoSession
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.ChatServer
import standin.RestServer
import standin.RestState

/**
 * Starts the SDK as its host does (the manifest's providers, then an activity in the foreground),
 * against the stand-in servers, and builds ChatSDK. Each user signed in through [signIn] keeps a
 * database of its own, as if on a device of its own, so two users can take turns.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected val domain = "chat.test"
    protected val licenseKey = "TestLicenceKey1"
    protected lateinit var baseUrl: String
    private val databases = HashMap<String, DaoSession>()
    protected val connectionEvents = ArrayList<String>()
    /** The app's activity, in the foreground once the SDK has started. */
    protected lateinit var activity: ActivityController<Activity>

    @Before
    fun startSdk() {
        if (System.getenv("SDK_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out
            com.contus.flycommons.LogMessage.enableDebugLogging(true)
        }
        ChatServer.reset()
        RestState.reset()
        setDaoSession(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talvotra.androidx-startup")
        Robolectric.setupContentProvider(ChatSdkInitProvider::class.java, "com.talvotra.chatsdkinitprovider")
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        baseUrl = RestServer.start()
        buildSdk()
    }

    @After
    fun stopServers() {
        if (FlyXMPP.isConnected()) ChatManager.disconnect()
        pump()
        RestServer.stop()
    }

    protected open fun buildSdk(): ChatSDK = ChatSDK.Builder()
        .setDomainBaseUrl(baseUrl)
        .setLicenseKey(licenseKey)
        .setGroupConfiguration(GroupConfig.Builder().enableGroupCreation(true).setMaximumMembersInAGroup(5)
            .onlyAdminCanAddOrRemoveMembers(true).build())
        .build()

    /** Android's part: binding to [cls] creates the service and hands over its binder. */
    protected fun <T : android.app.Service> serveService(cls: Class<T>): T {
        val app = RuntimeEnvironment.getApplication()
        val intent = android.content.Intent(app, cls)
        val service = Robolectric.buildService(cls, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, android.content.ComponentName(app, cls), service.onBind(intent))
        return service
    }

    protected fun jid(user: String) = "$user@$domain"

    /** Signs [user] in (signing out whoever is in), with that user's own database ([device] names another device of it). */
    protected fun signIn(user: String, password: String = "$user-secret", device: String = user) {
        if (FlyXMPP.isConnected()) {
            ChatManager.disconnect()
            pumpUntil { !FlyXMPP.isConnected() }
        }
        setDaoSession(database(device))
        val seen = connectionEvents.size
        ChatConnectionManager.initialize(user, password, domain, domain, 5222, recorder(user))
        if (user.isNotEmpty() && password.isNotEmpty()) pumpUntil { connectionEvents.drop(seen).contains("connected:$user") }
        pump()
    }

    /** Sends the app to the background (the SDK disconnects) and takes [user]'s device, logged in but not
     *  connected, as a push finds it; [toForeground] brings the app back, which connects. */
    protected fun inBackground(user: String) {
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        pumpUntil { !FlyXMPP.isConnected() }
        setDaoSession(database(user))
        ChatConnectionManager.initialize(user, "$user-secret", domain, domain, 5222, recorder(user))
        pump()
    }

    protected fun toForeground() {
        val seen = connectionEvents.size
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        pumpUntil { connectionEvents.drop(seen).any { it.startsWith("connected:") } }
        pump()
    }

    /** The process lifecycle the SDK follows (it stays with the first test's app, so it is driven here). */
    private val process get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    private fun recorder(user: String) = object : ChatConnectionListener {
        override fun onConnected() { connectionEvents.add("connected:$user") }
        override fun onDisconnected() { connectionEvents.add("disconnected:$user") }
        override fun onConnectionNotAuthorized() { connectionEvents.add("notAuthorized:$user") }
    }

    private fun database(device: String) = databases.getOrPut(device) {
        val db = DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "$device.db").writableDb
        DaoMaster(db).newSession(IdentityScopeType.None)
    }

    private fun setDaoSession(session: DaoSession?) {
        FlyDatabase::class.java.getDeclaredField("daoSession").apply { isAccessible = true }.set(null, session)
        // ChatManager.init took the session there was at start; a device of its own has only its own.
        session?.let { ChatManager.daoSession = it }
    }

    /** Runs the main looper and the stand-in server until both are idle. */
    protected fun pump() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            ChatServer.awaitIdle()
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            ChatServer.awaitIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMs ms")
    }
}
