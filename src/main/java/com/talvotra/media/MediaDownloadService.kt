/*
 * Runs media downloads in an Android service that is both bound and started, and keeps it in the
 * foreground with a progress or retry notification while the app is in the background. A bound
 * client calls downloadMediaFile, which counts the task and passes it to executeTask. That submits
 * a DownloadRunnable to a thread pool, and the runnable enqueues a Retrofit call whose body
 * downloadFile streams to disk on an IO coroutine, optionally decrypts, and reports through
 * broadcastDownloadResponse. Shared state is the pending counter, two maps keyed by task id, and
 * the deletedTasks and pausedTasks queues. handleRetryClick resubmits paused ids on reconnect or
 * from the retry action, and process lifecycle events set appInForeground, which decides whether
 * any notification is posted.
 */
package com.talvotra.media

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaScannerConnection
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.contus.flycommons.FileCryptLib
import com.contus.flycommons.LogMessage
import com.contus.flycommons.PendingIntentHelper
import com.contus.flycommons.Prefs
import com.contus.flycommons.TAG
import com.contus.flycommons.exception.FlyException
import com.contus.flynetwork.ApiCalls
import com.talvotra.AppUtils
import com.talvotra.R
import com.talvotra.api.ChatManager
import com.talvotra.api.getMessageDetail
import com.talvotra.api.utils.ConversationUtils
import com.talvotra.model.Message
import com.talvotra.utils.FilePathUtils
import com.talvotra.utils.NetworkConnection
import com.talvotra.utils.SettingsUtil
import com.talvotra.views.CustomToast

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * Service used to download medias in background.
 * @property mBinder Binder.
 * @property appInForeground Whether app in foreground/background.
 * @property apiCalls [ApiCalls].
 * @property atomicInteger [AtomicInteger].
 * @property taskHashMap hash map which stores message id as a key and [RequestObject] value.
 * @property taskUserHashMap hash map which stores message id as a key and jid value.
 * @property deletedTasks the deletedTasks.
 * @property pausedTasks paused tasks
 * @property builder Notification builder.
 * @property networkHandler Handler used to retry download in case of network failure.
 * @property networkReconnected flag indicating network reconnected.
 * @property mediaOperationsInterface lets external modules to create custom media download flows.
 */
class MediaDownloadService : LifecycleService(), LifecycleObserver, CoroutineScope {

    /**
     * Channel and notification ids for the service's notification; the broadcast action and the
     * two extras are what broadcastDownloadResponse sends, and ACTION_RETRY is the boolean extra
     * onStartCommand looks for.
     */
    companion object {
        private const val TAG = "MediaDownloadService"
        private const val NOTIFICATION_CHANNEL_ID = "com.talvotra.MediaDownload_NotificationChannelID"
        private const val NOTIFICATION_CHANNEL_NAME = "Download media"
        /**
         * Both showNotification and showRetryNotification post under this id, so each replaces
         * whichever notification was shown before.
         */
        private const val MEDIA_DOWNLOAD_FOREGROUND_NOTIFICATION_ID = 7001
        const val ACTION_DOWNLOAD_BROADCAST = "com.talvotra.broadcast.media_download_service"
        const val DOWNLOAD_DATA_EXTRA = "com.talvotra.media_download__service_data_extra"
        const val DOWNLOAD_ID_DATA_EXTRA = "com.talvotra.ID_media_download_service_data_extra"
        const val ACTION_RETRY = "com.talvotra.media_download_service.retry"
    }

    private val mBinder: MediaDownloadBinder = MediaDownloadBinder()
    /**
     * Set from process lifecycle events; while it is true, neither notification method posts
     * anything and executeTask uses a plain startService.
     */
    private var appInForeground: Boolean = false
    /**
     * Set by showRetryNotification and cleared by showNotification; while it is set,
     * startForegroundIfPendingTasks keeps choosing the retry notification even when the network is
     * up.
     */
    private var isRetryShown: Boolean = false
    /**
     * True from a configuration change until the next bind or rebind, so an unbind caused by that
     * change does not push the service into the foreground.
     */
    private var mChangingConfiguration: Boolean = false
    private var mExecutorService: ExecutorService? = null
    /**
     * Count of tasks accepted by downloadMediaFile and not yet finished; only cancelTask and a
     * delivered broadcast decrement it, and resubmissions through executeTask never increment it.
     */
    private lateinit var atomicInteger: AtomicInteger
    /**
     * Keyed by task id, which downloadFile also receives as its file name, so isDownloadCancelled
     * treats a missing entry as a cancelled download.
     */
    private lateinit var taskHashMap: ConcurrentHashMap<String, RequestObject>
    /**
     * Ids under cancellation; cancelTask adds the id first and removes it after cleanup. An id
     * cancelled while it had no map entry stays here, and downloadMediaFile then refuses it.
     */
    private lateinit var deletedTasks: Queue<String>
    /**
     * Time of the last reconnect-driven retry, used to ignore a second connected event that
     * arrives within 1000 ms.
     */
    private var lastRetry: Long = 0

    /**
     * Only whether this is blank matters here: it decides if the notification helper is called
     * when a notification is built.
     */
    private var toUser: String? = null//CHAT#GROUP#MEDIA - Group Id/Jid.
    /**
     * Its distinct values are passed to mediaNotificationHelper when either notification is built,
     * so a chat with several downloads is listed once.
     */
    private lateinit var taskUserHashMap: ConcurrentHashMap<String, String>
    /**
     * Ids waiting for a retry. pauseDownloadFiles and offline failures in downloadFile and
     * onDownloadFailure add to it, and handleRetryClick drains it.
     */
    private lateinit var pausedTasks: Queue<String>

    /**
     * Main-thread handler for the 2000 ms reconnect window and for the delayed retry in
     * onDownloadFailure.
     */
    private var networkHandler = Handler(Looper.getMainLooper())
    /**
     * True for 2000 ms after any connectivity event; onDownloadFailure resubmits at once while it
     * is set.
     */
    private var networkReconnected: Boolean = false

    private lateinit var mNotificationManager: NotificationManager
    private lateinit var builder: NotificationCompat.Builder
    private lateinit var retryBuilder: NotificationCompat.Builder

    /**
     * The interface providing functions for media operations.
     */
    var mediaOperationsInterface: MediaOperationsInterface? = null

    /**
     * [ApiCalls] instance.
     */
    var apiCalls: ApiCalls? = null

    /**
     * Registers with the process lifecycle so the ON_START and ON_STOP handlers track app
     * visibility, then creates the lateinit counter, maps and queues, which every other method
     * needs.
     */
    override fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // DownloadRunnable uses this with !!, so it has to be set here before any task is
        // submitted.
        apiCalls = ChatManager.sdkComponent.exposeApiCalls()
        atomicInteger = AtomicInteger(0)
        taskHashMap = ConcurrentHashMap()
        taskUserHashMap = ConcurrentHashMap()
        deletedTasks = ConcurrentLinkedQueue()
        pausedTasks = ConcurrentLinkedQueue()
        // The pool is sized to the CPU count. Each runnable only enqueues an asynchronous call and
        // returns, so a pool thread is held only briefly.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the ongoing download
        // notification from making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel =
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
                )
            mNotificationManager.createNotificationChannel(channel)
        }

        observeNetworkListener()
    }

    /**
     * Observe network state changes.
     */
    private fun observeNetworkListener() {
        val networkConnection = NetworkConnection(ChatManager.applicationContext)
        networkConnection.observe(this, Observer { isNetConnected ->
            networkReconnected = true
            networkHandler.postDelayed({
                networkReconnected = false
            }, 2000)
            handleNetworkStatusChange(isNetConnected)
        })
    }

    /**
     * Handle network status change.
     */
    internal fun handleNetworkStatusChange(isNetConnected: Boolean) {
        // Does nothing once no tasks remain. On connect, an event less than 1000 ms after the last
        // retry is dropped, so events at t=5000 and t=5600 give one retry. Every disconnect posts
        // the retry notification.
        if (isDownloadCompleted().not()) {
            if (isNetConnected) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastRetry > 1000) {
                    lastRetry = currentTime
                    Log.d(TAG, "network connected retry uploads")
                    // Posting the progress notification first clears isRetryShown, so the update
                    // calls made by the retried downloads keep showing progress.
                    showNotification()
                    handleRetryClick()
                }
            } else {
                showRetryNotification()
            }
        }
    }
    /**
     * Only intents that carry ACTION_RETRY, sent by the retry notification's action, do any work
     * here; starts from executeTask just keep the service in the started state. START_NOT_STICKY
     * tells the system not to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent != null && intent.getBooleanExtra(ACTION_RETRY, false)) {
            if (AppUtils.isNetConnected(this)) {
                handleRetryClick()
            } else {
                CustomToast.show(this, getString(R.string.fly_error_msg_no_internet))
            }
        }
        return START_NOT_STICKY
    }

    /**
     * A fresh bind clears the configuration flag, so the next unbind counts as the client really
     * leaving.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        mChangingConfiguration = false
        return mBinder
    }

    /**
     * An unbind that is not caused by a configuration change brings pending downloads into the
     * foreground. Returning true makes the system call onRebind when a client binds again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.d(TAG, "onUnbind")
        if (!mChangingConfiguration) {
            startForegroundIfPendingTasks()
        }
        return true
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        mChangingConfiguration = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mChangingConfiguration = true
    }

    /**
     * shutdown lets runnables already submitted finish and refuses new ones. The copy coroutines
     * run outside the pool, each with its own Job, and are not cancelled here.
     */
    override fun onDestroy() {
        mExecutorService?.shutdown()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }

    /**
     * ON_STOP of the process lifecycle means no activity of the app is visible, so pending
     * downloads now need a foreground notification.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.d(TAG, "onMoveToBackground")
        appInForeground = false
        startForegroundIfPendingTasks()
    }

    /**
     * Once the app is visible again the notification is removed; the service stays alive for as
     * long as it is started or bound.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        Log.d(TAG, "onMoveToForeground")
        appInForeground = true
        stopForeground(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onAppDestroyed() {
        appInForeground = false
    }

    /**
     * downloadFile calls this for every buffer it writes, so the notification is rebuilt with a
     * fresh percentage from getDownloadProgressPercentage.
     */
    private fun updateNotification() {
        if (!appInForeground) {
            startForegroundIfPendingTasks()
        }
    }

    /**
     * Stop foreground execution if there are no on going download tasks.
     */
    private fun stopForegroundIfCompleted() {
        // stopSelf ends only the started state, so a service that is still bound stays alive until
        // its client unbinds.
        if (isDownloadCompleted()) {
            stopForeground(true)
            stopSelf()
        } else {
            updateNotification()
        }
    }

    /**
     * Start foreground execution if there are on going download tasks.
     */
    private fun startForegroundIfPendingTasks() {
        // With tasks pending, progress is shown only when the device is online and no retry
        // notification is up; otherwise the retry notification is posted again. Neither one posts
        // while the app is in the foreground.
        if (!isDownloadCompleted()) {
            if (AppUtils.isNetConnected(applicationContext) && !isRetryShown) {
                showNotification()
            } else {
                showRetryNotification()
            }
        }
    }

    /** Check whether download completed or not.
     *
     *  @return true when the task count is zero or no tasks are left
     */
    private fun isDownloadCompleted(): Boolean {
        // Either condition counts as finished, so a task removed from the map without a decrement,
        // as in the cancelled branch of broadcastDownloadResponse, does not keep the service in
        // the foreground once the map is empty.
        return atomicInteger.get() == 0 || taskHashMap.isEmpty()
    }
    /**
     * Show download retry notification.
     */
    private fun showRetryNotification() {
        // The flag is set even while the app is visible, so the next move to the background shows
        // the retry notification instead of progress.
        isRetryShown = true

        if (!appInForeground) {
            val mIntent = Intent(this, MediaDownloadService::class.java)
            mIntent.putExtra(ACTION_RETRY, true)
            // Tapping Retry starts this service with ACTION_RETRY, and onStartCommand turns that
            // into handleRetryClick when the device is online.
            val retryService: PendingIntent = PendingIntentHelper.getService(this, 0, mIntent)
            val mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            val errorMsg = getString(R.string.fly_error_msg_no_internet)
            retryBuilder = mBuilder
                .addAction(
                    -1, getString(R.string.fly_error_retry),
                    retryService
                )
                .setContentText(errorMsg)
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setSubText("Download failed.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification_small)
                .setTicker(errorMsg)
                .setWhen(System.currentTimeMillis())
            // toUser only decides whether the helper is called; the list of chats comes from
            // taskUserHashMap.
            if (!toUser.isNullOrBlank()) {
                ChatManager.mediaNotificationHelper?.setMediaNotificationIntentAction(
                    retryBuilder,
                    taskUserHashMap.values.distinct()
                )
            }

            startForeground(MEDIA_DOWNLOAD_FOREGROUND_NOTIFICATION_ID, retryBuilder.build())
        }
    }

    /**
     * Show download notification.
     */
    private fun showNotification() {
        isRetryShown = false
        if (!appInForeground) {
            val contentText: String
            // With 1 or fewer tasks the singular title string is used and with more the plural
            // one, each formatted with the count, so 3 pending tasks give the plural string with
            // "3". The percentage is added only above zero, for example "(42%)".
            val downloadCount = atomicInteger.get()
            val downloadPercentage = getDownloadProgressPercentage()
            contentText = getString(R.string.fly_info_msg_downloading)
            var title = getString(R.string.fly_info_msg_downloading_file)
            title = String.format(title, downloadCount.toString())
            if (downloadCount > 1) {
                title = getString(R.string.fly_info_msg_downloading_files)
                title = String.format(title, downloadCount.toString())
            }
            val notificationTxt = if (downloadPercentage > 0) {
                "$contentText ($downloadPercentage%)"
            } else {
                contentText
            }
            val mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            builder = mBuilder
                .setContentText(notificationTxt)
                .setContentTitle(title)
                .setProgress(100, downloadPercentage, false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification_small)
                .setTicker(notificationTxt)
                .setWhen(System.currentTimeMillis())
            if (!toUser.isNullOrBlank()) {
                ChatManager.mediaNotificationHelper?.setMediaNotificationIntentAction(
                    builder,
                    taskUserHashMap.values.distinct()
                )
            }

            startForeground(MEDIA_DOWNLOAD_FOREGROUND_NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Entry point for a new download. Ids already in the map and ids left in deletedTasks are
     * ignored, so the counter rises once per accepted task.
     */
    fun downloadMediaFile(message: Message, taskId: String) {
        if (!taskHashMap.containsKey(taskId) && !isTaskDeleted(taskId)) {
            atomicInteger.incrementAndGet()
            executeTask(message, taskId)
        }
    }

    /**
     * Execute a task.
     */
    internal fun executeTask(message: Message, taskId: String) {
        // Starting the service lets it outlive the binding. From API 26 a start from the
        // background must be a foreground-service start followed soon by startForeground, and
        // showNotification makes that call under the same appInForeground condition.
        val mIntent = Intent(applicationContext, MediaDownloadService::class.java)
        Log.d(TAG, "Is Service running in foreground? $appInForeground")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appInForeground) {
            startForegroundService(mIntent)
            showNotification()
        } else {
            startService(mIntent)
        }

        // mExecutorService is set in onCreate. A resubmission replaces the previous RequestObject
        // for the id with a new one whose isCancelled is false.
        val future = mExecutorService!!.submit(DownloadRunnable(taskId, message))
        val requestObject = RequestObject(future, message, false)

        taskHashMap[taskId] = requestObject
        taskUserHashMap[taskId] = message.chatUser
        toUser = message.chatUser
        if (!appInForeground) {
            startForegroundIfPendingTasks()
        }
        // The listener has to be set before any download starts. It is told about every
        // submission, retries included.
        mediaOperationsInterface!!.mediaCompletionListener.onMediaBeginDownload(message)
    }

    /**
     * Each paused id that still has a map entry has its old future cancelled without interrupting
     * it and is resubmitted with the same message; ids without an entry are only dropped. Removing
     * from a ConcurrentLinkedQueue while iterating it is allowed, because its iterator is weakly
     * consistent.
     */
    private fun handleRetryClick() {
        for (item in pausedTasks) {
            if (taskHashMap.containsKey(item)) {
                taskHashMap[item]!!.let {
                    it.future.cancel(false)
                    it.isCancelled = false
                    executeTask(it.message, item)
                }
            }
            pausedTasks.remove(item)
        }
        startForegroundIfPendingTasks()
    }

    /**
     * Get download progress percentage.
     *
     * @return total percentage
     */
    private fun getDownloadProgressPercentage(): Int {
        // Adds up the file sizes and transferred bytes of live tasks, skipping cancelled futures
        // and ids under deletion, then uses integer division. Tasks of 1000 and 3000 bytes with
        // 500 and 1000 transferred give 1500*100/4000 = 37. Returns 0 when no live task reports a
        // size.
        var totalDownloadProgress: Long = 0
        var totalMediaFileSize: Long = 0

        taskHashMap.forEach { (taskId, requestObject) ->
            requestObject?.let { mRequestObject ->
                if (!(mRequestObject.future.isCancelled || isTaskDeleted(taskId))) {
                    totalMediaFileSize += mRequestObject.message.getMessageDetail().media.fileSize.toInt().toLong()
                    totalDownloadProgress += mRequestObject.message.getMessageDetail().media.dataTransferred.toInt().toLong()
                }
            }
        }
        return if (totalMediaFileSize == 0L) {
            0
        } else {
            (totalDownloadProgress * 100 / totalMediaFileSize).toInt()
        }
    }

    /**
     * Check whether task deleted or not.
     *
     * @param taskId task id to check.
     * @return true if it is already deleted
     */
    private fun isTaskDeleted(taskId: String): Boolean {
        return deletedTasks.contains(taskId)
    }

    /**
     * Pause a download task.
     *
     * @param taskId task id to pause.
     */
    public fun pauseDownloadFiles(taskId:String?){
        // run only enqueues the call and returns, so by the time of a pause the future has often
        // finished already. Then cancel has no effect and leaves isCancelled false, and the
        // RequestObject flag is what makes isDownloadCancelled stop the copy loop and delete the
        // partial file. A future that already reports cancelled leads to cancelTask instead.
        taskId?.let { taskId->
            if (taskHashMap.containsKey(taskId)) {
                LogMessage.d(TAG,"#chat#group#media pause media download task $taskId")
                val future = taskHashMap[taskId]!!.future
                if (!future.isCancelled) {
                    LogMessage.d(TAG,"#chat#group#media pause media download task added")
                    if (!pausedTasks.contains(taskId)) pausedTasks.add(taskId)
                    future.cancel(true)
                    taskHashMap[taskId]!!.isCancelled = true
                }else{
                    LogMessage.d(TAG,"#chat#group#media pause media download task cancel called")
                    cancelTask(taskId)
                }
            }
        }
    }


    /**
     * Cancel a task.
     *
     * @param taskId task id to cancel.
     */
    @Synchronized
    fun cancelTask(taskId: String) {
        // Synchronized with broadcastDownloadResponse, and both check the map before removing the
        // entry, so a finishing download and a cancel cannot both decrement the counter for one
        // task. While cleanup runs, the id in deletedTasks makes progress sums skip the task.
        Log.d(TAG, "cancelling media download task $taskId")
        deletedTasks.add(taskId)
        if (taskHashMap.containsKey(taskId)) {
            val future = taskHashMap[taskId]!!.future
            if (!future.isCancelled) {
                future.cancel(true)
            }
            taskHashMap[taskId]!!.isCancelled = true
            atomicInteger.decrementAndGet()
            taskHashMap.remove(taskId)
            taskUserHashMap.remove(taskId)
            deletedTasks.remove(taskId)
            stopForegroundIfCompleted()
        }
    }

    /**
     * Broadcast success/failure download response.
     *
     * @param taskId task id.
     * @param response success response. - Pass empty if download failed.
     */
    @Synchronized
    internal fun broadcastDownloadResponse(taskId: String, response: String) {
        // An empty response means failure. While offline it returns early, leaving the task in
        // both maps and the counter unchanged.
        if (response == "") {
            if (!AppUtils.isNetConnected(applicationContext)) {
                // Network is not connected. So, don't broadcast the response.
                return
            }
        }
        if (taskHashMap.containsKey(taskId)) {
            // A live task that is not under deletion is removed, reported and counted down. A
            // cancelled or deleted one is only dropped from the maps, with no broadcast and no
            // decrement.
            if (!taskHashMap[taskId]!!.future.isCancelled && taskHashMap.containsKey(taskId)) {
                val mRequestObject = taskHashMap[taskId]
                if (!mRequestObject!!.future.isCancelled && !isTaskDeleted(taskId)) {
                    taskHashMap.remove(taskId)
                    taskUserHashMap.remove(taskId)
                    Log.d(TAG, "Broadcast response: $taskId $response")
                    val intent = Intent(ACTION_DOWNLOAD_BROADCAST)
                    intent.putExtra(DOWNLOAD_DATA_EXTRA, response)
                    intent.putExtra(DOWNLOAD_ID_DATA_EXTRA, taskId)
                    // LocalBroadcastManager delivers only to receivers in this process registered
                    // for ACTION_DOWNLOAD_BROADCAST. The data extra carries the saved path, or an
                    // empty string on failure.
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(intent)
                    atomicInteger.decrementAndGet()
                    stopForegroundIfCompleted()
                } else {
                    taskHashMap.remove(taskId)
                    taskUserHashMap.remove(taskId)
                }
            }
        }
    }

    /**
     * Check if file download is cancelled.
     *
     * @param fileName the file name to check.
     * @return true if it cancelled.
     */
    private fun isDownloadCancelled(fileName: String): Boolean {
        // A missing entry counts as cancelled, as does either cancel flag, so a task removed by
        // cancelTask or by a broadcast stops the copy loop on its next buffer.
        return (!taskHashMap.containsKey(fileName)
                || taskHashMap[fileName]!!.future.isCancelled
                || taskHashMap[fileName]!!.isCancelled)
    }

    /**
     * Create file in external storage for download.
     *
     * @param folderName the folder name.
     * @param fileName   the file name.
     * @return File object
     */
    private fun createFile(folderName: String, fileName: String): File {
        // Only creates missing parent directories; the file itself is created when downloadFile
        // opens its FileOutputStream.
        val file = File(folderName, fileName)
        val parentFile = file.parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
            if (parentFile.name == "Sent") {
                val mediaFile = File(folderName, ".nomedia")
            }
        }
        return file
    }

    /**
     * To check decrypt and save file
     *
     * @param message  - message
     * @param fileName - file name
     * @param file     - file
     * @return true if saving failed or was cancelled, false otherwise
     */
    private fun checkAndSaveFile(message: Message, fileName: String, file: File): Boolean {
        // A non-blank fileKey sends the file through decryption first. Both paths return true on
        // failure or cancellation, and downloadFile then deletes the file.
        val mediaFileKey = message.getMessageDetail().media.fileKey
        return if (mediaFileKey.isNullOrBlank().not()) {
            decryptAndSaveFile(message, fileName, file)
        } else {
            saveFile(message, fileName, file)
        }
    }

    /**
     * Decrypt & Save downloaded file.
     *
     * @param message  the message object.
     * @param fileName the file name.
     * @param file     the file object.
     */
    private fun decryptAndSaveFile(message: Message, fileName: String, file: File): Boolean {
        // Reads the whole downloaded file into memory, decrypts it with a key from getSHA256 over
        // the message's fileKey and an IV read from Prefs, overwrites the file in place, and then
        // saves it. Any exception returns true, so the caller throws the file away.
        try {
            val fileCryptLib = FileCryptLib()
            val inputByteArray = ByteArray(file.length().toInt())
            FileInputStream(file).use { fis -> fis.read(inputByteArray) }
            val key = fileCryptLib.getSHA256(message.getMessageDetail().media.fileKey, 32)
            val iv = Prefs.getString("i_vector")
            val decrypted = fileCryptLib.decryptFile(inputByteArray, key, iv)
            FileOutputStream(file).use { fos -> fos.write(decrypted) }
            return saveFile(message, fileName, file)
        } catch (e: Exception) {
            LogMessage.e(TAG,"#chat#group#media exception occurred on decryption: $e")
        }
        return true
    }

    /**
     * Save file into storage.
     *
     * @param message  the message object.
     * @param fileName the file name.
     * @param file     the file object.
     */
    private fun saveFile(message: Message, fileName: String, file: File): Boolean {
        // Runs only while the task is still live. It asks the media scanner to index the file,
        // stores the absolute path as the message's localPath, notifies the listener with code 4,
        // and broadcasts the path, which also removes the task and counts it down. Returns false
        // so downloadFile keeps the file.
        if (!isDownloadCancelled(fileName)) {
            MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), null, null)
            message.getMessageDetail().media.localPath =file.absolutePath
            mediaOperationsInterface!!.mediaCompletionListener.onMediaOperationCompleted(
                message,
                message.getMessageDetail(),
                4
            )
            broadcastDownloadResponse(fileName, file.absolutePath)
            return false
        }
        return true
    }

    /**
     * Download file from API server.
     *
     * @param fileName     the file name.
     * @param responseBody the response body.
     * @return File path value.Empty if failure case.
     */
    internal fun downloadFile(
        fileName: String,
        responseBody: ResponseBody?,
        message: Message
    ): String {
        // Runs on the IO dispatcher. It builds the destination from external storage, the media
        // folder name and a per-type folder, copies the body in 8192-byte buffers with a
        // cancellation check after each one, and then decrypts or saves. Returns the absolute path
        // on success and an empty string on every failure, cancellation included.
        Log.d(TAG, "file$fileName")
        if (!isDownloadCancelled(fileName)) {
            var inputStream: InputStream? = null
            val messgaeType = message.msgBody.messageType
            val totalValue = message.msgBody.media.fileSize.toFloat()
            val filePath = FilePathUtils.getExternalStorage().toString() +
                    java.io.File.separator + ChatManager.getMediaFolderName() + File.separator

            val fileFolderName = getFolderName(messgaeType, filePath, message)
            Log.d(TAG, "downloadFile if")
            val destFile = createFile(fileFolderName, fileName)
            if (responseBody == null) {
                return ""
            } else {
                try {
                    inputStream = responseBody.byteStream()
                    FileOutputStream(
                        destFile.absolutePath
                    ).use { fileOutputStream ->
                        val data = ByteArray(8192)
                        var count = 0
                        // read returns -1 at end of stream. count holds only the size of the last
                        // read, and the progress listener receives that per-buffer count, not a
                        // running total.
                        while (inputStream.read(data).also { count = it } != -1) {
                            Log.e(TAG, "saveFile: $count")
                            updateNotification()
                            fileOutputStream.write(data, 0, count)

                            // A pause or cancel seen during the copy deletes the partial file and
                            // throws; the catch then finds the task cancelled and does nothing
                            // more.
                            if (isDownloadCancelled(fileName)) {
                                fileOutputStream.flush()
                                destFile.delete()
                                throw FlyException("Media download cancelled", 801)
                            }

                            mediaOperationsInterface!!.mediaCompletionListener.onMediaDownloadProgressChanged(
                                message,
                                count,
                                totalValue.toInt()
                            )
                        }

                        // The cancel check runs before checkAndSaveFile, because a successful save
                        // removes the map entry and would otherwise look like a cancellation. When
                        // the device is online, a failed save is reported here, the entry is
                        // removed, and the catch only returns an empty string.
                        if(isDownloadCancelled(fileName) || checkAndSaveFile(message, fileName, destFile)) {
                            fileOutputStream.flush()
                            destFile.delete()
                            broadcastDownloadResponse(fileName, "")
                            throw FlyException("Media download cancelled", 801)
                        }
                        fileOutputStream.flush()
                    }
                    return destFile.absolutePath
                } catch (e: Exception) {
                    // Errors on a live task delete the partial file. When offline, the listener
                    // gets code 5 and the id is queued in pausedTasks so handleRetryClick can
                    // resubmit it.
                    if (isDownloadCancelled(fileName).not()) {
                        destFile.delete()
                        // Online, the broadcast reports status 5 through the helper's onPostExecute.
                        if (AppUtils.isNetConnected(applicationContext)) {
                            broadcastDownloadResponse(fileName, "")
                        } else {
                            mediaOperationsInterface!!.mediaCompletionListener.onMediaOperationCompleted(
                                message,
                                message.getMessageDetail(),
                                5
                            )
                            pausedTasks.add(fileName)
                        }
                    }
                    Log.e("saveFile", e.toString())
                    return ""
                } finally {
                    inputStream?.close()
                }
            }
        }
        // Reached only when the task was already cancelled on entry, so the body is closed without
        // being read.
        responseBody?.close()
        return ""
    }

    /**
     * Get folder name which has path.
     * @param messgaeType
     * @param mainDest File path which device has
     * @param message Message
     */
    private fun getFolderName(messgaeType: String, mainDest: String, message: Message): String {
        // Picks a folder under mainDest from the message type, ignoring case, for example mainDest
        // + "Image" + separator + the sender or receiver segment for images. An unknown type
        // leaves the name empty. For sent media, ConversationUtils.createDotNoMediaFile is called
        // on the folder.
        with(messgaeType) {
            var fileFolderName = ""
            when {
                equals("image", true) -> fileFolderName =
                    mainDest + "Image" + File.separator + getMediaPathForSenderOrReceiver(
                        message.isSender,
                        "Images"
                    )
                equals("audio", true) -> fileFolderName =
                    mainDest + "Audio" + File.separator + getMediaPathForSenderOrReceiver(
                        message.isSender,
                        "Audio"
                    )
                equals("video", true) -> fileFolderName =
                    mainDest + "Video" + File.separator + getMediaPathForSenderOrReceiver(
                        message.isSender,
                        "Videos"
                    )
                equals("file", true) -> fileFolderName =
                    mainDest + "File" + File.separator + getMediaPathForSenderOrReceiver(
                        message.isSender,
                        "Files"
                    )
            }

            if (message.isSender) {
                ConversationUtils.createDotNoMediaFile(fileFolderName)
            }

            return fileFolderName
        }
    }

    /**
     * Each access builds a new Job on Dispatchers.Default, so coroutines launched from this scope
     * are not linked to one another.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    /**
     * Get directory path for a received/sent media file.
     * @param isSender indicates a sent item.
     * @param receivedPath the received path.
     * @return directory folder path string.
     */
    private fun getMediaPathForSenderOrReceiver(
        isSender: Boolean,
        receivedPath: String
    ): String {
        // Sent media use "Sent". Received media use the media folder name, a space and the type:
        // if that name were "Chat", an image would go to "Chat Images". A leading dot is added
        // when saving to the gallery is off, giving ".Sent" or ".Chat Images".
        val path = if (isSender) "Sent" else ChatManager.getMediaFolderName()
        val dotText = if (SettingsUtil().shouldSaveToGallery()) "" else "."
        return if (isSender) "${dotText}$path" else "${dotText}$path $receivedPath"
    }

    /**
     * DownloadRunnable used to execute download task.
     */
    inner class DownloadRunnable(private val taskId: String, private val message: Message) : Runnable {
        /**
         * Only enqueues the Retrofit call, so the pool future completes right away. A 200 body is
         * copied on the IO dispatcher, off the callback thread. Any other success code, an HTTP
         * error or a thrown exception is reported as a failure broadcast.
         */
        @SuppressLint("CheckResult")
        override fun run() {
            try {
                apiCalls!!.downloadMediaCall(message.msgBody.media.fileUrl).enqueue(object : retrofit2.Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        onDownloadFailure(message, taskId)
                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            when (response.code()) {
                                200 -> {
                                    launch(Dispatchers.IO) {
                                        downloadFile(taskId, response.body(), message)
                                    }
                                }
                                else -> {
                                    broadcastDownloadResponse(taskId, "")
                                }
                            }
                        } else {
                            LogMessage.e(TAG, "media download onResponse: ${response.code()}")
                            broadcastDownloadResponse(taskId, "")
                        }
                    }

                })
            } catch (e: Exception) {
                e.printStackTrace()
                broadcastDownloadResponse(taskId, "")
            }

        }

        /**
         * Transport failures of tasks that are not paused are retried. Online inside the reconnect
         * window, the task is resubmitted at once. Online outside it, the service waits 2000 ms
         * and resubmits only if a new network event has opened the window by then, otherwise it
         * reports failure. Offline, the id is queued in pausedTasks.
         */
        fun onDownloadFailure(message: Message, taskId: String) {
            if (!pausedTasks.contains(taskId)) {
                if (AppUtils.isNetConnected(applicationContext)) {
                    if (networkReconnected) {
                        executeTask(message, taskId)
                    } else {
                        networkHandler.postDelayed({
                            if (networkReconnected &&
                                AppUtils.isNetConnected(applicationContext)) {
                                executeTask(message, taskId)
                            } else {
                                broadcastDownloadResponse(taskId, "")
                            }
                        }, 2000)
                    }
                } else {
                    pausedTasks.add(taskId)
                }
            }
        }
    }

    /**
     * MediaDownloadBinder used to access MediaDownload Service.
     *
     */
    inner class MediaDownloadBinder : Binder() {
        /**
         * Hands bound clients in the same process the running service instance, so they call its
         * methods directly.
         */
        val service: MediaDownloadService
            get() = this@MediaDownloadService
    }

    /**
     * [RequestObject] used to store message and its corresponding [Future] object.
     *
     * @property future The Future.
     * @property message The message.
     * @property isCancelled if future is cancelled.
     */
    inner class RequestObject(var future: Future<*>, var message: Message, var isCancelled: Boolean)
}
