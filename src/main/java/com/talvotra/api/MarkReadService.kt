/*
 * Marks a conversation's unseen messages as seen inside a foreground service, with one background
 * job per conversation jid. Callers use start with a jid. Each start command posts a new
 * foreground notification with a random id, cancels any job still running for that jid, and
 * launches a new job on the IO scope. For each message the job records an offline receipt and sets
 * SEEN status. When network and XMPP are connected it also sends a read receipt, and it updates
 * the progress notification as it goes. Afterwards it clears the unseen counters and the unread
 * separator. A shared atomic count of running jobs stops the service when the last job ends, and
 * destroying the service cancels any jobs that remain.
 */
package com.talvotra.api

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.contus.flycommons.Constants
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.xmpp.FlyXMPP
import com.talvotra.AppUtils
import com.talvotra.FlyDatabaseManager
import com.talvotra.controllers.OfflineReceiptDatabaseManager
import com.talvotra.model.Message

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MarkReadService : Service() {

    companion object {
        const val TAG = "MarkReadService"
        const val CHANNEL_ID = "Mark read"
        const val CHANNEL_NAME = "Chat operations"
        const val EXTRA_JID = "jid"

        /**
         * From Android O onward the service must be started with startForegroundService, which
         * obliges it to call startForeground soon after; onStartCommand does this through
         * showNotification before launching any work.
         */
        fun start(jid: String) {
            val serviceIntent = Intent(ChatManager.applicationContext, MarkReadService::class.java)
            serviceIntent.putExtra(EXTRA_JID, jid)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChatManager.applicationContext.startForegroundService(serviceIntent)
            } else {
                ChatManager.applicationContext.startService(serviceIntent)
            }
        }

        /**
         * Stops the service even while jobs are running; onDestroy then cancels the shared scope,
         * so running loops skip their remaining messages at the next isActive check.
         */
        fun stop() {
            ChatManager.applicationContext.stopService(Intent(ChatManager.applicationContext, MarkReadService::class.java))
        }
    }

    override fun onBind(intent: Intent): IBinder? = null
    lateinit var mNotificationManager: NotificationManager
    lateinit var builder: NotificationCompat.Builder
    /**
     * Creates the low-importance channel used by every progress notification; channels exist only
     * on Android O and later, so older versions skip this step.
     */
    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            mNotificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * SupervisorJob keeps a failure in one conversation's job from cancelling the other jobs
     * launched in serviceScope.
     */
    val job = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Counts jobs launched by onStartCommand; the service stops itself only when
     * this count returns to zero.
     */
    private var taskCount = AtomicInteger(0)
    private var lastStartId = 0
    /**
     * Holds the latest job per jid, so a repeated start for the same conversation can cancel the
     * earlier job.
     */
    private val ongoingTasks = HashMap<String, Job>()
    val offlineReceiptDatabaseManager: OfflineReceiptDatabaseManager
            by lazy { FlyDatabaseManager.OFFLINE_RECEIPTS }

    /**
     * The jid extra is required, and the non-null assertion throws if the intent lacks it.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val jid = intent.getStringExtra(EXTRA_JID)!!
        LogMessage.i(TAG,"MarkUnread - onStartCommand ->  mark read for jid :$jid")
        // Each command gets its own random id of at least 100, so concurrent conversations show
        // separate notifications and each job cancels only its own.
        val notificationId = Random.nextInt(100,Int.MAX_VALUE)
        showNotification(notificationId, jid)
        // Cancelling does not stop the old job at once. Its work has no suspension points, so it
        // only skips the remaining messages once its isActive check sees the cancellation.
        synchronized(ongoingTasks) {
            lastStartId = startId
            if (ongoingTasks.containsKey(jid)) {
                LogMessage.i(TAG,"MarkUnread - onStartCommand ->  cancelling mark read for jid :$jid")
                ongoingTasks[jid]!!.cancel("task updated")
            }

            taskCount.getAndIncrement()
            // Started atomically, so a job cancelled before it runs still reaches its decrement.
            ongoingTasks[jid] = serviceScope.launch(start = CoroutineStart.ATOMIC) {
                updateMessageSeenStatus(this, jid, notificationId)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Replaces the shared builder and promotes the service to the foreground under this id, with a
     * progress bar at zero.
     */
    private fun showNotification(notificationId: Int, jid: String) {
        LogMessage.d(TAG,"MarkUnread - showNotification: $notificationId jid : $jid" )
        builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mark as read for ${getProfileName(jid)}")
            .setContentText("In progress")
            .setProgress(100, 0, false)
            .setAutoCancel(false)
        startForeground(notificationId,builder.build())
    }

    /**
     * Uses the roster vcard nickname only when the roster entry, the vcard and the nickname are
     * all present; if any of them is missing, it falls back to the id part of the jid.
     */
    private fun getProfileName(toUser:String): String {
        var toUserName:String
        val rosterInfo = FlyDatabaseManager.ROSTER.getRoster(toUser)
        if (rosterInfo != null)
            if (rosterInfo.vcard != null)
                if (rosterInfo.vcard.nickName != null)
                    toUserName = rosterInfo.vcard.nickName
                else
                    toUserName = FlyUtils.getIdFromJid(toUser)
            else
                toUserName = FlyUtils.getIdFromJid(toUser)
        else
            toUserName = FlyUtils.getIdFromJid(toUser)
        return toUserName
    }

    /**
     * Notification failures are logged and swallowed, so the receipt loop keeps going.
     */
    private fun updateNotification(percent: Int, notificationId: Int,jid: String) {
        LogMessage.v(TAG,"MarkUnread - updateNotification: $notificationId jid: $jid ")
        try {
            builder.setContentTitle("Mark as read for ${getProfileName(jid)}")
                .setOngoing(true)
                .setContentInfo(StringBuilder().append(percent).append("%").toString())
                .setProgress(100, percent, false)
            mNotificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            LogMessage.e(TAG,"MarkUnread - Error...Notification:" + e.message)
        }
    }

    /**
     * Runs on an IO thread inside the launched coroutine. The cleanup after the loop runs whether
     * the list was empty, fully processed or cut short by cancellation, so the unseen count and
     * the unread separator are cleared in every case.
     */
    private fun updateMessageSeenStatus(scope: CoroutineScope,jid: String,notificationId: Int) {
        LogMessage.i(TAG,"MarkUnread - updateMessageSeenStatus jid: $jid is working in thread ${Thread.currentThread().name}")
        FlyDatabaseManager.MESSAGE.getUnSeenSentMessages(jid).apply {
            if(isNotEmpty()){
                sendAndUpdateMessageStatus(jid,this,scope,notificationId)
                LogMessage.i(TAG,"MarkUnread - updateMessageSeenStatus jid: $jid is completed: ${scope.isActive} in ${Thread.currentThread().name}")
            }else{
                LogMessage.i(TAG,"MarkUnread - updateMessageSeenStatus - unseen messages not found for jid: $jid is working in thread ${Thread.currentThread().name}")
            }
        }
        FlyDatabaseManager.RECENT_CHAT.clearUnseenMsg(jid)
        FlyMessenger.deleteUnreadMessageSeparatorOfAConversation(jid)
        synchronized(ongoingTasks) {
            if (ongoingTasks[jid] === scope.coroutineContext[Job]) ongoingTasks.remove(jid)
        }

        mNotificationManager.cancel(notificationId)
        LogMessage.i(TAG,"MarkUnread - Cancel Notification: $notificationId jid: $jid")
        // The service stops only when no other job is still counted, so jobs for other jids can
        // finish first.
        synchronized(ongoingTasks) {
            if(taskCount.decrementAndGet() == 0){
                stopSelf(lastStartId)
            }
        }
    }

    /**
     * Progress is computed before the current message counts as done. With 4 messages the
     * notification shows 0, 25, 50 and 75 percent, and it is cancelled afterwards instead of
     * reaching 100.
     */
    private fun sendAndUpdateMessageStatus(jid: String,messages:List<Message>,scope: CoroutineScope,notificationId: Int) {
        val size = messages.size
        messages.forEachIndexed { index, message ->
            if (scope.isActive) {
                // The offline receipt and the local SEEN status are written whether or not a
                // receipt can be sent now; only the XMPP send depends on connectivity.
                offlineReceiptDatabaseManager.insertOfflineReceipt(message)
                FlyDatabaseManager.MESSAGE.updateMessageStatus(message.mid, MessageStatus.SEEN.status)
                if (AppUtils.isNetConnected(application)  && FlyXMPP.isConnected()) {
                    // Group messages pass the group id taken from chatUser; one-to-one messages
                    // pass an empty string.
                    FlyXMPP.getXMPPController().sendMessageReadReceipt(message.mid, message.senderJid, if ("groupchat" == message.chatType) Constants.getGroupId(message.chatUser) else "", null)
                }
                val percent = (100*index/size)
                updateNotification(percent,notificationId,jid)
                LogMessage.v(TAG,"MarkUnread - updateMessageSeenStatus - messages remaining : ${size - index} percent: $percent in thread ${Thread.currentThread().name}")
            } else {
                LogMessage.v(TAG,"MarkUnread - updateMessageSeenStatus cancelled in thread ${Thread.currentThread().name}")
            }
        }
    }

    override fun onDestroy() {
        LogMessage.i(TAG,"MarkUnread - Service destroyed")
        serviceScope.cancel(CancellationException("service destroyed"))
        super.onDestroy()
    }
}
