/*
 * Drives the chat SDK's XMPP session. initialize stores credentials and server settings in
 * preferences. prepareXMPPConnection reads them back, builds ConnectionSettings and calls
 * connectToXMPPServer, and a successful connect leads to loginToXMPPServer and then a delayed
 * connected broadcast. Three AtomicBooleans guard the prepare, connect and login stages so
 * overlapping requests from different coroutines are dropped rather than run twice, and disconnect
 * clears all three. Results reach the single listener from initialize or connect plus every
 * registered listener on the UI thread, while a not-authorized result clears preferences and
 * redirects to the start activity.
 */
package com.talvotra.api

import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.TAG
import com.contus.flycommons.runOnUiThread
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.chat.models.ConnectionSettings
import com.talvotra.utils.ChatUtilsOperations
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation class for the connection related APIs.
 */
object ChatConnectionManager {

    /**
     * Connection listener used to initialize the chat connection
     */
    private var initializeConnectionListener: ChatConnectionListener? = null

    /**
     * Chat Connection listeners used for connection callbacks
     */
    private val chatConnectionListeners = LinkedHashSet<ChatConnectionListener>(4)

    /**
     * Connecting variable states the xmpp connecting status
     */
    private var isConnecting = AtomicBoolean(false)

    /**
     * isXMPPPreparing variable states whether xmpp connection preparation is in progress or not
     */
    private var isXMPPPreparing = AtomicBoolean(false)

    /**
     * isAuthenticating variable states the xmpp login status
     */
    private var isAuthenticating = AtomicBoolean(false)

    /**
     * Scope for executing connection tasks on the IO dispatcher
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * This method will initialize the chat connection
     * @param userName chat sdk username
     * @param secretKey secret key for chat connection
     * @param xmppDomain encoded xmpp domain name
     * @param xmppHost encoded xmpp host name
     * @param xmppPort xmpp port to connect chat
     * @param chatConnectionListener connection listener for status callbacks
     */
    @JvmStatic
    fun initialize(
        userName: String,
        secretKey: String,
        xmppDomain: String,
        xmppHost: String,
        xmppPort: Int,
        chatConnectionListener: ChatConnectionListener? = null
    ) {
        // This is the single listener slot that every notifyConnection method calls before the
        // registered set, and connect may replace it later.
        initializeConnectionListener = chatConnectionListener
        // The login flag must be stored, because prepareXMPPConnection returns early while it is
        // false.
        Prefs.save("is_logged_in", true)
        // A resource is generated here only when none is stored, but prepareXMPPConnection still
        // replaces it with a fresh random string on every preparation.
        var resource = SharedPreferenceManager.instance.getString("resource")
        if (resource.isNullOrEmpty()) {
            resource = ChatUtilsOperations().generateRandomString()
            SharedPreferenceManager.instance.storeString("resource", resource)
        }
        // These values go into preferences because prepareXMPPConnection reads them from there,
        // not from these parameters. The port is stored as an Int and read back with getInt.
        Prefs.save("username", userName)
        Prefs.save("password", secretKey)
        Prefs.save("xmppDomain", xmppDomain)
        Prefs.save("xmppHost", xmppHost)
        Prefs.save("xmppPort", xmppPort)
        // The sender JID is derived from the username just saved, so this write must come after
        // the username write.
        Prefs.save(
            "sender_user_jid",
            FlyUtils.getJid(Prefs.getString("username"))
        )
        // A session that is already connected and authenticated reports success straight to the
        // given listener and is not reconnected.
        if (FlyXMPP.isConnectedAndAuthenticated()) {
            chatConnectionListener?.onConnected()
        } else {
            ChatManager.connect(chatConnectionListener)
        }
    }

    /**
     * Method to clear the connection listener
     */
    internal fun closeChatConnectionListener() {
        initializeConnectionListener = null
    }

    /**
     * Method used to connect to xmpp server
     * @param chatConnectionListener listener for connection callbacks
     */
    internal fun connect(chatConnectionListener: ChatConnectionListener? = null) {
        // A null argument keeps the listener set by initialize, so a reconnect request without a
        // listener does not drop it.
        if (chatConnectionListener != null) initializeConnectionListener = chatConnectionListener
        // The SupervisorJob keeps a failure in one launched task from cancelling the scope's other
        // tasks.
        serviceScope.launch { prepareXMPPConnection() }
    }

    /**
     * Method to register the connection listener
     *  @param chatConnectionListener listener used for connection callbacks
     */
    @JvmStatic
    fun addChatConnectionListener(chatConnectionListener: ChatConnectionListener) {
        // The set is a LinkedHashSet, so adding the same instance twice keeps one entry and
        // callbacks run in registration order.
        chatConnectionListeners.add(chatConnectionListener)
    }

    /**
     * Method to remove the connection listener
     *  @param detachListener listener used for connection callbacks to remove
     */
    @JvmStatic
    fun removeChatConnectionListener(detachListener: ChatConnectionListener) {
        // The scan only checks whether any registered listener has the same runtime class as the
        // argument. The removal then uses the set's own equality on detachListener.
        var index = -1
        for ((count, listener) in chatConnectionListeners.withIndex()) {
            if (listener::class.java == detachListener::class.java) {
                index = count
                break
            }
        }
        if (index > -1) {
            chatConnectionListeners.remove(detachListener)
            LogMessage.d(
                ChatEventsManager.TAG,
                "detachGroupEventsListener called from class " + detachListener.javaClass.name
            )
        }
    }

    /**
     * Method to notify on connection success
     */
    internal fun notifyConnectionConnected() {
        // Callbacks are posted to the UI thread, and the initialize listener is always told before
        // the registered listeners.
        runOnUiThread {
            initializeConnectionListener?.onConnected()
            for (connectionListener in chatConnectionListeners) {
                connectionListener.onConnected()
            }
        }
    }

    /**
     * Method to notify on connection disconnect
     */
    internal fun notifyConnectionDisconnected() {
        runOnUiThread {
            initializeConnectionListener?.onDisconnected()
            for (connectionListener in chatConnectionListeners) {
                connectionListener.onDisconnected()
            }
        }
    }

    /**
     * Method to notify on user not authorized on chat connection
     */
    internal fun notifyConnectionNotAuthorized() {
        runOnUiThread {
            initializeConnectionListener?.onConnectionNotAuthorized()
            for (connectionListener in chatConnectionListeners) {
                connectionListener.onConnectionNotAuthorized()
            }
        }
    }

    /**
     * Method to prepare for new xmpp connection
     */
    internal suspend fun prepareXMPPConnection() {
        LogMessage.v(TAG, "prepareXMPPConnection()")

        // The compare-and-set lets one caller through. In this code the flag is cleared on the
        // not-logged-in exit below, by disconnect, and when connectToXMPPServer skips a duplicate
        // request.
        if (isXMPPPreparing.compareAndSet(false, true).not()) {
            LogMessage.d(
                TAG,
                "Skipping preparation request, since previous preparation request is in progress"
            )
            return
        }

        var resource = SharedPreferenceManager.instance.getString("resource")

        // The guard is released before returning, so a later call can try again once initialize
        // has stored the flag.
        if (SharedPreferenceManager.instance.getBoolean("is_logged_in").not()) {
            LogMessage.d(TAG, "IS_LOGGED_IN is false")
            isXMPPPreparing.set(false)
            return
        }

        LogMessage.d(TAG, "Preparing XMPP connection")

        // Settings come from the preferences written by initialize, so the last values passed to
        // initialize apply to every reconnect.
        val connectionSettings = ConnectionSettings()
        connectionSettings.xmppDomain =
            SharedPreferenceManager.instance.getString("xmppDomain")
        connectionSettings.xmppHost =
            SharedPreferenceManager.instance.getString("xmppHost")
        connectionSettings.xmppPort =
            SharedPreferenceManager.instance.getInt("xmppPort")
        connectionSettings.userName = SharedPreferenceManager.instance.getString("username")
        val password = SharedPreferenceManager.instance.getString("password")

        // The password and the current time in milliseconds go into a JSON object. A JSONException
        // only prints its trace, and the object keeps whatever fields were put before it.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("password", password)
            jsonObject.put("currentTimestamp", System.currentTimeMillis())
        } catch (jwtAuthException: JSONException) {
            jwtAuthException.printStackTrace()
        }
        val jsonObjectString = jsonObject.toString()

        val licenseKey = Prefs.getString("licenseKey")
        val secretKeyForAES = FlyUtils.keyText(licenseKey, 3)
        // A non-trial licence sends the JSON encrypted with a key derived from the licence key,
        // while a trial licence sends the stored password unchanged.
        val encryptedString =
            if (Prefs.getBoolean("is_trial_licence_key").not()) FlyUtils.encryptString(
                jsonObjectString,
                secretKeyForAES
            )
            else password
        connectionSettings.password = encryptedString

        // A fresh random resource is generated and stored on each preparation, so every new
        // connection uses a different resource.
        resource = ChatUtilsOperations().generateRandomString()
        SharedPreferenceManager.instance.storeString("resource", resource)
        connectionSettings.xmppResource = resource

        FlyXMPP.initialize(connectionSettings)
        // The reply timeout is given in milliseconds, so 20000L is 20 seconds.
        FlyXMPP.setReplyTimeOut(20000L)
        setupConnectionListener()

        // These set class-wide defaults for stream management and its resumption, which
        // XMPPTCPConnection applies to connections created after this call.
        XMPPTCPConnection.setUseStreamManagementDefault(true)
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true)
        FlyXMPP.setIsRosterLoadedAtLogin()
        FlyXMPP.enableAutomaticReconnection()
        ChatEventsManager.setupChatEventListeners()
        connectToXMPPServer()
    }

    /**
     * Method to set xmpp setup connection listener
     */
    private fun setupConnectionListener() {
        // A new listener is added on every preparation. Both normal and error closes are forwarded
        // as a disconnect to all SDK listeners, while connected and authenticated are only logged.
        FlyXMPP.addConnectionListener(object : ConnectionListener {
            override fun connected(connection: XMPPConnection?) {
                LogMessage.d(TAG, "connected")
            }

            override fun authenticated(connection: XMPPConnection?, resumed: Boolean) {
                LogMessage.d(TAG, "authenticated")
            }

            override fun connectionClosed() {
                LogMessage.d(TAG, "connectionClosed")
                notifyConnectionDisconnected()
            }

            override fun connectionClosedOnError(e: Exception?) {
                LogMessage.d(TAG, "connectionClosedOnError")
                notifyConnectionDisconnected()
            }
        })
    }

    /**
     * Initiates connection to the xmpp server
     * If connection success then further login process handled, if not checked for not authorized
     * and disconnect the connection with sdk
     */
    internal suspend fun connectToXMPPServer() {
        LogMessage.d(TAG, "connectToXMPPServer()")

        // A duplicate connect request also clears isXMPPPreparing so later preparations are not
        // blocked. In this code isConnecting itself is cleared only by disconnect.
        if (isConnecting.compareAndSet(false, true).not()) {
            isXMPPPreparing.set(false)
            LogMessage.d(
                TAG,
                "Skipping connection request, since previous connection request is in progress"
            )
            return
        }

        // On success the flow moves on to login. A disconnect resets all guards through
        // disconnect, and not-authorized runs the logout path.
        withContext(Dispatchers.IO) {
            FlyXMPP.connect(object : com.contus.xmpp.chat.listener.ChatConnectionListener {
                override fun onConnected() {
                    LogMessage.d(TAG, "connection established")
                    loginToXMPPServer()
                }

                override fun onDisconnected() {
                    LogMessage.d(TAG, "connection disconnected")
                    disconnect()
                }

                override fun onNotAuthorized() {
                    LogMessage.d(TAG, "connection not authorized")
                    handleConnectionNotAuthorized()
                }
            })
        }
    }

    /**
     * Method to connect to new login state
     */
    internal suspend fun establishXMPPTCPConnection() {
        LogMessage.v(TAG, "establishXMPPTCPConnection()")

        // A down socket with no connect running triggers a reconnect. A connected but
        // unauthenticated session with no login running repeats only the login step, and any other
        // state does nothing.
        if (FlyXMPP.isConnected().not() && !isConnecting.get()) {
            connectToXMPPServer()
            return
        }

        if (FlyXMPP.isConnected() && FlyXMPP.isAuthenticated().not() && !isAuthenticating.get()) {
            loginToXMPPServer()
            return
        }
    }

    /**
     * Initiates login to the xmpp server
     * If login success then login callback will called, if not checked for not authorized and
     * disconnect the connection with sdk
     */
    internal fun loginToXMPPServer() {
        LogMessage.v(TAG, "loginToXMPPServer()")

        serviceScope.launch {
            // Concurrent logins are dropped. The flag is reset just below when the connection
            // turns out to be down, and otherwise by disconnect.
            if (isAuthenticating.compareAndSet(false, true).not()) {
                LogMessage.d(
                    TAG,
                    "Skipping login request, since previous login request is in progress"
                )
                return@launch
            }

            // With no connection the request falls back to the connect stage, whose success
            // callback calls login again.
            if (FlyXMPP.isConnected().not()) {
                isAuthenticating.set(false)
                connectToXMPPServer()
                return@launch
            }

            FlyXMPP.login(object : com.contus.xmpp.chat.listener.ChatConnectionListener {
                override fun onConnected() {
                    // An exception from loginCallback disconnects the session and is then checked
                    // for a SASL authorization failure.
                    try {
                        loginCallback()
                    } catch (e: Exception) {
                        disconnect()
                        handleUserAuthorization(e)
                        LogMessage.d(TAG, "login exception $e")
                    }
                }

                override fun onDisconnected() {
                    disconnect()
                    LogMessage.d(TAG, "login disconnected")
                }

                override fun onNotAuthorized() {
                    disconnect()
                    handleConnectionNotAuthorized()
                    LogMessage.d(TAG, "login not authorized - disconnect")
                }
            })
        }
    }

    /**
     * Method to handle an authorization failure reported by a login exception
     */
    internal fun handleUserAuthorization(e: Exception) {
        // Every exception disconnects the session. Only a SASLErrorException from the DIGEST-MD5
        // or PLAIN mechanism with failure string "not-authorized" goes on to the logout path.
        disconnect()
        if (e is SASLErrorException) {
            val saslErrorException = e
            LogMessage.d(
                TAG,
                "handleUserAuthorization saslErrorException:$saslErrorException"
            )
            if (saslErrorException.mechanism.contains("DIGEST-MD5") ||
                saslErrorException.mechanism.contains("PLAIN")
            ) {
                val sASLFailure = saslErrorException.saslFailure
                if ("not-authorized" == sASLFailure.saslErrorString) {
                    LogMessage.d(TAG, "handleUserAuthorization logout called")
                    handleConnectionNotAuthorized()
                }
            }
        }
    }

    /**
     * Method to handle connection not authorized case
     */
    fun handleConnectionNotAuthorized() {
        // Automatic reconnection is disabled first, before preferences are cleared. Listeners get
        // onConnectionNotAuthorized before the connection is cleared, then the profile listener gets
        // onLoggedOut and the app goes to its start activity.
        FlyXMPP.disableAutomaticReconnection()
        FlyCore.clearAllPreferenceAndLogoutFromChatSDK()
        notifyConnectionNotAuthorized()
        FlyXMPP.clearConnection()
        val profileEventsListener = ChatEventsManager.profileEventsListener
        profileEventsListener?.onLoggedOut()
        FlyCore.redirectToStartActivity()
    }

    /**
     *This method will be called when the call back from SDK is success
     */
    internal fun loginCallback() {
        LogMessage.d(TAG, "login success")
        try {
            // The connected broadcast waits 1000 ms on a Timer thread, and
            // notifyConnectionConnected then posts it to the UI thread. The Timer is not kept, so
            // the delay cannot be cancelled.
            val timer = Timer()
            timer.schedule(1000L) {
                notifyConnectionConnected()
                timer.cancel()
            }
        } catch (e: Exception) {
            LogMessage.e(e)
        }
    }

    /**
     * Method to disconnect from current connection state
     */
    internal fun disconnect() {
        LogMessage.d(TAG, "disconnect()")
        // All three guards are cleared synchronously before the disconnect is launched, so a new
        // prepare, connect or login can start while the old connection is still closing.
        FlyXMPP.disableAutomaticReconnection()
        isXMPPPreparing.set(false)
        isConnecting.set(false)
        isAuthenticating.set(false)
        LogMessage.v(TAG, "call FlyXMPP.disconnect()")
        // These callbacks only log and do not notify SDK listeners themselves.
        serviceScope.launch {
            FlyXMPP.disconnect(object : com.contus.xmpp.chat.listener.ChatConnectionListener {
                override fun onConnected() {
                    LogMessage.d(TAG, "Connected")
                }

                override fun onDisconnected() {
                    LogMessage.d(TAG, "Disconnected")
                }

                override fun onNotAuthorized() {
                    LogMessage.d(TAG, "Not authorized")
                }
            })
        }
    }

}
