/*
 * Central SDK singleton. init builds the Dagger components, opens the database, starts Smack and
 * registers the process lifecycle observer. Every other method assumes init has run, because
 * applicationContext and daoSession are lateinit. Connection calls check network, stored
 * credentials, the logged-in flag and foreground state before handing off to
 * ChatConnectionManager. Message operations (starring, deleting, recalling, clearing, forwarding,
 * read receipts) change the local database first, then either send an XMPP request when connected
 * or store an offline action under a fixed action key. getMessageActions shares object-level flag
 * fields with its helpers and resets them on each call, while the host setters persist
 * configuration to Prefs.
 */
package com.talvotra.api

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.contus.flycommons.ChatTypeEnum
import com.contus.flycommons.Constants
import com.contus.flycommons.Features
import com.contus.flycommons.FeaturesList
import com.contus.flycommons.FlyCommons
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.Prefs
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.di.component.BaseComponent
import com.contus.flycommons.di.component.DaggerBaseComponent
import com.contus.flycommons.exception.FlyException
import com.contus.flycommons.models.ForwardMessage
import com.contus.flynetwork.di.DaggerNetworkComponent
import com.contus.flynetwork.di.NetworkComponent
import com.contus.webrtc.WebRtcCallService
import com.contus.webrtc.api.CallManager
import com.contus.xmpp.FlyXMPP
import com.contus.xmpp.StanzaResponseListener
import com.contus.xmpp.chat.listener.TypingStatusListener
import com.talvotra.AppUtils
import com.talvotra.dao.DaoSession
import com.talvotra.FlyDatabase
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.SdkLifecycleListener
import com.talvotra.api.broadcast.BroadcastManager
import com.talvotra.api.contacts.ContactManager
import com.talvotra.api.models.ChatMessage
import com.talvotra.api.models.MessageActions
import com.talvotra.api.notification.PushNotificationManager
import com.talvotra.di.components.DaggerSdkComponent
import com.talvotra.di.components.SdkComponent
import com.talvotra.model.Message
import com.talvotra.model.Recent
import com.talvotra.model.Roster
import com.talvotra.service.UserOperations
import com.talvotra.utils.ChatUtils
import com.talvotra.utils.ForwardApiUtils
import com.talvotra.utils.MediaChecker
import com.talvotra.utils.MediaMessageSegregator
import com.talvotra.utils.Utils

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.properties.Delegates

import org.jivesoftware.smack.android.AndroidSmackInitializer
import org.jivesoftware.smackx.chatstates.ChatState

/**
 * This class processes the messages and group statuses to be been sent or to be received and updates
 * the same in the local database.
 */
@SuppressLint("StaticFieldLeak")
object ChatManager {

    /**
     * TAG
     */
    private val TAG = ChatManager::class.java.simpleName

    /**
     * Exception handler for coroutines.
     */
    private val exceptionHandler =
        CoroutineExceptionHandler { _, exception -> println("Coroutine Exception ChatManager:  ${exception.printStackTrace()}") }

    /**
     * Context to access from other functions
     */
    lateinit var applicationContext: Context

    /**
     * Represents the current user's jid for which the one to one chat is active. Then message
     * notification from the user will not be shown.
     */
    private var ongoingChatUserJid = ""

    /**
     * <p>
     * Static variable used to check if an activity has started if the particular activity needs some activity result to be
     * passed as a result of that activity.
     * <p/>
     */
    var isActivityStartedForResult = false

    /**
     * Daoclass to access database easily
     */
    @JvmStatic
    lateinit var daoSession: DaoSession

    /**
     * FileProvider authority of chat module.
     */
    lateinit var fileProviderAuthority : String

    /**
     * Represents the state of the chat in the chatPage.
     */
    private val chatStates = HashMap<String, ChatState>()

    /**
     * Country Code of the current logged in user.
     */
    private var countryCode = FlyExtensions.emptyStringFE()
    /**
     * Weather the media file should be encrypted.
     */
    private var mediaEncryptionEnabled = false

    /**
     * Holds the last name accepted by setUserProfileName; the same value is saved under
     * "profile_name", which is what getUserProfileName returns.
     */
    private var profileName = FlyExtensions.emptyStringFE()

    /**
     * Host-supplied activity class; this object only stores it and is null until the host assigns
     * it.
     */
    @JvmStatic
    var startActivity: Class<*>? = null

    /**
     * Host-supplied activity class, null until assigned; nothing in this object reads it.
     */
    @JvmStatic
    var pinActivity: Class<*>? = null

    @JvmStatic
    var biometricActivty: Class<*>? = null

    /**
     * Built by initializeSdkComponent during init; being lateinit, reading it before init throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var sdkComponent: SdkComponent

    /**
     * Built alongside sdkComponent in initializeSdkComponent from the same application context.
     */
    @JvmStatic
    lateinit var baseComponent: BaseComponent

    /**
     * Third component built in initializeSdkComponent; like the other two it is replaced on every
     * init call.
     */
    @JvmStatic
    lateinit var networkComponent: NetworkComponent

    /**
     * The flags from here to canShowReport are scratch state for getMessageActions and its
     * helpers. Delegates.notNull makes any read before getMessageActions assigns them throw
     * IllegalStateException, and because they live on the object, overlapping calls would share
     * them.
     */
    private var containsRecalled by Delegates.notNull<Boolean>()

    /**
     * Each can…/can…Set pair works as a latch: the first message that rules an action out sets the
     * value false and the Set flag true, so later messages in the selection are not checked again
     * for that action.
     */
    private var canBeStarred by Delegates.notNull<Boolean>()

    private var canBeStarredSet by Delegates.notNull<Boolean>()

    private var canBeUnStarred by Delegates.notNull<Boolean>()

    private var canBeUnStarredSet by Delegates.notNull<Boolean>()

    private var canBeShared by Delegates.notNull<Boolean>()

    private var canBeSharedSet by Delegates.notNull<Boolean>()

    private var canBeForwarded by Delegates.notNull<Boolean>()

    private var canBeForwardedSet  by Delegates.notNull<Boolean>()

    private var canBeCopied  by Delegates.notNull<Boolean>()

    private var canBeCopiedSet  by Delegates.notNull<Boolean>()

    /**
     * Reply, info and report have no latch: they start true and are narrowed only by the
     * single-message checks or forced off for multi-selection.
     */
    private var canBeReplied  by Delegates.notNull<Boolean>()

    private var canShowInfo  by Delegates.notNull<Boolean>()

    private var canShowReport  by Delegates.notNull<Boolean>()

    /**
     * Null until setMediaNotificationHelper is called; getMediaNotificationHelper hands it back
     * unchanged.
     */
    internal var mediaNotificationHelper: MediaNotificationHelper? = null

    /**
     * Null until setAdminBlockHelper is called.
     */
    internal var adminBlockHelper: AdminBlockHelper? = null

    /**
     * Null until setAvailableFeaturesCallback is called.
     */
    private var availableFeaturesCallback: AvailableFeaturesCallback? = null

    /**
     * Backing field for callService; null means the default WebRtcCallService class is reported.
     */
    private var callServiceClass: Class<*>? = null

    /**
     * Call service class, defaults to [WebRtcCallService] when not set.
     */
    @JvmStatic
    var callService: Class<*>?
        get() {
            // When no class was assigned, or null was assigned, the getter falls back to
            // WebRtcCallService, so it never returns null despite the nullable type.
            return callServiceClass ?: WebRtcCallService::class.java
        }
        set(value) {
            callServiceClass = value
            // Re-running initCallValidation registers a fresh CallFeatureValidator with
            // CallManager whenever the class changes, but only once "call_sdk_initialized" is
            // already true.
            initCallValidation()
        }


    /**
     * Stored by setSettingsActivity; null until set.
     */
    private var settingsActivity: Class<*>? = null

    /**
     * Stored by setMediaActivity; null until set.
     */
    private var mediaActivityClass: Class<*>? = null
    /**
     * onGoingChatUserJid.
     */

    @JvmStatic
    var onGoingChatUser: String
        get() = ongoingChatUserJid
        set(value) {
            // The initial value is an empty string, and the setter accepts any string without
            // checking it as a jid.
            ongoingChatUserJid = value
        }

    /**
     * Initializes the SDK components, the database, the lifecycle observer and the call validation.
     *
     * @param context Application context to access from other functions.
     */
    fun init(context: Context) {
        // ChatManager keeps this context for its whole lifetime, so the application context is
        // preferred; the Elvis falls back to the passed context only when none is returned.
        this.applicationContext = context.applicationContext  ?: context
        FlyCommons.initialize(context)

        // Must follow the assignment of applicationContext, because each Dagger builder receives
        // that field.
        initializeSdkComponent()

        // Smack is initialized here, before connect or makeXMPPConnection can open an XMPP
        // connection.
        AndroidSmackInitializer.initialize(context)

        // daoSession is assigned here; deleteAllTables and any other user of it fail with
        // UninitializedPropertyAccessException if init has not run.
        daoSession = FlyDatabase.getDaoSession()
        FlyDatabase.insertDefaultValuesIntoDatabase()

        // Writes default offset values only while the offset flag is unset; see
        // setDefaultTimeOffset.
        setDefaultTimeOffset()

        // Registers SdkLifecycleListener with the process lifecycle; connect and
        // makeXMPPConnection refuse to connect unless SdkLifecycleListener.isForeground is true.
        ProcessLifecycleOwner.get().lifecycle.addObserver(SdkLifecycleListener())
        // Built from the host package name, e.g. package com.example.app gives
        // com.example.app.chat.file.provider.
        fileProviderAuthority = context.packageName +".chat.file.provider"
        // Every init turns debug logging off, so a host that wants logs must call
        // enableDebugLogging(true) after init, not before.
        enableDebugLogging(false)
        PushNotificationManager.checkAndUpdateFcmToken()
        // Registers the call feature listener only if the call SDK flag is already set; the
        // callService setter repeats this step.
        initCallValidation()
    }

    /**
     * True once init has assigned applicationContext; it says nothing about the database or the
     * connection.
     */
    fun isInitialised() = ChatManager::applicationContext.isInitialized

    /**
     * Initialize the component for dependency injection process.
     */
    private fun initializeSdkComponent() {
        LogMessage.v(TAG, "component initialization")
        // All three components are rebuilt on every init call, replacing any instances from an
        // earlier call.
        sdkComponent = DaggerSdkComponent.builder().applicationContext(applicationContext).build()
        baseComponent = DaggerBaseComponent.builder().applicationContext(applicationContext).build()
        networkComponent = DaggerNetworkComponent.builder().applicationContext(applicationContext).build()
    }

    /**
     * Set default time offset
     */
    private fun setDefaultTimeOffset() {

        val isTimeOffsetSet = SharedPreferenceManager.instance.getBoolean("time_offset_set")

        if (!isTimeOffsetSet) {
            // Defaults are a "+" sign and a value of 0. This method never sets "time_offset_set",
            // so while that flag stays false every init rewrites these two values.
            SharedPreferenceManager.instance.storeString("time_offset", "+")
            SharedPreferenceManager.instance.storeInt("time_offset_value", 0)
        }
    }

    /**
     * Close XMPP connections that are connected
     *
     * @return is connection closed or not
     */
    @JvmStatic
    fun closeXMPPConnection(): Boolean {
        LogMessage.v(TAG, "closeXMPPConnection() set IS_LOGOUT -> true")
        // Marks the session as logged out before the asynchronous disconnect, so the flag is set
        // even if the coroutine has not yet run.
        Prefs.save("is_logout", true)
        // Launched without exceptionHandler; disconnect itself launches another coroutine, so the
        // actual close happens two hops later.
        GlobalScope.launch {
            disconnect()
        }
        // Always returns true; the result only means the disconnect was scheduled.
        return true
    }

    /**
     * Disconnect  XMPP connections
     *
     * @return boolean
     */
    @JvmStatic
    fun disconnect(): Boolean {
        LogMessage.v(TAG, "disconnect() set IS_LOGOUT -> true")
        // Same logout flag as closeXMPPConnection, written through Prefs, whereas connect and
        // makeXMPPConnection clear it through SharedPreferenceManager.
        Prefs.save("is_logout", true)
        GlobalScope.launch {
            // ChatConnectionManager.disconnect runs on a GlobalScope coroutine, so the returned
            // true does not reflect its outcome.
            ChatConnectionManager.disconnect()
        }
        return true
    }

    /**
     * Make XMPP connection only if the app is already logged in
     */
    @JvmStatic
    fun makeXMPPConnection(): Boolean {
        // Throws a plain Exception, not FlyException, when init has not run.
        LogMessage.i(TAG, "makeXMPPConnection() set IS_LOGOUT -> false")
        when {
            ::applicationContext.isInitialized.not() -> throw Exception("ChatManager.init() should be called first")

            else -> {
                // The logout flag is cleared before the checks below, so even a call that returns
                // false leaves "is_logout" false.
                SharedPreferenceManager.instance.storeBoolean("is_logout", false)
                val userName = SharedPreferenceManager.instance.getString("username")
                val password = SharedPreferenceManager.instance.getString("password")
                when {
                    // Checks run in this order and the first failing one decides the result: no
                    // network, then a missing username or password, then not logged in.
                    !AppUtils.isNetConnected(applicationContext) -> {
                        LogMessage.e(TAG, "makeXMPPConnection: no internet connection")
                        return false
                    }
                    userName.isEmpty() || password.isEmpty() -> {
                        LogMessage.e(TAG, "makeXMPPConnection: username or password is empty")
                        return false
                    }
                    !SharedPreferenceManager.instance.getBoolean("is_logged_in") -> {
                        LogMessage.e(TAG, "makeXMPPConnection: SharedPreferenceManager.IS_LOGGED_IN is false")
                        return false
                    }
                    // Example: already authenticated gives false; not authenticated with the app
                    // in the foreground calls connect() and returns true. connect() repeats the
                    // same checks, and its own result is discarded here.
                    !FlyXMPP.isConnectedAndAuthenticated() && SdkLifecycleListener.isForeground() -> {
                        connect()
                        return true
                    }
                    else -> {
                        // Reached when XMPP is already authenticated or when the app is in the
                        // background.
                        LogMessage.e(TAG, "makeXMPPConnection:  XMPP already connected or app is not in foreground")
                        return false
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Method used to re-initialise XMPP once disconnected and reset listeners.
     * </p>
     *
     * @return true->Re-initialise initialised false->not initialised
     */
    @JvmOverloads
    @JvmStatic
    fun connect(chatConnectionListener: ChatConnectionListener? = null): Boolean {
        // Returns true only when ChatConnectionManager.connect was invoked; it does not wait for
        // the connection to succeed.
        LogMessage.i(TAG, "connect() set IS_LOGOUT -> false")
        when {
            ::applicationContext.isInitialized.not() -> throw Exception("ChatManager.init() should be called first")
            else -> {
                // As in makeXMPPConnection, the logout flag is cleared before any check, so a
                // refused call still leaves it false.
                SharedPreferenceManager.instance.storeBoolean("is_logout", false)
                val userName = SharedPreferenceManager.instance.getString("username")
                val password = SharedPreferenceManager.instance.getString("password")
                when {
                    !AppUtils.isNetConnected(applicationContext) -> {
                        LogMessage.e(TAG, "connect: no internet connection")
                        return false
                    }
                    userName.isEmpty() || password.isEmpty() -> {
                        LogMessage.e(TAG, "connect: username or password is empty")
                        return false
                    }
                    !SharedPreferenceManager.instance.getBoolean("is_logged_in") -> {
                        LogMessage.e(TAG, "connect: SharedPreferenceManager.IS_LOGGED_IN is false")
                        return false
                    }
                    // Example: network up, credentials stored and logged in, but the process in
                    // the background gives false with no connection attempt, and the listener is
                    // never passed on.
                    FlyXMPP.isConnectedAndAuthenticated() || SdkLifecycleListener.isForeground().not() -> {
                        LogMessage.e(TAG, "connect:  XMPP already connected or app is not in foreground")
                        return false
                    }
                    else ->{
                        // The optional listener goes straight to ChatConnectionManager; a null
                        // listener is passed through as null.
                        ChatConnectionManager.connect(chatConnectionListener)
                        return true
                    }
                }
            }
        }
    }

    /**
     * Set debug mode of App
     */
    @JvmStatic
    fun enableDebugLogging(debugEnabled: Boolean) {
        // Sets both the SDK log level and the FlyCommons debug flag so they stay in step.
        LogMessage.enableDebugLogging(debugEnabled)
        FlyCommons.setDebugEnabled(debugEnabled)
    }

    /**
     * Get current User id(Jid)
     */
    fun getCurrentUserJid(): String = SharedPreferenceManager.instance.getCurrentUserJid()

    /**
     * sets a new activity that shows the list of
     * images, videos, audios,documents that are
     * used in chat messages.
     *
     * @param mediaActivityClass class that shows the
     * user media files.
     */
    @JvmStatic
    fun setMediaActivity(mediaActivityClass: Class<*>?) {
        // Stores the class as given; null is accepted and clears an earlier value.
        this.mediaActivityClass = mediaActivityClass
    }

    /**
     * Sets the settings activity of the host application.
     * [settingsActivity] Settings Activity
     */
    @JvmStatic
    fun setSettingsActivity(settingsActivity: Class<*>?) {
        // Stores the class as given; null clears an earlier value.
        this.settingsActivity = settingsActivity
    }

    /**
     * Init call validation listener
     */
    private fun initCallValidation() {
        // The call validation listener is registered only after the call SDK has marked itself
        // initialized; otherwise this does nothing.
        if (SharedPreferenceManager.instance.getBoolean("call_sdk_initialized")) {
            CallManager.setCallFeatureAvailabilityListener(CallFeatureValidator())
        }
    }

    /**
     * Stores 70 % of the system display width under "DEVICE_WIDTH", e.g. 1080 px gives
     * (1080*0.7).toInt() = 756 with the fraction truncated. Resources.getSystem reports the whole
     * display, not a single window.
     */
    @JvmStatic
    fun calculateAndStoreDeviceWidth() {
        val displayMetrics = Resources.getSystem().displayMetrics
        val deviceWidth = displayMetrics.widthPixels
        val deviceWidthInTermsOfImages = (deviceWidth*0.7).toInt()
        SharedPreferenceManager.instance.storeInt("DEVICE_WIDTH", deviceWidthInTermsOfImages)
    }

    /**
     * Method used to retrieve recent chats.
     * @return recentChats
     * */
    @JvmStatic
    fun getRecentChats(): List<Recent> = FlyDatabaseManager.RECENT_CHAT.recentChats

    /**
     * <p>
     * Method used to get the media messages between the given users configured by jid.
     * </p>
     *
     * @param jid users from whom the the media messages to be retrieved.
     * @return Message list of media messages already send or received between the users selected.
     */
    @JvmStatic
    fun getMediaMessages(jid: String): List<ChatMessage> {
        // Only ContactManager.isValidJid is checked; a jid it rejects throws FlyException with
        // code 803 instead of returning an empty list.
        return if (ContactManager.isValidJid(jid)) {
            // Database rows are converted to public ChatMessage objects before they are returned.
            val messageList = FlyDatabaseManager.MESSAGE.getMediaMessages(jid)
            FlyMessenger.convertListOfMessagesToListOfChatMessages(messageList)
        } else {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), 803)
        }
    }

    /**
     * <p>
     * Method used to get the document messages between the given users configured by jid.
     * </p>
     *
     * @param jid users from whom the the document messages to be retrieved.
     * @return Message list of document messages already send or received between the users selected.
     */
    @JvmStatic
    fun getDocsMessages(jid: String): List<ChatMessage> {
        // Same validation and conversion as getMediaMessages, using the document query.
        return if (ContactManager.isValidJid(jid)) {
            val messageList = FlyDatabaseManager.MESSAGE.getDocsMessages(jid)
            FlyMessenger.convertListOfMessagesToListOfChatMessages(messageList)
        } else {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), 803)
        }
    }

    /**
     * <p>
     * Method used to get the link messages between the given users configured by jid.
     * </p>
     *
     * @param jid users from whom the the link messages to be retrieved.
     * @return Message list of link messages already send or received between the users selected.
     */
    @JvmStatic
    fun getLinkMessages(jid: String): List<ChatMessage> {
        // Same validation and conversion as getMediaMessages, using the text-link query.
        return if (ContactManager.isValidJid(jid)) {
            val messageList = FlyDatabaseManager.MESSAGE.getTextLinkMessages(jid)
            FlyMessenger.convertListOfMessagesToListOfChatMessages(messageList)
        } else {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), 803)
        }
    }

    /**
     * Update favorite status of message.
     * @param messageId String
     * @param jid String
     * @param isFavourite Boolean
     * @param listener ChatActionListener
     * */
    @JvmStatic
    fun updateFavouriteStatus(messageId: String, jid:String, isFavourite : Boolean, listener: ChatActionListener) {

        // Accepts a contact or a group jid; an invalid jid is reported through the listener rather
        // than thrown, unlike the delete methods.
        if (ContactManager.isValidJid(jid) || GroupManager.isValidGroupJid(jid)) {
            // An empty messageId is also reported through the listener, with nothing written.
            if (messageId.isEmpty()) {
                listener.onResponse(false, "updateFavouriteStatus- messageId can't be empty")
            } else {
                // The local star state changes first and is not reverted if the server request
                // fails; onFailure only reports false.
                FlyDatabaseManager.MESSAGE.updateMessageFavouriteOrUnFavouriteStatus(listOf(messageId), isFavourite)
                if (FlyXMPP.isConnectedAndAuthenticated()) {
                    // Only on this connected path does the listener result reflect the server's IQ
                    // response.
                    val iqResponseListener = object : StanzaResponseListener {
                        override fun onSuccess(resultData: Any?) {
                            listener.onResponse(true, "updateFavouriteStatus success")
                        }

                        override fun onFailure(message: String) {
                            listener.onResponse(false, "updateFavouriteStatus failure, try again")
                        }
                    }
                    // isFavourite picks the XMPP request: set for true, unfavourite for false.
                    if (isFavourite) {
                        FlyXMPP.getXMPPController().setFavouriteMessage(messageId, jid, iqResponseListener)
                    } else {
                        FlyXMPP.getXMPPController().updateUnFavouriteMessage(messageId,jid,iqResponseListener)
                    }
                } else {
                    // When not authenticated, the change is queued as an offline action, with the
                    // action key chosen by isFavourite, and success is reported at once.
                    FlyDatabaseManager.OFFLINE_ACTION
                        .insertOfflineStarOrUnstarMessage(
                            messageId,
                            jid,
                            if (isFavourite) "com.contus.favourite.messages" else "com.contus.unfavourite.messages"
                        )
                    listener.onResponse(true, "updateFavouriteStatus success")
                }
            }
        } else {
            listener.onResponse(false, "updateFavouriteStatus- Invalid Jid")
        }
    }

    /**
     * <p>
     * Method used to unfavourite all the favourites messages in the DB.
     * </p>
     *
     */
    @JvmStatic
    fun unFavouriteAllFavouriteMessages(listener: ChatActionListener){
        LogMessage.v(TAG, "#chat #group #settings unFavouriteAllFavouriteMessages")
        // Runs on a background coroutine. The listener is always called on the main dispatcher,
        // with true on success, or with false and the exception's localized message on failure.
        GlobalScope.launch(exceptionHandler) {
            try {
                FlyDatabaseManager.MESSAGE.unFavouriteAllFavouriteMessages()
                withContext(Dispatchers.Main) {
                    listener.onResponse(true, "unfavourited all the favourite messages")
                }
            } catch (e: Exception) {
                LogMessage.e(e)
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    listener.onResponse(false,e.localizedMessage)
                }
            }
        }
    }

    /**
     * <p>
     * Method used to delete messages of the user.
     * </p>
     *
     * @param jid user or group jid of the chat
     * @param messageIdList List of messageIds
     * @param deleteChatType message type
     * @param isMediaDelete check media messages available or not
     * @param listener callback response
     */
    @JvmStatic
    fun deleteMessagesForMe(jid: String, messageIdList: List<String>, deleteChatType: DeleteChatType, isMediaDelete: Boolean,  listener: ChatActionListener){

        // Accepts a contact or group jid; an invalid jid or an empty id list throws FlyException
        // 803 rather than calling the listener.
        if (ContactManager.isValidJid(jid) || GroupManager.isValidGroupJid(jid)) {
            if(messageIdList.isEmpty()){
                throw FlyException("Message id list can't be empty", null, 803)
            }
            // Group deletes are sent with type "normal"; other DeleteChatType values are sent by
            // their enum name.
            val deleteType = if (deleteChatType == DeleteChatType.groupchat) "normal" else deleteChatType.toString()
            // Ids are joined with commas, e.g. ["m1","m2"] becomes "m1,m2", for both the XMPP
            // request and the offline record.
            val messageIdListString = TextUtils.join(",", messageIdList)
            // Requires both network and an authenticated XMPP session; otherwise the delete is
            // stored as an offline action.
            if(AppUtils.isNetConnected(applicationContext) && FlyXMPP.isConnectedAndAuthenticated()){
                FlyXMPP.getXMPPController().sendDeleteMessage(jid, messageIdListString, deleteType,
                    DeleteMessagesForMeListener(listener))
            }else{
                FlyDatabaseManager.OFFLINE_ACTION.insertOfflineDeleteMessages(messageIdListString, jid, deleteType,
                    "com.contus.delete.messages"
                )
                listener.onResponse(true, "success")
            }
            // Files are removed before the rows on the next line, because
            // deleteMediaMessageFromStorage looks each message up in the database to find its
            // local path.
            if (isMediaDelete) {
                deleteMediaMessageFromStorage(messageIdList)
            }
            FlyDatabaseManager.MESSAGE.deleteMessages(messageIdList)
            // After the local delete, the recent chat entry is re-pointed at the newest remaining
            // message of this jid.
            val currentLastMessage = FlyDatabaseManager.MESSAGE.getLastMessage(jid)
            val recentMessage = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid) ?: return
            // When archived-chat settings are off, a chat touched by this path is also unarchived.
            if (!FlyCore.isArchivedSettingsEnabled()) {
                recentMessage.archive = false
            }
            // If no message remains, mid becomes null, and msgTime keeps its previous value
            // because the let block is skipped.
            recentMessage.mid = currentLastMessage?.mid
            currentLastMessage?.let {
                recentMessage.msgTime = it.msgTime
            }
            FlyDatabaseManager.RECENT_CHAT.updateRecentChat(recentMessage)

        } else {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
        }
    }

    /**
     * For each id, deletes the local media file of a media message. Ids with no row, non-media
     * messages and files already gone are skipped, and the result of the delete is only logged.
     */
    private fun deleteMediaMessageFromStorage(messageIds: List<String>) {
        for (messageId in messageIds) {
            val message = FlyDatabaseManager.MESSAGE.getMessage(messageId)
            if (message != null && message.isMediaMessage) {
                val messageDetail = message.getMessageDetail()
                val media = messageDetail.media
                val path = media.localPath
                val fileToBeDeleted = File(path)
                if (fileToBeDeleted.exists()) {
                    val delete = fileToBeDeleted.delete()
                    Log.d(TAG, "File deleted: $delete")
                }
            }
        }
    }

    /**
     * <p>
     * Method used to delete messages of the user.
     * </p>
     *
     * @param jid user or group jid of the chat
     * @param messageIdList List of messageIds
     * @param deleteChatType message type
     * @param isMediaDelete check media messages available or not
     * @param listener callback response
     */
    @JvmStatic
    fun deleteMessagesForEveryone(jid: String, messageIdList: List<String>, deleteChatType: DeleteChatType, isMediaDelete: Boolean,  listener: ChatActionListener){
        // Same validation as deleteMessagesForMe: contact or group jid and a non-empty id list,
        // else FlyException 803.
        if (ContactManager.isValidJid(jid) || GroupManager.isValidGroupJid(jid)) {
            if(messageIdList.isEmpty()){
                throw FlyException("Message id list can't be empty", null, 803)
            }
            val selectedMessagesWithMedia = ArrayList<String>()
            // All selected messages are unstarred locally before they are recalled.
            FlyDatabaseManager.MESSAGE.updateMessageFavouriteOrUnFavouriteStatus(messageIdList, false)
            // MediaMessageSegregator splits the ids; only the media ones go through the access
            // revoke.
            val mediaMessageSegregator = MediaMessageSegregator(messageIdList)
            selectedMessagesWithMedia.addAll(mediaMessageSegregator.clickedMessagesWithMedia)
            if(selectedMessagesWithMedia.isNotEmpty()){
                // With network, the revoke is handed to a background task. Without it, the ids are
                // queued as one comma-joined offline action under "com.contus.revokemediaaccess".
                if (AppUtils.isNetConnected(applicationContext)) {
                    revokeAccessForMediaMessages(selectedMessagesWithMedia.toList())
                } else {
                    FlyDatabaseManager.OFFLINE_ACTION.insertOfflineDeleteMessages(
                        TextUtils.join(",", selectedMessagesWithMedia), jid, deleteChatType.toString(),
                        "com.contus.revokemediaaccess"
                    )
                }
            }
            // Recall requests go out per message; see deleteRecallMessages.
            deleteRecallMessages(jid, deleteChatType.toString(), messageIdList)
            selectedMessagesWithMedia.clear()
            if (isMediaDelete) {
                deleteMediaMessageFromStorage(messageIdList)
            }
            val recentMessage = FlyDatabaseManager.RECENT_CHAT.getRecentChatOfUser(jid)
            if (recentMessage != null) {
                if (!FlyCore.isArchivedSettingsEnabled()) {
                    recentMessage.archive = false
                }
                FlyDatabaseManager.RECENT_CHAT.updateRecentChat(recentMessage)
            }
            // Success is reported as soon as the requests are sent or queued; server responses go
            // to the per-message recall listeners, not to this listener.
            listener.onResponse(true,"success")
        }
        else {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
        }
    }

    /**
     * The chat type and recipient come from the first id only, so all ids passed must belong to
     * one chat, and the list must not be empty because index 0 is read.
     */
    private fun revokeAccessForMediaMessages(selectedMessagesWithMedia: List<String> ) {
        val sampleMessage =
            FlyDatabaseManager.MESSAGE.getMessage(selectedMessagesWithMedia[0])
        val chatType = sampleMessage?.chatType
        val toUser = sampleMessage?.chatUser
        GlobalScope.launch (exceptionHandler) {
                revokeAccessForMediaMessagesTask(
                    selectedMessagesWithMedia,
                    toUser,
                    chatType
                )
        }
    }

    private suspend fun revokeAccessForMediaMessagesTask(
        selectedMessagesWithMedia: List<String>,
        toUser: String?,
        chatType: String?
    ) = MediaRevokeRequest(selectedMessagesWithMedia, toUser, chatType).execute(GlobalScope)

    /**
     * <p>
     * Method used to delete the messages for every one.
     * </p>
     * @param toJid contact jid
     * @param chatType message type
     * @param markedMessages list messages to be deleted
     */
    private fun deleteRecallMessages(
        toJid: String,
        chatType: String,
        markedMessages: List<String>
    ) {
        LogMessage.v(TAG, "#chat #group deleteRecallMessages")
        // Each message picks its route by its stored chat type; an id with no database row has a
        // null chat type and takes the one-to-one branch.
        for (messageId in markedMessages) {
            val messageData = FlyDatabaseManager.MESSAGE.getMessage(messageId)
            if ("groupchat" == messageData?.chatType) {
                if (FlyXMPP.isConnectedAndAuthenticated()) {
                    // Connected group recalls use sendGroupRecallStatus with a DeleteRecallMessagesGroupListener
                    // per message; offline ones are queued under "com.contus.grouprecall".
                    FlyXMPP.getXMPPController().sendGroupRecallStatus(toJid, "recall", messageId , DeleteRecallMessagesGroupListener(messageId, toJid, chatType))

                } else {
                    FlyDatabaseManager.OFFLINE_ACTION.insertOfflineRecallMessages(messageId, toJid, chatType,
                        "com.contus.grouprecall"
                    )
                }
            } else {
                if (FlyXMPP.isConnectedAndAuthenticated()) {
                    // One-to-one recalls use a DeleteRecallMessagesSingleChatListener per message, or are queued
                    // under "com.contus.sendrecall" when not authenticated.
                    FlyXMPP.getXMPPController().sendRecallStatusForSingleChat(messageId, toJid , DeleteRecallMessagesSingleChatListener(messageId, toJid, chatType))
                } else {
                    FlyDatabaseManager.OFFLINE_ACTION.insertOfflineRecallMessages(messageId, toJid, chatType, "com.contus.sendrecall")
                }
            }
        }

        // The local content of every marked message is updated once, after all requests have been
        // sent or queued.
        FlyDatabaseManager.MESSAGE.updateRecallMessageContent(markedMessages)
    }

    /**
     * <p>
     * Method used to clear the chats of the user based on chat type.
     * </p>
     * @param toJid contact jid
     * @param chatTypeEnum message type
     * @param clearChatExceptStarredMessages should skip the favourite messages or not
     */
    @JvmStatic
    fun clearChat(toJid: String, chatTypeEnum: ChatTypeEnum, clearChatExceptStarredMessages: Boolean, listener: ChatActionListener){
        // Only ContactManager.isValidJid is checked here; a jid it rejects throws FlyException
        // 803.
        if (ContactManager.isValidJid(toJid)) {
            // The server flags are strings: "1" keeps starred messages and "0" clears them too,
            // while the delete type is always "1" in this method.
            val skipFavouriteString = if (clearChatExceptStarredMessages) "1" else "0"
            val deleteTypeString = "1"
            val chatType =
                if (chatTypeEnum == ChatTypeEnum.groupchat) "normal" else chatTypeEnum.toString()
            var requestSent = false
            try {
                if (FlyXMPP.isConnectedAndAuthenticated()) {
                    val jid = toJid.split("@")
                    FlyXMPP.getXMPPController().sendClearMessage(jid[0], chatType, skipFavouriteString, deleteTypeString, ClearChatListener(
                        listener, toJid, chatType, skipFavouriteString, deleteTypeString))
                    requestSent = true
                } else {
                    FlyDatabaseManager.OFFLINE_ACTION
                        .insertOfflineClearConversation(
                            toJid, chatType, skipFavouriteString, deleteTypeString,
                            "com.contus.clear.messages"
                        )
                }
                // Local clearing proceeds right after the request is sent or queued, without
                // waiting for ClearChatListener.
                FlyDatabaseManager.RECENT_CHAT.clearRecentChatMessage(toJid)
                // Starred messages survive locally only when the flag is set, matching the "1"
                // skip flag sent to the server.
                if (clearChatExceptStarredMessages) {
                    FlyDatabaseManager.MESSAGE
                        .deleteLeastLikedMessagesOfUser(toJid)
                } else {
                    FlyDatabaseManager.MESSAGE.deleteMessagesOfUser(toJid)
                }
                revokeMediaAccess(toJid, chatType, clearChatExceptStarredMessages)
            } catch (e: Exception) {
                // Any exception from the steps above is logged and swallowed; the caller gets no
                // exception, and the listener is told of the failure unless ClearChatListener
                // already has the request and answers it.
                LogMessage.e(e)
                if (!requestSent) listener.onResponse(false, e.localizedMessage)
            }
        } else {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
        }
    }

    /**
     * For non-group chat types, the jid is reduced to its id part before being used as the map key
     * and offline user; group jids are kept whole.
     */
    private fun revokeMediaAccess(toJid: String?, chatType: String, clearExceptStarredMessages: Boolean) {
        var toUser = toJid
        if ("groupchat" != chatType) {
            val idFromJid = Utils.getIdFromJid(toUser)
            toUser = idFromJid
        }
        val userMap = HashMap<String, String>()
        userMap[toUser!!] = chatType
        // With network, the revoke runs on a background coroutine. Otherwise one offline action
        // under "com.contus.clearconversation" records the user, the type and the keep-starred
        // flag.
        if (AppUtils.isNetConnected(applicationContext)) {
            GlobalScope.launch(exceptionHandler) {
                revokeMediaAccessTask(clearExceptStarredMessages, userMap)
            }
        } else {
            FlyDatabaseManager.OFFLINE_ACTION
                .insertOfflineMediaRevokeAccess(
                    toUser, chatType, clearExceptStarredMessages,
                    "com.contus.clearconversation"
                )
        }
    }

    private suspend fun revokeMediaAccessTask(
        clearExceptStarredMessages: Boolean,
        userMap: HashMap<String, String>
    ) = ClearConversationRevokeRequest(clearExceptStarredMessages, userMap).execute(GlobalScope)

    /**
     * Method used to delete the recent chats based on users.
     * @param recentChatJidList users jid list
     * @param chatActionListener callback response
     */
    @JvmStatic
    fun deleteRecentChats(recentChatJidList: List<String>, chatActionListener: ChatActionListener) {

        // An empty list throws before anything is sent or deleted.
        if (recentChatJidList.isEmpty()) {
            throw FlyException("JID list can't be empty", null, 803)
        }

        val usersMap = HashMap<String, String>()
        // chatType is reassigned on every iteration from each jid's roster.
        var chatType = ""
        // Both flags are fixed at "0" here, whereas clearChat sends a delete type of "1".
        val deleteTypeString = "0"
        val skipFavouriteString = "0"

        for (jid in recentChatJidList) {
            // Jids are handled one by one, so an invalid jid later in the list throws after
            // earlier jids were already sent or queued, and the local deletion at the end is
            // skipped.
            if (ContactManager.isValidJid(jid)) {
                // Every jid must have a roster row; a missing one makes the !! throw
                // NullPointerException.
                val roster = FlyDatabaseManager.ROSTER.getRoster(jid)!!
                chatType = roster.rosterType
                // The map key is the id part for non-group chats and the full jid for groups, as
                // in revokeMediaAccess.
                if ("groupchat" != chatType) {
                    val idFromJid = Utils.getIdFromJid(jid)
                    usersMap[idFromJid] = chatType
                } else {
                    usersMap[jid] = chatType
                }

                val toJid = jid.split("@")
                if (FlyXMPP.isConnectedAndAuthenticated()) {
                    FlyXMPP.getXMPPController().sendClearMessage(toJid[0], chatType, skipFavouriteString, deleteTypeString, DeleteRecentChatsListener(
                        chatActionListener, toJid, chatType, skipFavouriteString, deleteTypeString))
                } else {
                    FlyDatabaseManager.OFFLINE_ACTION.insertOfflineClearConversation(
                        toJid[0], chatType, skipFavouriteString, deleteTypeString, "com.contus.clear.messages"
                    )
                }
            } else {
                throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
            }
        }

        // The media revoke and the local deletion run only after every jid has passed validation.
        revokeMediaAccessForRecentChats(usersMap)
        deleteSelectedRecent(recentChatJidList)
    }

    /**
     * The offline record joins keys and values separately. HashMap iterates both in the same
     * order, so positions stay paired, e.g. {"a":"chat","b":"groupchat"} gives "a,b" and
     * "chat,groupchat". The keep-starred flag is always false here.
     */
    private fun revokeMediaAccessForRecentChats(usersMap: HashMap<String, String>) {
        if (AppUtils.isNetConnected(applicationContext)) {
            GlobalScope.launch(exceptionHandler) {
                revokeMediaAccessForRecentChatsTask(usersMap)
            }
        } else {
            FlyDatabaseManager.OFFLINE_ACTION.insertOfflineMediaRevokeAccess(TextUtils.join(",", usersMap.keys),
                TextUtils.join(",", usersMap.values), false, "com.contus.clearmultipleconversation")
        }
    }

    private suspend fun revokeMediaAccessForRecentChatsTask(usersMap: HashMap<String, String>) =
        com.talvotra.api.revokeMediaAccessForRecentChats(usersMap)

    /**
     * For each jid, removes its messages and its recent entry; broadcast rosters are also deleted
     * on the server, or queued when offline.
     */
    private fun deleteSelectedRecent(recentList: List<String>){
        for (i in recentList.indices) {
            FlyDatabaseManager.MESSAGE.deleteMessagesOfUser(recentList[i])
            FlyDatabaseManager.RECENT_CHAT.deleteRecentChat(recentList[i])
            // The roster row is not deleted above, so its type can still be read here.
            val roster = FlyDatabaseManager.ROSTER.getRoster(recentList[i])
            if (roster?.rosterType == "broadcast") {
                var broadcastJid = recentList[i]
                // A bare id without "@" is turned into a full jid before the broadcast delete.
                if (!broadcastJid.contains("@"))
                    broadcastJid = Utils.getJidFromUser(recentList[i])
                if (AppUtils.isNetConnected(applicationContext)) {
                    BroadcastManager.deleteBroadcast(broadcastJid)
                } else {
                    FlyDatabaseManager.OFFLINE_ACTION
                        .insertOfflineDeleteGroupOrBroadCast(
                            broadcastJid, "com.contus.delete.broadcast"
                        )
                }
            }
        }
    }

    /**
     * <p>
     * Method used to delete the all conversation.
     * </p>
     *
     */
    @JvmStatic
    fun clearAllConversation(chatActionListener: ChatActionListener){
        LogMessage.d(TAG, "#chat#group clearAllConversation()")
        // No offline queue is used: without network this throws FlyException 803 with the
        // no-internet message.
        if (!AppUtils.isNetConnected(applicationContext)) {
            throw FlyException(applicationContext.getString(R.string.fly_no_internet_toast_message), 803)
        }
        GlobalScope.launch(exceptionHandler) {
            clearAllConversationTask(chatActionListener)
        }
    }

    /**
     * <p>
     * Method used to forward messages to a user.
     * </p>
     *
     * @param messageIds message id in list
     * @param toUser group jid or single chat jid
     * @param chatType chat type of the message
     * @param listener callback response
     */
    @JvmStatic
    fun forwardMessages(messageIds: List<String>, toUser: String, chatType: ChatTypeEnum, listener: ChatActionListener){

        // Checks run in order: network, a non-empty id list, then a contact or group target; each
        // failure throws FlyException 803.
        if (!AppUtils.isNetConnected(applicationContext)) {
            throw FlyException(applicationContext.getString(R.string.fly_no_internet_toast_message), 803)
        }

        if(messageIds.isEmpty()){
            throw FlyException("messageId list can't be empty", null, 803)
        }

        if (!ContactManager.isValidJid(toUser) && !GroupManager.isValidGroupJid(toUser)) {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), 803)
        }

        val clickedMessagesWithMedia = ArrayList<String>()
        val clickedMessagesWithoutMedia = ArrayList<String>()

        val mediaMessageSeparator = MediaMessageSegregator(messageIds)

        clickedMessagesWithMedia.addAll(mediaMessageSeparator.clickedMessagesWithMedia)
        clickedMessagesWithoutMedia.addAll(mediaMessageSeparator.clickedMessagesWithoutMedia)

        // If any selected message has media, the whole selection, text included, goes through
        // requestForwardAccess and ForwardMessagesAccessListener answers the listener; the
        // text-only branch is then skipped.
        if (clickedMessagesWithMedia.isNotEmpty()) {
            try {
                requestForwardAccess(messageIds, clickedMessagesWithMedia, toUser, chatType.toString(), ForwardMessagesAccessListener(listener))

            }
            catch (e : Exception){
                // Only exceptions thrown while building the request land here; the access request
                // itself runs on a coroutine.
                LogMessage.e(TAG,e.message)
                listener.onResponse(false, applicationContext.getString(R.string.fly_media_forward_failure_message))
            }
        }
        else if (clickedMessagesWithoutMedia.isNotEmpty()) {

            // Text-only path: every id must exist in the database, or the !! throws.
            val messageList = ArrayList<Message>()

            for (j in clickedMessagesWithoutMedia.indices) {
                val message = FlyDatabaseManager.MESSAGE
                    .getMessage(clickedMessagesWithoutMedia[j])!!
                messageList.add(message)
            }

            // Sorted with ForwardMessagesSortComparator before sending; a single message is left as
            // is.
            if (messageList.size > 1) messageList.sortWith(ForwardMessagesSortComparator())

            ChatUtils.forwardMessages(messageList, toUser, chatType.toString(), applicationContext)

            // Reported successful right after ChatUtils.forwardMessages returns.
            listener.onResponse(true, "forward messages success")

        }

    }

    /**
     * Builds one ForwardMessage per selected id, in selection order, and media ones also go into a
     * second list. Media entries get a freshly generated message id and the source file URL, text
     * entries an empty id and URL. The recipient is toUser, and every id must exist, or !! throws.
     */
    private fun requestForwardAccess(messages: List<String>, messagesWithMedia: List<String>, toUser: String, chatType: String, onAccessGranted: ForwardApiUtils.OnAccessGranted) {
        val forwardMessages = ArrayList<ForwardMessage>()
        val forwardMessagesWithMedia = ArrayList<ForwardMessage>()
        for (messageId in messages) {
            val message = FlyDatabaseManager.MESSAGE
                .getMessage(messageId)!!
            val messageDetail = message.msgBody
            if (messagesWithMedia.contains(messageId)) {
                val mid = FlyMessenger.generateMessageId()
                val media = messageDetail.media
                val fileUrl = media.fileUrl
                val msgTime = message.msgTime
                val user = toUser
                val forwardMessage = ForwardMessage(mid, messageId, fileUrl, msgTime, user, chatType)
                forwardMessagesWithMedia.add(forwardMessage)
                forwardMessages.add(forwardMessage)
            } else {
                val msgTime = message.msgTime
                val user = toUser
                val forwardMessage = ForwardMessage("", messageId, "", msgTime, user, chatType)
                forwardMessages.add(forwardMessage)
            }
        }
        // The access request runs on a coroutine without exceptionHandler, so forwardMessages
        // returns before it completes.
        GlobalScope.launch {
            requestForwardAccessTask(forwardMessagesWithMedia, forwardMessages, onAccessGranted)
        }
    }

    private suspend fun requestForwardAccessTask(
        forwardMessagesWithMedia: List<ForwardMessage>,
        forwardMessages: List<ForwardMessage>,
        onAccessGranted: ForwardApiUtils.OnAccessGranted
    ) = ForwardAccessRequest(forwardMessagesWithMedia, forwardMessages, onAccessGranted).execute(GlobalScope)

    /**
     * <p>
     * Method used to forward messages to multiple users.
     * </p>
     *
     * @param messageIds message id in list
     * @param jidList list of user jids
     * @param listener callback response
     */
    @JvmStatic
    fun forwardMessagesToMultipleUsers(messageIds: List<String>, jidList: List<String>, listener: ChatActionListener){

        // Same order of checks as forwardMessages, with an empty jid list also rejected.
        if (!AppUtils.isNetConnected(applicationContext)) {
            throw FlyException(applicationContext.getString(R.string.fly_no_internet_toast_message), 803)
        }

        if(messageIds.isEmpty()){
            throw FlyException("messageId list can't be empty", null, 803)
        }

        if(jidList.isEmpty()){
            throw FlyException("Jid List can't be empty", null, 803)
        }

        val clickedMessagesWithMedia = ArrayList<String>()
        val clickedMessagesWithoutMedia = ArrayList<String>()

        val mediaMessageSeparator = MediaMessageSegregator(messageIds)

        clickedMessagesWithMedia.addAll(mediaMessageSeparator.clickedMessagesWithMedia)
        clickedMessagesWithoutMedia.addAll(mediaMessageSeparator.clickedMessagesWithoutMedia)

        val selectedRosters = ArrayList<Roster>()

        // Unknown jids get a temporary "chat" roster first, so every recipient has a jid and
        // roster type; see getRostersList.
        val selectedFinalRosters = getRostersList(selectedRosters, jidList)

        if (clickedMessagesWithMedia.isNotEmpty()) {
            try {
                // With media present, one combined request covers every message and recipient,
                // answered through ForwardMessagesToMultipleUsersAccessListener.
                requestForwardAccess(messageIds, clickedMessagesWithMedia, selectedFinalRosters, ForwardMessagesToMultipleUsersAccessListener(listener))

            }
            catch (e : Exception){
                LogMessage.e(TAG,e.message)
                listener.onResponse(false, applicationContext.getString(R.string.fly_media_forward_failure_message))
            }
        }
        else if (clickedMessagesWithoutMedia.isNotEmpty()) {

            val messageList = ArrayList<Message>()

            for (j in clickedMessagesWithoutMedia.indices) {
                val message = FlyDatabaseManager.MESSAGE
                    .getMessage(clickedMessagesWithoutMedia[j])!!
                messageList.add(message)
            }

            // Sorted once with ForwardMessagesToMultipleUsersSortComparator, then sent in that order to each
            // roster using the roster's own type.
            if (messageList.size > 1) messageList.sortWith(ForwardMessagesToMultipleUsersSortComparator())

            for (roster in selectedFinalRosters) {
                val jid = roster.jid
                val rosterType = roster.rosterType
                ChatUtils.forwardMessages(messageList, jid, rosterType, applicationContext)
            }

            // Reported successful after the loop; per-recipient results are not collected.
            listener.onResponse(true, "forward messages success")

        }

    }

    /**
     * Appends to the passed list and returns it. A jid without a roster row gets a temporary
     * "chat" roster and is read again, and if that still yields nothing the jid is dropped. An
     * exception stops the loop and returns what was gathered so far, so the result can be shorter
     * than jidList.
     */
    private fun getRostersList(rosterList: ArrayList<Roster>, jidList: List<String>): List<Roster> {
        try {
            for (i in jidList.indices){
                val roster = FlyDatabaseManager.ROSTER.getRoster(jidList[i])
                if(roster != null){
                    rosterList.add(roster)
                }
                else{
                    UserOperations.insertTempRoster(jidList[i],"chat")
                    val tempRoster = FlyDatabaseManager.ROSTER.getRoster(jidList[i])
                    if(tempRoster != null){
                        rosterList.add(tempRoster)
                    }
                }

            }
            return rosterList
        }catch (e : Exception){
            return rosterList

        }
    }

    /**
     * Builds the cross product of messages and rosters, message by message: 2 messages to 3
     * rosters give 6 entries. Each media entry gets its own generated id, so one media message to
     * 3 recipients yields 3 distinct ids. Messages without a body are skipped, and the full roster
     * jid and its roster type are used.
     */
    private fun requestForwardAccess(
        messages: List<String>,
        messagesWithMedia: List<String>,
        rosterList: List<Roster>,
        onAccessGranted: ForwardApiUtils.OnAccessGranted
    ) {
        val forwardMessages = ArrayList<ForwardMessage>()
        val forwardMessagesWithMedia = ArrayList<ForwardMessage>()
        for (messageId in messages) {
            val message = FlyDatabaseManager.MESSAGE
                .getMessage(messageId)!!
            val messageDetail = message.msgBody
            if (messageDetail != null) {
                for (roster in rosterList) {
                    if (messagesWithMedia.contains(messageId)) {
                        val mid = FlyMessenger.generateMessageId()
                        val media = messageDetail.media
                        val forwardMessage =
                            ForwardMessage(mid, messageId, media.fileUrl, message.msgTime, roster.jid, roster.rosterType)
                        forwardMessagesWithMedia.add(forwardMessage)
                        forwardMessages.add(forwardMessage)
                    } else {
                        val forwardMessage =
                            ForwardMessage("", messageId, "", message.msgTime, roster.jid, roster.rosterType)
                        forwardMessages.add(forwardMessage)
                    }
                }
            }
        }
        // Runs the access request on a coroutine and returns at once.
        GlobalScope.launch {
            requestForwardAccessTask(forwardMessagesWithMedia, forwardMessages, onAccessGranted)
        }

    }

    /**
     * Mark a received message status as read state and update in local database.
     *
     * @param jid The `String` jid whose unread count needs to be reset.
     */
    @JvmStatic
    fun markAsRead(jid: String) {
        // Accepts a contact or group jid; anything else throws FlyException 803.
        if (ContactManager.isValidJid(jid) || GroupManager.isValidGroupJid(jid)) {
            LogMessage.i(TAG, "#chat#group - updateMessageSeenStatus jid: $jid is working in thread ${Thread.currentThread().name}")
            // Each unseen message gets an offline receipt record and the local "S" status before
            // any network send.
            val messages = FlyDatabaseManager.MESSAGE.getUnSeenSentMessages(jid)
            var i = 0
            val size = messages.size
            if (messages.isNotEmpty()) {
                for (message in messages) {
                    i += 1
                    FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipt(message)
                    FlyDatabaseManager.MESSAGE
                        .updateMessageStatus(message.mid, "S")
                    // The receipt is sent only when authenticated; otherwise only the stored
                    // record and the status change remain.
                    if (FlyXMPP.isConnectedAndAuthenticated()) {
                        sendSeenReceipt(message)
                    }
                    LogMessage.v(TAG, "#chat#group - updateMessageSeenStatus - messages remaining : ${size - i} in thread ${Thread.currentThread().name}")
                }
                LogMessage.i(TAG, "#chat#group updateMessageSeenStatus jid: $jid is completed in ${Thread.currentThread().name}")
            } else {
                LogMessage.i(TAG, "#chat#group updateMessageSeenStatus - unseen messages not found for jid: $jid is working in thread ${Thread.currentThread().name}")
            }
            // The recent chat's unseen count is cleared even when no unseen messages were found.
            FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(jid)
        }
        else{
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
        }
    }

    /**
     * Update seen status for the message and send read receipt to the user
     */
    private fun sendSeenReceipt(message: Message) {
        // Group receipts carry the group id derived from chatUser; one-to-one receipts pass an
        // empty string in that position.
        if ("groupchat" == message.chatType) {
            FlyXMPP.getXMPPController().sendMessageReadReceipt(
                message.mid, message.senderJid, Constants.getGroupId(message.chatUser), null
            )
            // Notification messages in a group also trigger a participant-seen message.
            if (message.isNotificationMessage) {
                FlyXMPP.getXMPPController().sendAddParticipantSeenMessage(message.chatUser, null)
            }
        } else {
            FlyXMPP.getXMPPController().sendMessageReadReceipt(
                message.mid, message.senderJid, "", null
            )
        }
    }

    /**
     * <p>
     * Method used to send the typing state to the other participants
     * </p>
     *
     * @param toUserJid     jid of the user to send
     * @param chatType    chat type of the message
     * @param skipNewStateCondition true if condition for new state check is to be skipped
     */
    @JvmStatic
    fun sendTypingStatus(toUserJid: String, chatType: ChatTypeEnum, skipNewStateCondition: Boolean = false) {
        LogMessage.d(TAG, "#chat#group#typing sendTypingStatus jid: $toUserJid chatType: $chatType")
        // Validation exceptions are thrown before the try block, so they reach the caller; only
        // errors from sending are logged and swallowed.
        if (chatType == ChatTypeEnum.chat && !ContactManager.isValidJid(toUserJid)) {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
        }
        if (chatType == ChatTypeEnum.groupchat && !GroupManager.isValidGroupJid(toUserJid)) {
            throw FlyException(applicationContext.getString(R.string.fly_error_not_a_group_jid), null, 803)
        }
        try {
            sendStatus(toUserJid, ChatState.composing, chatType, skipNewStateCondition)
        } catch (ex: Exception) {
            LogMessage.e(TAG, ex)
        }
    }

    /**
     * <p>
     * Method used to send the typing gone state to the other participants.
     * </p>
     *
     * @param toUserJid     jid of the user to send
     * @param chatType    chat type of the message
     * @param skipNewStateCondition true if condition for new state check is to be skipped
     */
    @JvmStatic
    fun sendTypingGoneStatus(toUserJid: String, chatType: ChatTypeEnum, skipNewStateCondition: Boolean = false) {
        LogMessage.d(TAG, "#chat#group#typing sendTypingGoneStatus jid: $toUserJid chatType: $chatType")
        if (chatType == ChatTypeEnum.chat && !ContactManager.isValidJid(toUserJid)) {
            throw FlyException(applicationContext.getString(R.string.fly_error_invalid_jid), null, 803)
        }
        if (chatType == ChatTypeEnum.groupchat && !GroupManager.isValidGroupJid(toUserJid)) {
            throw FlyException(applicationContext.getString(R.string.fly_error_not_a_group_jid), null, 803)
        }
        try {
            // Sending gone stores it as the last state, so a later composing for the same jid
            // differs and goes out.
            sendStatus(toUserJid, ChatState.gone, chatType, skipNewStateCondition)
        } catch (ex: Exception) {
            LogMessage.e(TAG, ex)
        }
    }

    private fun sendStatus(jid: String, chatState: ChatState, chatType: ChatTypeEnum, skipNewStateCondition: Boolean = false) {
        // With skipNewStateCondition true, updateChatState is short-circuited and the stored state
        // is not updated. Example: composing, composing sends once; composing, gone, composing
        // sends all three.
        if (skipNewStateCondition || updateChatState(jid, chatState)) {
            // Group chats use the group typing request; every other chat type uses the one-to-one
            // request.
            if (ChatTypeEnum.groupchat == chatType) {
                FlyXMPP.getXMPPController().sendGroupTypingStatus(jid, chatState)
            } else {
                FlyXMPP.getXMPPController().sendChatTypingStatus(jid, chatState)
            }
        } else {
            LogMessage.i(TAG, "#chat#group#typing discarding chat state")
        }
    }

    /**
     * Returns true and records the new state only when it differs from the last one stored for
     * that jid; the first state for a jid always goes out because the lookup yields null.
     */
    private fun updateChatState(messageTo: String, newState: ChatState): Boolean {
        val lastChatState = chatStates[messageTo]
        return if (lastChatState != newState) {
            chatStates[messageTo] = newState
            true
        } else false
    }

    /**
     * <p>
     * Method used to copy the text messages from database to clipboard.
     * </p>
     *
     */
    fun copyTextMessages(messageIdList: List<String>){

        LogMessage.d(TAG, "#chat #group copyMessages: messageIds =>  $messageIdList")

        // An empty list throws; ids that are missing or not text are logged and skipped.
        if(messageIdList.isEmpty()){
            throw FlyException(applicationContext.getString(R.string.fly_error_message_id_list_cannot_empty),803)
        }

        val messages = StringBuilder()
        val size = messageIdList.size
        for (i in 0 until size) {
            val message = FlyDatabaseManager.MESSAGE.getMessage(messageIdList[i])
            if (message != null) {
                val msgDetail = message.getMessageDetail()
                if (message.isTextMessage) {
                    messages.append(msgDetail.message)
                    // The separator follows every text message except the one at the last input
                    // position, e.g. ids [text "a", image, text "b"] give "a\nb".
                    if (i != messageIdList.size - 1) {
                        messages.append("\n")
                    }
                } else
                    LogMessage.d(TAG, "#chat copyMessages: Not a Text Message Id =>  ${messageIdList[i]}")
            } else
                LogMessage.d(TAG, "#chat copyMessages: Message not available for message Id =>  ${messageIdList[i]}")
        }

        // "text" is only the clip label. The clipboard is set even when no text message was found,
        // in which case the clip is empty.
        val clip = ClipData.newPlainText("text", messages)
        val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(clip)

    }

    /**
     * <p>
     * Method used to get the actions that can be performed on the selected messages based on the constraints.
     * </p>
     * @param messageIdList messageId list
     * @return default MessageActions object
     */
    fun getMessageActions(messageIdList: List<String>): MessageActions {
        LogMessage.v(TAG, "#chat #group getMessageActions messageIdList => $messageIdList")

        if (messageIdList.isEmpty()) {
            throw FlyException(applicationContext.getString(R.string.fly_error_message_id_list_cannot_empty),803)
        }

        // All flags are reset on each call because they are object fields shared with the helpers;
        // every action starts allowed and the loop narrows copy, forward, share, star and unstar.
        containsRecalled = false
        canBeStarred = true
        canBeStarredSet = false
        canBeUnStarred = true
        canBeUnStarredSet = false
        canBeShared = true
        canBeSharedSet = false
        canBeForwarded = true
        canBeForwardedSet = false
        canBeCopied = true
        canBeCopiedSet = false
        canBeReplied = true
        canShowInfo = true
        canShowReport = true

        for (i in messageIdList.indices) {
            val message = FlyDatabaseManager.MESSAGE.getMessage(messageIdList[i])
            // Ids with no database row are skipped and affect no flag.
            if (message == null) {
                LogMessage.d(TAG, "${applicationContext.getString(R.string.fly_error_message_not_available)} message id => ${messageIdList[i]}")
                continue
            }
            // One recalled message stops the scan; getMessagesActionDetails then leaves the
            // returned MessageActions at its defaults.
            if (message.isRecalled) {
                containsRecalled = true
                break
            }

            // Copy is latched off by the first non-text message.
            if (!canBeCopiedSet) {
                if (!message.isTextMessage) {
                    canBeCopied = false
                    canBeCopiedSet = true
                }
            }

            setMessageActionValidations(message)
        }

        return getMessagesActionDetails(messageIdList)
    }

    private fun setMessageActionValidations(
        message: Message
    ) {
        if (!canBeForwardedSet) {
            // && binds tighter than ||, so forwarding is blocked by an own message still in status
            // "N" or by a media message whose file is missing.
            if (message.isSender && "N" == message.status || (message.isMediaMessage && !MediaChecker.checkIfMediaFileExists(message))) {
                canBeForwarded = false
                canBeForwardedSet = true
            }
        }

        if (!canBeSharedSet) {
            // Sharing needs every message to be media with its file present; one text message or
            // one missing file disables it.
            if (!message.isMediaMessage || (message.isMediaMessage && !MediaChecker.checkIfMediaFileExists(message))) {
                canBeShared = false
                canBeSharedSet = true
            }
        }

        if (!canBeStarredSet) {
            // Example: a starred and an unstarred text message together turn off star, through the
            // starred one, and unstar, through the unstarred one, so neither is offered.
            if (message.isStarred || message.isMediaMessage && !MediaChecker.checkIfMediaFileExists(message)) {
                canBeStarred = false
                canBeStarredSet = true
            }
        }

        if (!canBeUnStarredSet) {
            if (!message.isStarred) {
                canBeUnStarred = false
                canBeUnStarredSet = true
            }
        }
    }

    /**
     * <p>
     * Method used to get the actions that can be performed on the selected messages based on the constraints.
     * </p>
     * @param messageIdList messageId List
     * @return MessageActions
     *
     */
    private fun getMessagesActionDetails(messageIdList: List<String>) : MessageActions {
        // Reply, info and report are decided only for a single message; for more, the chained also
        // blocks force report, copy and info off, and canBeReplied is then assigned false.
        when (messageIdList.size) {
            1 -> {
                // The single message is read again from the database, so a row deleted since the
                // loop gives null and leaves reply, info and report at true.
                val message = FlyDatabaseManager.MESSAGE.getMessage(messageIdList.first())
                setMenuItemsValidations( message)
            }
            else -> canBeReplied = false.also { canShowInfo = false }.also { canBeCopied = false }.also { canShowReport = false }
        }

        val messageActions = MessageActions()

        // When a recalled message is present, none of the flags are copied, so the returned object
        // keeps its default values.
        if (!containsRecalled) {
            messageActions.canBeCopied = canBeCopied
            messageActions.canBeForwarded = canBeForwarded
            messageActions.canBeShared = canBeShared
            messageActions.canBeFavourite = canBeStarred
            messageActions.canBeUnFavourite = canBeUnStarred
            messageActions.canBeReplied = canBeReplied
            messageActions.canShowMessageInfo = canShowInfo
            messageActions.canShowMessageReport = canShowReport
        }

        return messageActions

    }

    private fun setMenuItemsValidations(
        message: Message?
    ) {
        if (!containsRecalled) {
            if (message != null) {
                // Reply is blocked for an own message in status "N".
                if (message.isSender && "N" == message.status) {
                    canBeReplied = false
                }
                // Info requires an own message that is not in status "N", is not recalled, and, if
                // it is media, still has its file.
                if (!message.isSender || "N" == message.status || message.isRecalled || (message.isMediaMessage && !MediaChecker.checkIfMediaFileExists(
                        message
                    ))
                ) {
                    canShowInfo = false
                }
                // Reporting is offered only for messages from others.
                if (message.isSender) {
                    canShowReport = false
                }
            }
        }
    }

    /**
     * Sets the implementation for typing status listener.
     *
     * @param typingStatusListener The TypingStatusListener implementation to be set for listening the typing status.
     */
    @JvmStatic
    fun setTypingStatusListener(typingStatusListener: TypingStatusListener) {
        // Delegates to FlyXMPP; this object keeps no reference to the listener.
        FlyXMPP.setTypingStatusListener(typingStatusListener)
    }

    /**
     * Sends read receipts for the unseen messages of the given jid and marks them as seen.
     */
    private fun updateMessageSeenStatus(jid: String) {
        // Same per-message steps as markAsRead, but the receipt is sent with no connection check,
        // so the caller must hold an XMPP connection; the recent chat unseen count is not cleared.
        val messages = FlyDatabaseManager.MESSAGE.getUnSeenSentMessages(jid)
        for (message in messages) {
            FlyDatabaseManager.OFFLINE_RECEIPTS.insertOfflineReceipt(message)
            FlyXMPP.getXMPPController().sendMessageReadReceipt(
                message.mid, message.senderJid, if ("groupchat" == message.chatType)
                    Constants.getGroupId(message.chatUser) else "", null
            )
            FlyDatabaseManager.MESSAGE
                .updateMessageStatus(message.mid, "S")
        }
    }

    /**
     * Remove all the messages and contacts in database, for use only while logout.
     */
    @JvmStatic
    private fun deleteAllTables() = daoSession.allDaos.forEach { it.deleteAll() }

    /**
     * Check XMPP connection. If not connected, prints the stack trace of a [FlyException].
     *
     * @return Whether xmpp connection exists or not.
     */
    internal fun checkXmppConnectivity(): Boolean {
        // Tests FlyXMPP.isConnected, not authentication. When disconnected, the FlyException is
        // built and its stack trace printed but not thrown, so the caller only sees false.
        return if (!FlyXMPP.isConnected()) {
            FlyException(applicationContext.getString(R.string.fly_chat_server_not_connected),
                900
            ).printStackTrace()
            false // not connected server
        } else true
    }

    @JvmStatic
    fun isMuted(jid: String): Boolean {
        LogMessage.v(TAG, "#chat #group isMuted jid => $jid")

        // An empty jid, or a jid with no roster row, counts as not muted.
        if(jid.isNotEmpty()) {
            val rosterInfo = FlyDatabaseManager.ROSTER.getRoster(jid)
            return rosterInfo != null && rosterInfo.isMute
        }
        return false
    }

    /**
     * Method used to set the user profile name from the host application. Throws exception if the value is empty.
     * @param name profile name
     */
    @JvmStatic
    fun setUserProfileName(name : String) {
        name.run {
            when {
                // Checks run in order: empty throws code 799, then longer than 32 characters
                // throws 799, so a 32-character name is accepted.
                isEmpty() -> throw  FlyException("Profile Name  cannot be empty", 799)
                this.length > 32 -> throw  FlyException("Profile Name  cannot be longer than 32 characters", 799)
                else -> {
                    // Saved to Prefs and mirrored in profileName.
                    Prefs.save("profile_name", name)
                    profileName = name
                }
            }
        }
    }

    /**
     * Method used to get the user profile name from the host application. Throws exception if the value is empty.
     * @return String profileName
     */
    @JvmStatic
    fun getUserProfileName(): String {
        // Reads Prefs and throws 799 when nothing was stored; the profileName field is not
        // consulted.
        return Prefs.getString("profile_name").run {
            when {
                isEmpty() -> throw FlyException("Profile Name  cannot be empty. Set profile name by calling ChatManager.setUserProfileName()", 799)
                else -> Prefs.getString("profile_name")
            }
        }
    }

    /**
     * Method used to check from host application whether the licence key is trail licence key or not.
     * @return boolean value
     */
    @JvmStatic
    fun isTrailLicenceKey(): Boolean {
        // Returns the stored "is_trial_licence_key" flag; this object never writes it.
        return Prefs.getBoolean("is_trial_licence_key")
    }

    /**
     * Method used to enable/disable the mobile number login from the host application.
     * @param mobileNumberLogin isMobileNumberLogin enabled or not
     */
    @JvmStatic
    fun enableMobileNumberLogin(mobileNumberLogin: Boolean) {
        // Only stored here; setUserCountryISOCode and getUserCountryISOCode read it to decide
        // whether a country code is required.
        Prefs.save("enable_mobile_number_login", mobileNumberLogin)
    }

    /**
     * Method used to check from host application whether the mobile number login is enabled or not.
     * @return Boolean
     */
    @JvmStatic
    fun isMobileNumberLoginEnabled(): Boolean {
        return Prefs.getBoolean("enable_mobile_number_login")
    }

    /**
     * Method used to set the media folder name from the host application. Throws exception if the value is empty.
     * @param folderName media folder name
     */
    @JvmStatic
    fun setMediaFolderName(folderName: String) {
        folderName.run {
            when {
                // Empty names throw 799; any other string, whitespace included, is saved as given.
                isEmpty() -> throw FlyException("Folder Name cannot be empty", 799)
                else -> Prefs.save("folder_name", folderName)
            }
        }
    }

    /**
     * Method used to get the media folder name from the host application. Throws exception if the value is empty.
     */
    @JvmStatic
    fun getMediaFolderName(): String {
        // An unset folder name makes this throw rather than return a default.
        return Prefs.getString("folder_name").run {
            when {
                isEmpty() -> throw FlyException("Folder Name cannot be empty. Set folder name by calling ChatManager.setMediaFolderName()", 799)
                else -> Prefs.getString("folder_name")
            }
        }
    }

    /**
     * Method used to set the message iv key from the host application. Throws exception if the value is empty.
     * @param messageIVKey iv key value
     */
    @JvmStatic
    fun setMessageIVKey(messageIVKey: String) {
        messageIVKey.run {
            when {
                // Only emptiness is checked before saving under "i_vector".
                isEmpty() -> throw FlyException("Message IV Key cannot be empty", 799)
                else -> Prefs.save("i_vector", messageIVKey)
            }
        }
    }

    /**
     * Method used to get the messages iv key from the host application. Throws exception if the value is empty.
     */
    @JvmStatic
    fun getMessageIVKey(): String {
        // Throws 799 when nothing is stored under "i_vector".
        return Prefs.getString("i_vector").run {
            when {
                isEmpty() -> throw FlyException("Message IV Key cannot be empty. Set message iv key by calling ChatManager.setMessageIVKey()", 799)
                else -> Prefs.getString("i_vector")
            }
        }
    }

    /**
     * Method used to set the profile iv key from the host application. Throws exception if the value is empty.
     * @param profileIVKey profileivkey
     */
    @JvmStatic
    fun setProfileIVKey(profileIVKey: String) {
        profileIVKey.run {
            when {
                // Only emptiness is checked before saving under "profile_i_vector".
                isEmpty() -> throw FlyException("Profile IV Key cannot be empty", 799)
                else -> Prefs.save("profile_i_vector", profileIVKey)
            }
        }
    }

    /**
     * Method used to get the profile iv key from the host application. Throws exception if the value is empty.
     */
    @JvmStatic
    fun getProfileIVKey(): String {
        // Throws 799 when nothing is stored under "profile_i_vector".
        return Prefs.getString("profile_i_vector").run {
            when {
                isEmpty() -> throw FlyException("Profile IV Key cannot be empty. Set profile iv key by calling ChatManager.setProfileIVKey()", 799)
                else -> Prefs.getString("profile_i_vector")
            }
        }
    }

    /**
     * Method used to set the user's country ISO code from the host application. Throws exception if the value
     * is invalid while mobile number login is enabled.
     * @param isoCode  ISO code of a country
     */
    @JvmStatic
    fun setUserCountryISOCode(isoCode: String) {
        // Validation applies only while mobile number login is enabled: then empty or longer than
        // 3 characters throws 799, e.g. "IN" passes and "INDI" fails. Otherwise any value, empty
        // included, is saved.
        if (isMobileNumberLoginEnabled()) {
            isoCode.apply {
                when {
                    isEmpty() -> throw FlyException("Country code cannot be empty", 799)
                    this.length > 3 -> throw  FlyException("ISO code of a country cannot be greater than 3 characters", 799)
                }
            }
        }
        // Saved to Prefs and mirrored in countryCode.
        Prefs.save("countryCode", isoCode)
        countryCode = isoCode
    }

    /**
     * Method used to get the user's country ISO code. Throws exception if the value is empty while mobile
     * number login is enabled.
     */
    @JvmStatic
    fun getUserCountryISOCode(): String {
        // An empty country code throws only with mobile number login enabled; otherwise the stored
        // value, possibly empty, is returned.
        if (isMobileNumberLoginEnabled()) {
            Prefs.getString("countryCode").apply {
                when {
                    isEmpty() -> throw FlyException("Country code cannot be empty. Set country code by calling ChatManager.setUserCountryISOCode()", 799)
                }
            }
        }
        return Prefs.getString("countryCode")
    }

    /**
     * Method used to set the media encryption from host application
     */
    @JvmStatic
    fun setMediaEncryption(enabled: Boolean) {
        // Persisted to Prefs and mirrored in mediaEncryptionEnabled; getMediaEncryption reads
        // Prefs, not the field.
        Prefs.save("media_encryption", enabled)
        mediaEncryptionEnabled = enabled
    }

    /**
     * Method used to get the media encryption from host application
     */
    @JvmStatic
    fun getMediaEncryption(): Boolean {
        return Prefs.getBoolean("media_encryption")
    }


    /**
     * Method used to set the MediaNotification from host application
     */
    @JvmStatic
    fun setMediaNotificationHelper(mediaNotificationHelper: MediaNotificationHelper) {
        // Replaces any earlier helper; the getter returns null until this has been called.
        this.mediaNotificationHelper = mediaNotificationHelper
    }

    /**
     * Method used to get the MediaNotification from host application
     */
    @JvmStatic
    fun getMediaNotificationHelper(): MediaNotificationHelper? {
        return mediaNotificationHelper
    }

    /**
     * Method used to set the AdminBlockHelper from host application
     */
    @JvmStatic
    fun setAdminBlockHelper(adminBlockHelper: AdminBlockHelper) {
        // Replaces any earlier helper; getAdminBlockHelper returns null until this has been
        // called.
        this.adminBlockHelper = adminBlockHelper
    }

    /**
     * Method used to get the AdminBlockHelper from host application
     */
    @JvmStatic
    fun getAdminBlockHelper(): AdminBlockHelper? {
        return adminBlockHelper
    }

    /**
     * Method used to set the AvailableFeaturesCallback from host application
     */
    @JvmStatic
    fun setAvailableFeaturesCallback(availableFeaturesCallback: AvailableFeaturesCallback) {
        // Replaces any earlier callback; getAvailableFeaturesCallback returns null until this has
        // been called.
        this.availableFeaturesCallback = availableFeaturesCallback
    }

    /**
     * Method used to get the AvailableFeaturesCallback from host application
     */
    @JvmStatic
    fun getAvailableFeaturesCallback(): AvailableFeaturesCallback? {
        return availableFeaturesCallback
    }

    /**
     * Logout the logged in web user
     * @param webUserToken received QR code from qr code scanner
     */
    @JvmStatic
    fun logoutWebUser(webUserToken: String) {
        // The logout request runs on a GlobalScope coroutine without exceptionHandler, and the
        // caller gets no result.
        GlobalScope.launch {
            FlyXMPP.getXMPPController().logoutWebUser(webUserToken)
        }
    }

    /**
     * Validate feature availability
     * @param featureList enum of the feature name
     */
    @JvmStatic
    fun validateFeatureAvailability(featureList: FeaturesList): Boolean {
        // Features are decrypted from the database on every call; the when covers every
        // FeaturesList value, so it needs no else branch.
        val availableFeature = getAvailableFeatures()
        return when(featureList) {
            FeaturesList.GROUP_CHAT -> availableFeature.isGroupChatEnabled()
            FeaturesList.IMAGE_ATTACHMENT -> availableFeature.isImageAttachmentEnabled()
            FeaturesList.VIDEO_ATTACHMENT -> availableFeature.isVideoAttachmentEnabled()
            FeaturesList.ATTACHMENT -> availableFeature.isAttachmentEnabled()
            FeaturesList.AUDIO_ATTACHMENT -> availableFeature.isAudioAttachmentEnabled()
            FeaturesList.DOCUMENT_ATTACHMENT -> availableFeature.isDocumentAttachmentEnabled()
            FeaturesList.CONTACT_ATTACHMENT -> availableFeature.isContactAttachmentEnabled()
            FeaturesList.LOCATION_ATTACHMENT -> availableFeature.isLocationAttachmentEnabled()
            FeaturesList.ONE_TO_ONE_CALL -> availableFeature.isOneToOneCallEnabled()
            FeaturesList.GROUP_CALL -> availableFeature.isGroupCallEnabled()
            FeaturesList.RECENT_CHAT_SEARCH -> availableFeature.isRecentChatSearchEnabled()
        }
    }

    /**
     * Get available features
     */
    @JvmStatic
    fun getAvailableFeatures(): Features {
        // The stored feature data is decrypted with the key built by getShaKey.
        val feature = FlyDatabaseManager.AVAILABLE_FEATURE.getAvailableFeature()
        val shaKey = getShaKey()
        val decryptedText : String = FlyUtils.decryptString(feature, shaKey)
        // substringAfterLast returns the whole text when "Content:" is absent, so only an empty
        // decrypted text, or one ending in "Content:", yields an empty string. Example: "Header
        // Content:{json}" gives "{json}".
        val featuresString = decryptedText.substringAfterLast("Content:")
        // An empty feature string enables every feature; anything else is parsed with the shared
        // Gson instance into Features.
        return if (featuresString.isEmpty()) Features().apply {
            setGroupChatEnabled(true)
            setGroupCallEnabled(true)
            setOneToOneCallEnabled(true)
            setRecentChatSearchEnabled(true)
            setAttachmentEnabled(true)
            setImageAttachmentEnabled(true)
            setVideoAttachmentEnabled(true)
            setAudioAttachmentEnabled(true)
            setDocumentAttachmentEnabled(true)
            setLocationAttachmentEnabled(true)
            setContactAttachmentEnabled(true)
        }
        else Utils.getGSONInstance().fromJson(featuresString, Features::class.java)
    }

    /**
     * The key is the first three characters of the reversed licence key, then a fixed middle
     * string, then the first three characters of the key; an illustrative key "ABCDEF" gives
     * "FED", the middle string, then "ABC". A key shorter than three characters makes substring
     * throw StringIndexOutOfBoundsException.
     */
    private fun getShaKey(): String {
        val licenseKey = Prefs.getString("licenseKey")
        return licenseKey.reversed().toString().substring(0, 3) + "!@#$#@!" + licenseKey.substring(0, 3)
    }

}
