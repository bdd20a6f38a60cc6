/*
 * Serves as the shared base for chat screens: it implements every chat, group, profile,
 * connection, message, login and typing listener from the SDK, mostly as empty hooks for
 * subclasses, or as hooks that only log at verbose level. The lifecycle methods manage
 * registration. onCreate adds the connection listener and starts watching network state, which
 * then drives ChatManager connect and disconnect. onResume attaches the event listeners and
 * onDestroy detaches them. It also holds a lazily built PermissionHelper shared by both permission
 * requests, a contacts ContentObserver exposed through getMObserver, and static helpers that hide
 * or show the soft keyboard.
 */
package com.talvotra.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.contus.flycommons.LogMessage
import com.contus.flycommons.SharedPreferenceManager
import com.contus.flycommons.TAG
import com.contus.xmpp.chat.models.Profile
import com.talvotra.AppUtils
import com.talvotra.SdkLifecycleListener
import com.talvotra.api.ChatConnectionListener
import com.talvotra.api.ChatConnectionManager
import com.talvotra.api.ChatEventsManager
import com.talvotra.api.ChatManager
import com.talvotra.api.FlyMessenger
import com.talvotra.api.chat.ChatEvents
import com.talvotra.api.chat.GroupEventsListener
import com.talvotra.api.chat.LoginEventsListener
import com.talvotra.api.chat.MessageEventsListener
import com.talvotra.api.chat.ProfileEventsListener
import com.talvotra.api.chat.TypingEventListener
import com.talvotra.api.contacts.ProfileDetails
import com.talvotra.api.models.ChatMessage
import com.talvotra.helpers.PermissionHelper
import com.talvotra.utils.NetworkConnection
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

abstract class FlyBaseActivity : AppCompatActivity(), ChatEvents, GroupEventsListener,
    ProfileEventsListener, ChatConnectionListener, MessageEventsListener, LoginEventsListener,
    TypingEventListener {

    /**
     * To get the permission result
     */
    private var mPermissionHelper: PermissionHelper? = null

    /**
     * To get the context
     */
    @JvmField
    protected var context: Context? = null

    /** To hold the activity.  */
    @JvmField
    protected var activity: Activity? = null

    /**
     * This is an object of contact observer.
     */
    private val mObserver = object : ContentObserver(Handler()) {
        // Fires on the Handler built when the activity object is created, so onContactChange runs
        // on that Handler's thread. Within this class the observer is handed out only through
        // getMObserver.
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Per the ContentObserver contract, selfChange is true when this observer's own
            // notifyChange caused the change, so only changes made elsewhere reach
            // onContactChange.
            if (!selfChange) {
                onContactChange()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the application context rather than the activity, so code that needs an Activity,
        // such as dialogs or themed views, must use the activity field instead.
        context = applicationContext

        // Registered once per creation and paired with removeChatConnectionListener in onDestroy,
        // so connection callbacks reach this screen for its whole lifetime, including while
        // paused.
        ChatConnectionManager.addChatConnectionListener(this)

        // FLAG_SECURE blocks screenshots and shows a blank preview in the recent-apps list. It is
        // applied only at creation, so changing the PIN setting later does not affect screens that
        // already exist.
        if (SdkLifecycleListener.isPinEnabled()) {
            window.setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE)
        }
        // Assigned after super.onCreate, so activity is null during any code that runs inside the
        // superclass onCreate.
        activity = this
        // Started on every creation, and tied to this activity as the lifecycle owner passed to
        // observe.
        observeNetworkListener()
        // Runs on each onCreate, so a rotation or recreation recomputes the stored width.
        ChatManager.calculateAndStoreDeviceWidth()
    }

    /**
     * Empty by design, so a subclass overrides only the callbacks it needs.
     */
    override fun handleLoggedIn() {
        /*To be implemented in derived class*/
    }

    /**
     * {@inheritDoc}
     */
    override fun connectionSuccess() {
        /*Used in derived class*/
    }

    /**
     * {@inheritDoc} Need to override in child classes where the functionality needed
     */
    override fun reconnecting() {
        //To be overrided in child class
    }

    /**
     * blockType carries the new block state for userJid. The base does nothing with it.
     */
    override fun onUserBlockedOrUnblockedBySomeone(userJid: String, blockType: Boolean) {
        // To be overridden in child class wherever needed
    }

    /**
     * {@inheritDoc}
     *
     * @param profile user profile object of the user.
     */
    override fun profileCallback(profile: Profile) {
        // The implementation is handled in associated child class.
    }

    /**
     * {@inheritDoc}
     */
    override fun onProfileUpdatedCallback() {
        //This should be overridden in derived class.
    }

    /**
     * {@inheritDoc}
     *
     * @param jid jid of the profile that has updated.
     */
    override fun onProfileUpdatedCallback(jid: String) {}

    /**
     *
     * Listening to network connection once at every time it changes.
     */
    private fun observeNetworkListener() {
        // A new NetworkConnection is built per activity, so each open screen observes the network
        // on its own.
        val networkConnection = NetworkConnection(applicationContext)
        // The lambda runs on each reported change. It calls the overridable
        // updateNetworkStateChange first and then always reports the state to FlyMessenger, even
        // if a subclass override skips the connect or disconnect call.
        networkConnection.observe(this, { isConnected ->
            updateNetworkStateChange(isConnected)
            // Inverts the flag. For example, isConnected = false passes true, which marks the
            // network as disconnected.
            FlyMessenger.isNetworkDisconnected(!isConnected)
        })
    }

    /**
     * Receives an Intent describing share upload status. The base ignores it.
     */
    override fun notifyShareUploadStatus(intent: Intent) {
        //Need to override in the child classes
    }

    /**
     * Update the internet state to its respective functions based on the network connection status.
     *
     * @param isConnected check the networkType Condition
     */
    protected open fun updateNetworkStateChange(isConnected: Boolean) {
        // A subclass that overrides this without calling super will stop the automatic connect on
        // network gain and disconnect on network loss.
        if (isConnected) {
            // Called on every change that is reported as connected, not only on transitions from
            // offline.
            ChatManager.connect()
        } else {
            // Any reported loss of connectivity closes the chat connection. The next reported gain
            // reconnects it through the branch above.
            ChatManager.disconnect()
        }
    }

    /**
     * Empty base hook for incoming messages. It runs only while the listener set up in onResume is
     * active.
     */
    override fun onMessageReceived(message: ChatMessage) {
        //Used in derived class
    }

    /**
     * messageId identifies the message whose delivery or read status changed.
     */
    override fun onMessageStatusUpdated(messageId: String) {
        //The implementation is handled in associated child class
    }

    /**
     * {@inheritDoc}
     */
    override fun onUpdateUnStarAllMessages() {
        //This method is to notify the starred message list to be cleared
    }

    /**
     * {@inheritDoc}
     */
    override fun onMediaStatusUpdated(message: ChatMessage) {
        //Refresh the associate chat screen if needed
    }

    /**
     * Need to override in derived classes where user wants to archive/unArchive a chat screen
     *
     * @param toUser        the other user jid
     * @param archiveStatus status of the archive or unarchive
     */
    override fun updateArchiveUnArchiveChats(toUser: String?, archiveStatus: Boolean) {
        // Need to override in the child classes
    }

    /**
     * to update the not even enable or disable for archive
     *
     * @param archivedSettingsStatus archive settings party enable/disable status
     */
    override fun updateArchivedSettings(archivedSettingsStatus: Boolean) {
        // Need to override in the child classes
    }

    /**
     * Empty hook for chat connection errors.
     */
    override fun chatConnectionErrorResponse() {
        //Need to override in the child classes
    }

    /**
     * message carries the failure description from the connection layer.
     */
    override fun connectionFailed(message: String) {
        //Need to override in the child classes
    }

    /**
     * progressPercentage is the upload or download progress for messageId. The base ignores it.
     */
    override fun onUploadDownloadProgressChanged(messageId: String, progressPercentage: Int) {
        //Used inside the derived class
    }

    /**
     * Empty hook. The base does not use its three values.
     */
    override fun upstreamCheck(stringExtra: Double, longExtra: Long, extra: Long) {
        //Used inside the derived class
    }

    /**
     * composing carries the typing state for userId in the single or group chat singleJid.
     */
    override fun setTypingStatus(singleOrGroupJid: String, userId: String, composing: String) {
        //Need to override in the child classes
    }

    /**
     * Empty hook for presence changes. lastSeen is passed as a Long timestamp value.
     */
    override fun setAvailability(lastSeen: Long, isPresenceChanged: Boolean) {
        //Need to override in the child classes
    }

    /**
     * isError tells a failed participant add from a successful one. message carries the
     * accompanying text.
     */
    override fun onGroupParticipantsAdded(isError: Boolean, message: String, groupId: String) {
        /*Need to override in the child classes*/
    }

    /**
     * Empty hook fired after group participants are fetched.
     */
    override fun onGetGroupParticipants(isError: Boolean, groupId: String) {
        /*Need to override in the child classes*/
    }

    /**
     * Empty hook for a user joining groupId.
     */
    override fun onGroupNewUserAdded(groupId: String, userJid: String) {
        /*Need to override in the child classes*/
    }

    /**
     * Empty hook for a user removal in groupId.
     */
    override fun onGroupUserRemoved(groupId: String) {
        /*Need to override in the child classes*/
    }

    /**
     * Empty hook for a group update response.
     */
    override fun onGroupUpdatedResponse(groupId: String) {
        /*Need to override in the child classes*/
    }

    /**
     * messageIds lists every message cleared or deleted in the chat jid, so one callback can cover
     * many messages.
     */
    override fun onMessagesClearedOrDeleted(messageIds: ArrayList<String>, jid: String) {
        /*Need to override in the associate child classes*/
    }

    /**
     * chatMessage may be null. Overrides must handle that case before using it.
     */
    override fun showOrUpdateOrCancelNotification(jid: String, chatMessage: ChatMessage?) {
        /*Need to override in the associate child classes*/
    }

    /**
     * isSuccess reports whether contact sync finished without error.
     */
    override fun onContactSyncComplete(isSuccess: Boolean) {
        // Need to override in the child classes
    }

    /**
     * Called when the restore is completed, to be overridden in child classes.
     */
    protected open fun restoreCompleted() {}

    /**
     * {@inheritDoc}
     */
    public override fun onStop() {
        // Only delegates to the superclass. Listeners stay attached across onStop because nothing
        // is detached before onDestroy.
        super.onStop()
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {
        // Detaching happens after super.onDestroy. The listeners attached in onResume stay
        // registered through pause and stop until this point.
        super.onDestroy()
        ChatEventsManager.detachProfileEventsListener(this)
        ChatEventsManager.detachGroupEventsListener(this)
        ChatEventsManager.detachLoginEventsListener(this)
        ChatEventsManager.detachTypingEventListener(this)
        // Pairs with the addChatConnectionListener call in onCreate.
        ChatConnectionManager.removeChatConnectionListener(this)
    }

    /**
     * isError reports whether the web chat password change failed.
     */
    override fun onWebChatPasswordChanged(isError: Boolean) {
        //Need to override in the child classes
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        // Attachment repeats on every resume, not once per creation, so each return to the
        // foreground re-runs these calls.
        super.onResume()
        // The message event listener is set up here rather than attached, unlike the four
        // listeners that follow.
        ChatEventsManager.setupMessageEventListener(this)
        ChatEventsManager.attachProfileEventsListener(this)
        ChatEventsManager.attachGroupEventsListener(this)
        ChatEventsManager.attachLoginEventsListener(this)
        ChatEventsManager.attachTypingEventListener(this)
        // Paired with setApplicationVisible(false) in onPause, so the flag reflects whether some
        // screen built on this class is currently resumed.
        AppUtils.setApplicationVisible(true)
        // Each resume clears the stored is_logout flag, so a screen that reaches the foreground
        // marks the session as not logged out.
        SharedPreferenceManager.instance.storeBoolean("is_logout", false)
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        // Marks the application as not visible on every pause. The next onResume sets it back.
        super.onPause()
        AppUtils.setApplicationVisible(false)
    }

    /**
     * This method shows the popup to the user, asking for the Permission denied by the user.
     *
     * @param permissionModelMap Map for all the required permissions.
     * @param callback Callback interface to invoke after the permission request is processed.
     */
    fun requestPermissions(
        permissionModelMap: Map<Int, PermissionHelper.PermissionModel>,
        callback: PermissionHelper.PermissionCallback
    ) {
        // The helper is created once and reused, so both permission request methods share the same
        // instance and its last set callback.
        if (mPermissionHelper == null) {
            mPermissionHelper = PermissionHelper(this)
        }
        if (mPermissionHelper != null) {
            mPermissionHelper?.run {
                // Each call replaces the permission map and callback before checking starts.
                // Calling this again before the earlier result arrives redirects the result to the
                // new callback.
                setPermissionMap(permissionModelMap)
                setCallback(callback)
                // Must run after the map and callback are set, because the check uses whatever the
                // helper holds at that moment.
                startCheckingPermission()
            }
        }
    }

    /**
     * Sets the callback to invoke after the location permission request is processed.
     *
     * @param callback PermissionCallback Callback interface to invoke after the permission request is processed.
     */
    fun locationPermissionRequest(callback: PermissionHelper.PermissionCallback) {
        // Creates the shared helper if needed, the same way requestPermissions does.
        if (mPermissionHelper == null)
            mPermissionHelper = PermissionHelper(this)
        if (mPermissionHelper != null) {
            // Only stores the callback and starts no check. It overwrites any callback set by an
            // earlier requestPermissions call on the same helper.
            mPermissionHelper!!.setCallback(callback)
        }
    }

    /**
     * Returns the contact observer.
     *
     * @return Returns the observer.
     */
    protected open fun getMObserver(): ContentObserver {
        // Always returns the same instance, so one registration and one unregistration apply to
        // one observer.
        return mObserver
    }

    /**
     * Called when the contacts have changed.
     */
    protected open fun onContactChange() {}

    /**
     * Only delegates to the superclass.
     */
    public override fun onStart() {
        super.onStart()
    }

    /**
     * Walks the view tree depth first from view. Every non-EditText node gets a touch listener
     * that hides the keyboard. For a layout holding a Button and an EditText, the layout and the
     * Button get the listener and the EditText does not, so tapping a text field keeps the
     * keyboard open.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupUI(view: View, context: Activity) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // setOnTouchListener replaces any touch listener the view already had.
            view.setOnTouchListener { _, _ ->
                hideSoftKeyboard(context)
                // Returning false leaves the event unconsumed, so clicks and scrolling on the view
                // still work after the keyboard hides.
                false
            }
        }
        // If the view is viewGroup, set a touch listener for all its nested child views.
        if (view is ViewGroup) {
            // A ViewGroup is itself a non-EditText view, so it gets a listener above, and its
            // children are handled by the recursive call below.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                // Only children present now are covered. Views added later need another call.
                setupUI(innerView, context)
            }
        }
    }

    /**
     * Like the other group and profile callbacks below, this only writes a verbose log line.
     * Subclasses override it to react.
     */
    override fun onGroupProfileFetched(groupJid: String) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG,
            "#group #callback groupProfileFetched  groupJid => $groupJid"
        )
    }

    override fun onNewGroupCreated(groupJid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#group #callback newGroupCreated  groupJid => $groupJid")
    }

    override fun onGroupProfileUpdated(groupJid: String) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG,
            "#group #callback groupProfileUpdated groupJid =>  $groupJid"
        )
    }

    /**
     * Logs the group, the new member and the member who added them.
     */
    override fun onNewMemberAddedToGroup(groupJid: String, newMemberJid: String, addedByMemberJid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#group #callback newMemberAddedToGroup groupJid =>  $groupJid newMemberJid => $newMemberJid addedByJid => $addedByMemberJid")
    }

    /**
     * Logs the group, the removed member and the member who removed them.
     */
    override fun onMemberRemovedFromGroup(groupJid: String, removedMemberJid: String, removedByMemberJid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#group #callback memberRemovedFromGroup groupJid =>  $groupJid removedMemberJid => $removedMemberJid removedByJid => $removedByMemberJid")
    }

    override fun onFetchingGroupMembersCompleted(groupJid: String) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG, "#group #callback fetchingGroupMembersCompleted groupJid => $groupJid"
        )
    }

    /**
     * noOfGroups is the count reported when group list fetching completes.
     */
    override fun onFetchingGroupListCompleted(noOfGroups: Int) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG,
            "#group #callback fetchingGroupListCompleted noOfGroups => $noOfGroups"
        )
    }

    /**
     * Logs the group, the new admin and the member who made them admin.
     */
    override fun onMemberMadeAsAdmin(groupJid: String, newAdminMemberJid: String, madeByMemberJid: String) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG, "#group #callback onMemberMadeAsAdmin groupJid => $groupJid newAdminMemberJid =>  $newAdminMemberJid madeByMemberJid => $madeByMemberJid"
        )
    }

    /**
     * The log text labels removedByMemberJid as madeByMemberJid. Search logs by that label, not by
     * the parameter name.
     */
    override fun onMemberRemovedAsAdmin(
        groupJid: String,
        removedAdminMemberJid: String,
        removedByMemberJid: String,
    ) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG, "#group #callback memberRemovedAsAdmin groupJid => $groupJid removedAdminMemberJid =>  $removedAdminMemberJid madeByMemberJid => $removedByMemberJid"
        )
    }

    override fun onLeftFromGroup(groupJid: String, leftUserJid: String) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG,
            "#group #callback leftFromGroup groupJid => $groupJid leftUserJid =>  $leftUserJid"
        )
    }

    /**
     * The log line says groupDeletedWeb, while onGroupDeletedLocally below logs
     * groupDeletedLocally, so the two deletion paths can be told apart in logs.
     */
    override fun onDeleteGroup(groupJid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#group #callback groupDeletedWeb groupJid => $groupJid")
    }

    override fun onGroupDeletedLocally(groupJid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#group #callback groupDeletedLocally groupJid => $groupJid")
    }

    /**
     * The message body is not logged, only that the callback fired.
     */
    override fun onGroupNotificationMessage(message: ChatMessage) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG, "#group #callback onGroupNotificationMessage"
        )
    }

    override fun usersProfilesFetched() {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat usersProfilesFetched")
    }

    override fun userBlockedMe(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userBlockedMe userJid => $jid")
    }

    override fun userUnBlockedMe(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userUnBlockedMe userJid => $jid")
    }

    override fun userUpdatedHisProfile(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userUpdatedHisProfile userJid => $jid")
    }

    override fun userDeletedHisProfile(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userDeletedHisProfile userJid => $jid")
    }

    override fun myProfileUpdated(isSuccess: Boolean) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG,
            "#singlechat myProfileUpdated isSuccess => $isSuccess"
        )
    }

    override fun userCameOnline(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userCameOnline userJid => $jid")
    }

    override fun userWentOffline(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userWentOffline userJid => $jid")
    }

    /**
     * The whole jidList is written into the log string.
     */
    override fun usersWhoBlockedMeListFetched(jidList: List<String>) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG, "#singlechat usersWhoBlockedMeListFetched jidList => $jidList"
        )
    }

    override fun usersIBlockedListFetched(jidList: List<String>) {
        //devlog: logging the event callback
        LogMessage.v(
            TAG, "#singlechat usersIBlockedListFetched jidList => $jidList"
        )
    }

    /**
     * profileDetails is received but not logged. Only the jid is.
     */
    override fun userProfileFetched(jid: String, profileDetails: ProfileDetails) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat userProfileFetched userJid => $jid")
    }

    override fun blockedThisUser(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat blockedThisUser userJid => $jid")
    }

    override fun unblockedThisUser(jid: String) {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#singlechat unblockedThisUser userJid => $jid")
    }

    /**
     * Logs the logout only. It does not touch the is_logout preference written in onResume.
     */
    override fun onLoggedOut() {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#chat loggedOut")
    }

    /**
     * Logging only. The reconnect logic is driven by updateNetworkStateChange, not by this
     * callback.
     */
    override fun onConnected() {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#chatServer Connected")
    }

    override fun onDisconnected() {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#chatServer disconnected")
    }

    /**
     * Logs that the server refused authorization.
     */
    override fun onConnectionNotAuthorized() {
        //devlog: logging the event callback
        LogMessage.v(TAG, "#chatServer Not Authorized")
    }

    /* method to notify own user
     * @param jid current user
     * @param status blockStatus*/
    override fun onAdminBlockedUser(jid: String, status: Boolean) {
        //devlog: logging the admin blocked own user details
        LogMessage.v(
            TAG,
            "#adminBlocked own user = $jid status = $status"
        )
    }

    /**
     * type is the kind of entity the admin block applied to, logged as given. status is the block
     * state.
     */
    override fun onAdminBlockedOtherUser(jid: String, type: String, status: Boolean) {
        //devlog: logging the admin blocked other user details
        LogMessage.v(
            TAG, "#adminBlocked other user = $jid type = $type status = $status"
        )
    }

    /**
     * The helpers take the activity as a parameter, so other classes can call them without a
     * FlyBaseActivity instance.
     */
    companion object {

        /*
         *To hide the soft-keyboard from the activity
         *
         */
        @JvmStatic
        fun hideSoftKeyboard(activity: Activity) {
            // With no focused view there is no window token to pass, so the call does nothing.
            if (activity.currentFocus != null) {
                // Looked up on each call rather than cached.
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the focused view's window token with flags 0, meaning no conditions on
                // hiding.
                inputMethodManager.hideSoftInputFromWindow(
                    activity.currentFocus!!.windowToken, 0
                )
            }
        }

        /**
         * To show the soft keyboard
         *
         * @param activity for getting the input manager service
         */
        @JvmStatic
        fun showSoftKeyboard(activity: Activity) {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY
            )
        }

        /**
         * To show keyboard for the given view.
         *
         * @param activity Used to get the input manager service.
         * @param view     Used to create focus upon this view.
         */
        @JvmStatic
        fun showKeyboard(activity: Activity, view: View) {
            // The keyboard is requested only when the view actually took focus. A view that cannot
            // take focus gets no keyboard.
            if (view.requestFocus()) {
                // Looked up only after focus succeeds.
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so it follows the
                // platform's normal rules for showing and hiding.
                imm.showSoftInput(
                    view,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
        }
    }

    /**
     * Delegates to the default implementation declared by the implemented interface, so the
     * behaviour is whatever that default does.
     */
    override fun updateGroupReplyNotificationForArchivedSettingsEnabled(chatMessage: ChatMessage) {
        super<MessageEventsListener>.updateGroupReplyNotificationForArchivedSettingsEnabled(chatMessage)
    }
    /**
     * Delegates to the interface's default implementation.
     */
    override fun rosterCallback() {
        super.rosterCallback()
    }
    /**
     * intent is nullable and passed through unchanged to the default implementation.
     */
    override fun userPresenceChanged(intent: Intent?) {
        super.userPresenceChanged(intent)
    }

    /**
     * Passes both flags unchanged to the interface's default implementation.
     */
    override fun onBlockListCallBack(isError: Boolean, isBlockedStatus: Boolean) {
        super.onBlockListCallBack(isError, isBlockedStatus)
    }
}
