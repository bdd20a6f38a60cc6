/*
 * Runs media uploads in a service that clients bind to and that also starts itself, and it moves
 * to the foreground with a progress or retry notification whenever the app is in the background
 * with uploads pending. Callers bind through MediaUploadBinder and submit tasks with
 * uploadMediaFile or copyAndUploadMediaFile. Each task is stored in taskHashMap, counted in
 * atomicInteger, announced by a begin broadcast, and its id is emitted on uploadFlow. The
 * collector started in onCreate picks a chain of callback flows (copy, compress, encrypt, API
 * call) for each task. When a result arrives, broadcastUploadResponse removes the task, sends the
 * result as a local broadcast and stops the service once nothing is pending. Network changes,
 * pause, cancel and the retry notification all act on the same shared maps and queues, so onCreate
 * must run before any task is submitted.
 */
package com.talvotra.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.contus.flycommons.FlyUtils
import com.contus.flycommons.LogMessage
import com.contus.flycommons.PendingIntentHelper
import com.contus.flycommons.TAG
import com.contus.flynetwork.ApiCalls
import com.contus.flynetwork.model.media.MediaUploadModel
import com.talvotra.AppUtils
import com.talvotra.R
import com.talvotra.api.ChatManager
import com.talvotra.utils.MediaUtils
import com.talvotra.utils.NetworkConnection
import com.talvotra.utils.VideoRecUtils
import com.talvotra.views.CustomToast
import java.io.File
import java.io.IOException
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

/**
 * Being its own CoroutineScope lets every launch in this class run on Dispatchers.Default, through
 * the coroutineContext defined below.
 */
class MediaUploadService : LifecycleService(), LifecycleObserver, CoroutineScope {


    /** API CALL instance. */
    var apiCalls: ApiCalls? = null

    /** Shared Flow instances */
    private val _uploadFlow = MutableSharedFlow<String>(replay = 1)
    /**
     * This is the read-only view collected by uploadFlowListener, and each emission is a task id.
     * With replay = 1 the last id is also kept for a late subscriber. An id whose RequestObject is
     * no longer in taskHashMap is skipped by the collector.
     */
    internal val uploadFlow: SharedFlow<String> = _uploadFlow.asSharedFlow()

    /**
     * Notification manager instance.
     */
    private lateinit var mNotificationManager: NotificationManager

    /**
     * Notification builder instance.
     */
    private lateinit var builder: NotificationCompat.Builder

    /**
     * Retry notification builder instance.
     */
    private lateinit var retryBuilder: NotificationCompat.Builder

    /** Restrict the retry initiated by pressing Network changed callback */
    private var lastRetry: Long = 0

    /** Recipient of the last upload request */
    private var toUser: String? = null

    /**
     * Hash Maps instance.
     */
    private lateinit var taskUserHashMap: ConcurrentHashMap<String, String>
    /**
     * This counts accepted tasks that are not yet finished. It goes up when uploadMediaFile or
     * copyAndUploadMediaFile accepts a task, and down in cancelTask and after a result is
     * broadcast. Resubmissions from handleRetryClick reuse the existing count.
     */
    private lateinit var atomicInteger: AtomicInteger
    /**
     * Holds the ids of cancelled tasks. Nothing in this class removes them, so a cancelled id is
     * refused by both submit methods and any later result for it is dropped.
     */
    private lateinit var deletedTasks: Queue<String>
    /**
     * Holds ids paused by pauseUploadFiles until handleRetryClick resubmits them. Meanwhile the
     * task keeps its taskHashMap entry and its place in the count.
     */
    private lateinit var pausedTasks: Queue<String>
    /**
     * Pending tasks keyed by task id, read by the upload collector, setProgress and the percentage
     * calculation. An entry leaves on cancel or when its result is handled, never on pause.
     */
    internal lateinit var taskHashMap: ConcurrentHashMap<String, RequestObject>

    /**
     * True while a configuration change is in progress.
     */
    private var mChangingConfiguration = false

    /**
     * Binder handed out to the bound clients.
     */
    private val mBinder = MediaUploadBinder()

    /**
     * Called when the Service rebinds after onUnbind() is called in main thread.
     */
    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        // A rebind means the client is back, so any configuration change is over and the next
        // onUnbind should again consider the foreground switch.
        mChangingConfiguration = false
    }

    /**
     * Called when the Service is bound from main thread.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        // Cleared because a configuration change ends with a fresh bind (see
        // onConfigurationChanged).
        mChangingConfiguration = false
        return mBinder
    }

    /**
     * Called when the Service is Unbinded from the main thread.
     */
    override fun onUnbind(intent: Intent): Boolean {
        LogMessage.d(TAG, "#chat#group#media onUnbind")
        // A client that unbinds only for a rotation binds again at once, so no foreground
        // notification is raised for that short gap.
        if (!mChangingConfiguration) {
            startForegroundIfPendingTasks()
        }
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true
    }

    /**
     * Called when the Application on background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        LogMessage.d(TAG, "#chat#group#media onMoveToBackground")
        appInForeground = false
        // Once the app process is in the background, pending uploads need a foreground
        // notification to keep running. Nothing is shown when no task is pending.
        startForegroundIfPendingTasks()
    }

    /**
     * Called when the Application on foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        LogMessage.d(TAG, "#chat#group#media onMoveToForeground")
        appInForeground = true
        // With the app visible no notification is needed; passing true also removes the progress
        // or retry notification.
        stopForeground(true)
    }

    /**
     * Called when the Application destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onAppDestroyed() {
        // Only the flag is reset; pending tasks and the service are left as they are.
        appInForeground = false
    }



    /**
     * This is the object returned when a client connected to one service binds.
     * It exposes [getService] which returns the currently running Service
     * so the clients can interact.
     */
    inner class MediaUploadBinder : Binder() {
        /**
         * Returns the service itself, so bound clients in the same process call uploadMediaFile,
         * pauseUploadFiles, cancelTask and setProgress directly.
         */
        fun getService(): MediaUploadService = this@MediaUploadService
    }

    /**
     * Upload Request mapper class.
     */
    inner class RequestObject(
        var mediaUploadHelper: MediaUploadHelper,
        var inputPath: String?,
        var outputPath: String?,
        var fileSize: Long,
        var uploadedSize: Long,
        var isCancelled: Boolean,
        var mediaType: String
    )

    /**
     * Called when the Service is created for the first time.
     */
    @ExperimentalCoroutinesApi
    override fun onCreate() {
        super.onCreate()
        LogMessage.d(TAG, "#chat#group#media onCreate")
        /**
         * Observes the whole app process rather than this service, which drives the three
         * lifecycle handlers above. It is removed again in onDestroy.
         */
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        apiCalls = ChatManager.sdkComponent.exposeApiCalls()
        // reset the active upload count
        atomicInteger = AtomicInteger(0)

        // initialize the hashmap
        taskHashMap = ConcurrentHashMap()
        taskUserHashMap = ConcurrentHashMap()
        /**
         * Concurrent collections are used because main-thread callbacks and coroutines on
         * Dispatchers.Default both touch them.
         */
        deletedTasks = ConcurrentLinkedQueue()
        pausedTasks = ConcurrentLinkedQueue()

        // intialize notification manager
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a channel must exist before any notification, including the
            // startForeground ones, can be posted. Low importance keeps the channel silent.
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        /**
         * Passes this service as the lifecycle owner, and every connectivity change goes to
         * handleNetworkStatusChange.
         */
        observeNetworkListener()

        /**
         * Must come after the collections are created, because the collector looks up every
         * emitted id in taskHashMap.
         */
        uploadFlowListener()

    }

    /* (non-Javadoc)
     * @see Service#onDestroy()
     */
    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        serviceJob.cancel()
    }

    private fun observeNetworkListener() {
        val networkConnection = NetworkConnection(ChatManager.applicationContext)
        networkConnection.observe(this, { connected ->
            handleNetworkStatusChange(connected)
        })
    }

    @ExperimentalCoroutinesApi
    private fun uploadFlowListener() {
        // One long-running collector receives task ids in emission order. It only chooses the
        // flow; the work runs in the child launched below, so a slow upload never blocks the next
        // id.
        launch {
            uploadFlow.collect { taskId ->
                taskHashMap[taskId]?.let { requestObject ->
                    val resultFlow = when {
                        // A null inputPath marks tasks from uploadMediaFile. Their file already
                        // sits in mediaUploadHelper and goes straight to the encrypt-or-upload
                        // step.
                        requestObject.inputPath == null -> uploadMedia(taskId, requestObject.mediaUploadHelper)
                        // A file not yet in the sent folder is copied there first, and the copy is
                        // then compressed when needed; a file already there (a retry) only goes
                        // through the compression check.
                        isFileNotCopied(requestObject) -> copyAndUploadMedia(taskId, requestObject)
                        else -> checkCompressionAndUploadMedia(requestObject, taskId)
                    }
                    // each upload runs on its own so that later tasks are not held back
                    launch {
                        // Each result is passed on, and broadcastUploadResponse decides whether it
                        // is broadcast or dropped.
                        resultFlow.collect { uploadResult ->
                            broadcastUploadResponse(taskId, uploadResult.response, uploadResult.encryptionKey)
                        }
                    }
                }
            }
        }
    }


    @ExperimentalCoroutinesApi
    internal fun checkCompressionAndUploadMedia(
        taskId: String,
        requestObject: RequestObject
    ): Flow<UploadResult> = callbackFlow {
        // Compression needs both a positive isCompressionNeeded and a target path; otherwise the
        // task falls back to copy-and-upload.
        val resultFlow = if (isCompressionNeeded(requestObject) && requestObject.outputPath != null)
            compressAndUploadMedia(taskId, requestObject)
        else
            copyAndUploadMedia(taskId, requestObject)
        // Each result of the chosen chain is re-emitted under this task id.
        resultFlow.collect { uploadResult ->
            offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError))
        }
        // The inner flow has completed, so the channel is closed here and awaitClose returns at
        // once.
        close()
        awaitClose()
    }

    internal fun isCompressionNeeded(requestObject: RequestObject): Boolean {
        return if (listOf("image", "video").contains(requestObject.mediaType)) {
            // Names starting with IMG_ or VID_ count as already compressed: "IMG_1.jpg" skips
            // compression, while "photo.jpg" needs it. inputPath must not be null here.
            !File(requestObject.inputPath!!).name.startsWith("IMG_") &&
                    !File(requestObject.inputPath!!).name.startsWith("VID_")
        }
        else
            false
    }

    internal fun isFileNotCopied(requestObject: RequestObject): Boolean {
        // Does a case-insensitive prefix test against the sent folder for the task's type. A null
        // inputPath counts as not copied, because the safe call yields null and null != true.
        return requestObject.inputPath?.startsWith(getFilePath(requestObject.mediaType), true) != true
    }

    internal fun getFilePath(mediaType: String): String {
        // Unknown media types fall back to the image folder, so copying and the copied check agree
        // for them.
        return when(mediaType) {
            "file" -> VideoRecUtils.getSentParentPath("file")
            "audio" -> VideoRecUtils.getSentParentPath("audio")
            "image" -> VideoRecUtils.getSentParentPath("image")
            "video" -> VideoRecUtils.getSentParentPath("video")
            else -> VideoRecUtils.getSentParentPath("image")
        }
    }

    /**
     * Handle app UI on network connected and disconnected
     * @param connected
     */
    private fun handleNetworkStatusChange(connected: Boolean) {
        // Network changes are ignored while nothing is pending, so an idle service shows no
        // notification.
        if (!isUploadCompleted()) {
            if (connected) {
                // Retries are kept at least one second apart. A retry at 5000 ms blocks a callback
                // at 5600 ms (600 ≤ 1000) but not one at 6100 ms.
                if (System.currentTimeMillis() - lastRetry > 1000) {
                    lastRetry = System.currentTimeMillis()
                    LogMessage.d(TAG, "#chat#group#media network connected retry uploads")
                    // Swaps the retry notification back to progress before resubmitting;
                    // showNotification also clears isRetryShown.
                    showNotification()
                    handleRetryClick()
                }
            } else {
                // When the network is lost, the retry notification replaces the progress one while
                // the app is in the background.
                showRetryNotification()
            }
        }
    }

    /**
     * Works in two steps. The first call on an active task only flags it and queues it, keeping
     * its entry and count so handleRetryClick can resubmit it. A call on a task that is already
     * flagged hands it to cancelTask.
     */
    fun pauseUploadFiles(taskId: String?) {
        if (taskId != null) {
            if (taskHashMap.containsKey(taskId)) {
                LogMessage.d(TAG, "#chat#group#media pause media upload task $taskId")
                val requestObject = taskHashMap[taskId]!!
                if (!requestObject.isCancelled) {
                    LogMessage.d(TAG, "#chat#group#media pause media upload task added")
                    if (!pausedTasks.contains(taskId)) pausedTasks.add(taskId)
                    // The running upload is not stopped here. The flag makes
                    // broadcastUploadResponse discard the result the upload still delivers.
                    requestObject.isCancelled = true
                } else {
                    LogMessage.d(TAG, "#chat#group#media pause media upload task cancel called")
                    cancelTask(taskId)
                }
            }
        }
    }

    /**
     * Resubmits each paused task that still has an entry. executeMediaFileCopyProcess (or executeTask
     * when there is no inputPath) replaces the
     * entry with a fresh RequestObject and emits the id again, leaving the counter alone because a
     * paused task was never subtracted. Every id leaves pausedTasks either way, and removing while
     * iterating is allowed for ConcurrentLinkedQueue.
     */
    private fun handleRetryClick() {
        for (key in pausedTasks) {
            if (taskHashMap.containsKey(key)) {
                val requestObject = taskHashMap[key]!!
                requestObject.isCancelled = false
                // toUser, the recipient of the latest request or progress update, is used for
                // every resubmitted task. Tasks without an inputPath go back through executeTask.
                val inputPath = requestObject.inputPath
                if (inputPath != null)
                    executeMediaFileCopyProcess(key, requestObject.mediaType, inputPath, toUser, requestObject.mediaUploadHelper)
                else
                    executeTask(key, requestObject.mediaType, toUser, requestObject.mediaUploadHelper)
            }
            pausedTasks.remove(key)
        }
        // Refreshes the foreground notification now that tasks run again.
        startForegroundIfPendingTasks()
    }

    /**
     * Starts true, so no foreground notification appears until the process lifecycle reports that
     * the app has been stopped.
     */
    private var appInForeground = true

    /**
     * True while the retry notification is current. startForegroundIfPendingTasks keeps showing
     * it, even with network, until showNotification resets the flag.
     */
    var isRetryShown = false

    /**
     * Called each time the Service is started; retries the paused uploads when started from the retry notification.
     */

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent != null) {
            // Only the PendingIntent built in showRetryNotification sets this extra; starts from
            // the submit methods carry none and do nothing here.
            val startedFromRetryNotification = intent.getBooleanExtra(ACTION_RETRY, false)
            if (startedFromRetryNotification) {
                if (AppUtils.isNetConnected(this)) {
                    handleRetryClick()
                } else {
                    // Without network the retry is refused with a toast, and the paused tasks stay
                    // queued.
                    CustomToast.show(
                        this,
                        getString(R.string.fly_error_msg_no_internet)
                    )
                }
            }
        }
        // The system does not recreate the service after killing it, and pending tasks exist only
        // in this instance's collections.
        return START_NOT_STICKY
    }

    /**
     * When configuration changes (e.g. rotation), onBind() will be called immediately after
     * onConfigurationChanged().
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Set before a client unbinds for a rotation, so onUnbind skips the foreground switch. The
        // following onBind or onRebind clears it.
        mChangingConfiguration = true
    }

    /**
     * Upload Media files to the ImageServer.
     * @param taskId    Media file unique ID.
     * @param toUserJid To User id.
     * @param mediaUploadHelper     Request object to uplad file.
     */
    fun uploadMediaFile(
        taskId: String, type: String,
        toUserJid: String?,
        mediaUploadHelper: MediaUploadHelper
    ) {

        // Repeated submissions of a live task and ids cancelled earlier are ignored, so the
        // counter only grows for new tasks.
        if (taskHashMap.containsKey(taskId) || isTaskDeleted(taskId)) {
            return
        }
        atomicInteger.incrementAndGet()
        executeTask(taskId, type, toUserJid, mediaUploadHelper)
    }


    /**
     * Upload Media files to the ImageServer.
     * @param taskId    Media file unique ID.
     * @param toUserJid To User id.
     * @param mediaUploadHelper     Request object to uplad file.
     */
    fun copyAndUploadMediaFile(
        taskId: String, type: String, inputPath:String,
        toUserJid: String?,
        mediaUploadHelper: MediaUploadHelper
    ) {

        if (taskHashMap.containsKey(taskId) || isTaskDeleted(taskId)) {
            return
        }
        atomicInteger.incrementAndGet()
        // Unlike uploadMediaFile, this keeps inputPath, which routes the task through the compress
        // or copy step in uploadFlowListener.
        executeMediaFileCopyProcess(taskId, type, inputPath, toUserJid, mediaUploadHelper)
    }

    /**
     * File copy process to sent media folder
     * @param taskId
     * @param type
     * @param inputPath
     * @param toUserJid
     * @param mediaUploadHelper
     */
    private fun executeMediaFileCopyProcess(
        taskId: String, type: String, inputPath:String,
        toUserJid: String?,
        mediaUploadHelper: MediaUploadHelper
    ) {
        val serviceIntent = Intent(applicationContext, MediaUploadService::class.java)
        LogMessage.d(TAG, "#chat#group#media Is Service running in foreground? $appInForeground")

        // The service starts itself so it survives clients unbinding. From Android O on, a
        // background start must be a foreground-service start, and the showNotification call right
        // after meets that by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appInForeground) {
            startForegroundService(serviceIntent)
            showNotification()
        } else {
            startService(serviceIntent)
        }
        // outputPath is the file in the Sent folder that the copy or the compressed media goes to.
        val outputPath = when (type) {
            "image" -> MediaUtils.getImageFilePath(inputPath)
            "video" -> MediaUtils.getVideoFilePath(inputPath)
            else -> MediaUtils.getFile(getFilePath(type), inputPath.lastIndexOf('.').let { if (it < 0) "" else inputPath.substring(it) }).absolutePath
        }
        val reqObj = RequestObject(mediaUploadHelper, inputPath, outputPath, 0, 0, false, type)
        taskHashMap[taskId] = reqObj
        // ConcurrentHashMap cannot hold null, so an empty string stands in for a missing
        // recipient; the task still appears in the notification's recipient list.
        taskUserHashMap[taskId] = toUserJid ?: ""
        toUser = toUserJid
        // Refreshes the notification so its count and recipients include this task.
        if (!appInForeground)
            startForegroundIfPendingTasks()

        // Announces the task as accepted before the upload begins. The result later arrives as
        // ACTION_UPLOAD_BROADCAST with the same id.
        val intent = Intent(ACTION_BEGIN_UPLOAD_BROADCAST)
        intent.putExtra(
            UPLOAD_ID_DATA_EXTRA, taskId
        )
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
        launch {
            // The entry is stored before this emit, so the collector finds it; emit suspends,
            // which is why it runs in a coroutine.
            _uploadFlow.emit(taskId)
        }
    }

    /**
     * Execute the request
     * @param taskId
     * @param type
     * @param toUserJid
     * @param mediaUploadHelper
     */
    private fun executeTask(
        taskId: String, type: String,
        toUserJid: String?,
        mediaUploadHelper: MediaUploadHelper
    ) {
        val serviceIntent = Intent(applicationContext, MediaUploadService::class.java)
        LogMessage.d(TAG, "#chat#group#media Is Service running in foreground? $appInForeground")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appInForeground) {
            startForegroundService(serviceIntent)
            showNotification()
        } else {
            startService(serviceIntent)
        }
        // A null inputPath makes uploadFlowListener upload the file held by mediaUploadHelper
        // directly; the rest matches executeMediaFileCopyProcess.
        val reqObj = RequestObject(mediaUploadHelper, null, null, 0, 0, false, type)
        taskHashMap[taskId] = reqObj
        taskUserHashMap[taskId] = toUserJid ?: ""
        toUser = toUserJid
        if (!appInForeground)
            startForegroundIfPendingTasks()

        val intent = Intent(ACTION_BEGIN_UPLOAD_BROADCAST)
        intent.putExtra(
            UPLOAD_ID_DATA_EXTRA, taskId
        )
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
        launch {
            _uploadFlow.emit(taskId)
        }
    }

    /* (non-Javadoc)
     * Returns True if no upload is pending
     */
    fun isUploadCompleted(): Boolean {
        // Either condition counts as completed, so an empty taskHashMap ends pending work even if
        // the counter is still above zero.
        return atomicInteger.get() == 0 || taskHashMap.isEmpty()
    }

    /* (non-Javadoc)
     * Delete the Task from the Task hash Map
     * @param taskId
     */
    fun cancelTask(taskId: String?) {
        if (taskId != null) {
            LogMessage.d(TAG, "#chat#group#media cancelling media upload task $taskId")
            // Recorded first, so even a task not yet in the map is refused on resubmission and its
            // later result is dropped.
            deletedTasks.add(taskId)
            if (taskHashMap.containsKey(taskId)) {
                val requestObject = taskHashMap[taskId] ?: return
                // Paused tasks are cleaned up as well, and the decrement runs only for the call that
                // removes the entry. The temp file is deleted while the entry still exists, because
                // deleteEncryptedFile looks it up in taskHashMap.
                deleteEncryptedFile(taskId, requestObject.mediaUploadHelper.fileKey)
                requestObject.isCancelled = true
                pausedTasks.remove(taskId)
                if (taskHashMap.remove(taskId) != null) {
                    atomicInteger.decrementAndGet()
                    taskUserHashMap.remove(taskId)
                    // Stops the service if this was the last pending task; otherwise refreshes the
                    // notification.
                    stopForegroundIfCompleted()
                }
            }
        }
    }

    /**
     * Show on demand retry notification
     */
    private fun showRetryNotification() {
        // Set even in the foreground, so after the app is backgrounded
        // startForegroundIfPendingTasks picks the retry notification.
        isRetryShown = true
        if (!appInForeground) {
            // Tapping Retry starts this service with ACTION_RETRY, which onStartCommand handles.
            val retryIntent = Intent(this, MediaUploadService::class.java)
            retryIntent.putExtra(ACTION_RETRY, true)
            val pendingIntent = PendingIntentHelper.getService(this, 0, retryIntent)

            retryBuilder = NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_ID
            )
                .addAction(-1, getString(R.string.fly_error_retry), pendingIntent)
                .setContentText(getString(R.string.fly_error_msg_no_internet))
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setSubText(getString(R.string.fly_error_upload_failed))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification_small)
                .setTicker(getString(R.string.fly_error_msg_no_internet))
                .setWhen(System.currentTimeMillis())

            val mediaNotificationHelper = ChatManager.getMediaNotificationHelper()
            // Recipients are de-duplicated: three tasks to one user give a single entry. If no
            // helper is registered, the notification has no extra intent action.
            mediaNotificationHelper?.setMediaNotificationIntentAction(retryBuilder, taskUserHashMap.values.distinct())
            // Shares its id with the progress notification, so one replaces the other.
            startForeground(MEDIA_UPLOAD_FOREGROUND_NOTIFICATION_ID, retryBuilder.build())
        }
    }

    /**
     * Show the upload notifications
     */
    private fun showNotification() {
        isRetryShown = false
        if (!appInForeground) {

            // One pending file uses the singular title and two or more use the plural; both are
            // formatted with the count.
            val fileCount = atomicInteger.get()
            val value = getUploadProgressPercentage()
            var text = getString(R.string.fly_info_msg_uploading)
            var title =
                String.format(
                    getString(R.string.fly_message_uploading_file),
                    fileCount.toString()
                )
            if (fileCount > 1) {
                title =
                    String.format(
                        getString(R.string.fly_message_uploading_files),
                        fileCount.toString()
                    )
            }
            // The percentage is appended only once it is above zero, e.g. " (60%)"; at 0 the bar
            // is shown empty.
            if (value > 0) {
                text += " ($value%)"
            }
            builder = NotificationCompat.Builder(
                this,
                NOTIFICATION_CHANNEL_ID
            )
                .setContentText(text)
                .setContentTitle(title)
                .setProgress(100, value, false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification_small)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())

            val mediaNotificationHelper = ChatManager.getMediaNotificationHelper()

            mediaNotificationHelper?.setMediaNotificationIntentAction(builder, taskUserHashMap.values.distinct())
            startForeground(MEDIA_UPLOAD_FOREGROUND_NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Stops the Foreground Service and notification only if the Service tasks are completed.
     * Else update the notification.
     */
    private fun stopForegroundIfCompleted() {
        if (isUploadCompleted()) {
            stopForeground(true)
            // Ends the started service, while bound clients still keep it alive until they unbind.
            stopSelf()
        } else {
            updateNotification()
        }
    }

    /**
     * Update notification with completed items and total.
     */
    private fun updateNotification() {
        // Nothing is shown in the foreground, so progress updates rebuild the notification only
        // while the app is in the background.
        if (!appInForeground) {
            startForegroundIfPendingTasks()
        }
    }

    private fun startForegroundIfPendingTasks() {
        if (!isUploadCompleted()) {
            // The retry notification wins when there is no network or it is already showing, so a
            // progress update does not hide it.
            if (!AppUtils.isNetConnected(applicationContext) || isRetryShown) {
                showRetryNotification()
            } else
                showNotification()
        }
    }

    /**
     * Every access shares one supervisor job, so a failing coroutine does not cancel the others,
     * and onDestroy cancels them all.
     */
    private val serviceJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + serviceJob

    /* (non-Javadoc)
     * Returns True if the task was deleted
     * @param taskId
     */
    private fun isTaskDeleted(taskId: String): Boolean {
        // Scans the queue linearly, so the cost grows with every cancelled id.
        var isRemoved = false
        for (s in deletedTasks) {
            if (s == taskId) {
                isRemoved = true
                break
            }
        }
        return isRemoved
    }

    @ExperimentalCoroutinesApi
    internal fun uploadMedia(
        taskId: String,
        mediaUploadHelper: MediaUploadHelper
    ): Flow<UploadResult> {
        // Cold wrapper: nothing is uploaded until a collector subscribes.
        return flow {
            checkAndUploadFile(taskId, mediaUploadHelper).collect { result ->
                emit(result)
            }
        }
    }

    @ExperimentalCoroutinesApi
    internal fun copyAndUploadMedia(
        taskId: String,
        requestObject: RequestObject
    ): Flow<UploadResult> = callbackFlow {
        if (isFileNotCopied(requestObject)) {
            // copyAndUploadMediaFlow copies into the sent folder, points the request, the helper
            // and the message at the copy, then compresses when needed and uploads; it keeps the
            // flow open until the result is in.
            copyAndUploadMediaFlow(this@MediaUploadService, requestObject, taskId)
        } else {
            uploadMedia(taskId, requestObject.mediaUploadHelper).collect { uploadResult ->
                offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError))
            }
            close()
            awaitClose()
        }
    }

    @ExperimentalCoroutinesApi
    internal fun compressAndUploadMedia(
        taskId: String,
        requestObject: RequestObject
    ): Flow<UploadResult> = callbackFlow {
        // Only image and video have a branch; any other type closes with no result.
        when (requestObject.mediaType) {
            "image" -> {
                compressImageAndUploadMedia(taskId, requestObject.inputPath!!, requestObject.outputPath!!, requestObject.mediaUploadHelper).collect {
                        uploadResult ->
                    offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError)) }
            }
            "video" -> {
                compressVideoAndUploadMedia(taskId, requestObject.inputPath!!, requestObject.outputPath!!, requestObject.mediaUploadHelper).collect {
                        uploadResult ->
                    offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError)) }
            }
        }
        close()
        awaitClose()
    }

    @ExperimentalCoroutinesApi
    internal fun compressImageAndUploadMedia(
        taskId: String,
        inputPath: String, outputPath: String,
        mediaUploadHelper: MediaUploadHelper
    ): Flow<UploadResult> = callbackFlow {
        ImageCompressionBlock(this@MediaUploadService, inputPath, outputPath, mediaUploadHelper, taskId).produce(this)
    }

    @ExperimentalCoroutinesApi
    internal fun compressVideoAndUploadMedia(
        taskId: String,
        inputPath: String, outputPath: String,
        mediaUploadHelper: MediaUploadHelper
    ): Flow<UploadResult> = callbackFlow {
        CompressVideoAndUploadMediaProducer(this@MediaUploadService, mediaUploadHelper, outputPath, inputPath, taskId).produce(this)
    }

    @ExperimentalCoroutinesApi
    internal fun checkAndUploadFile(
        taskId: String,
        mediaUploadHelper: MediaUploadHelper
    ): Flow<UploadResult> = callbackFlow {
        // Encrypted tasks go through the encrypting step. Plain ones are sent as fileToBeUploaded
        // with an empty key, which deleteEncryptedFile ignores.
        if (mediaUploadHelper.isEncrypted) {
            encryptFileAndUploadMedia(taskId, mediaUploadHelper).collect { uploadResult ->
                offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError))
            }
        }
        else {
            uploadMediaFileToApi(
                taskId,
                "",
                mediaUploadHelper.generateMultiPartRequestBody()
            ).collect { uploadResult ->
                offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError))
            }
        }
        close()
        awaitClose()
    }

    @ExperimentalCoroutinesApi
    internal fun encryptFileAndUploadMedia(
        taskId: String, mediaUploadHelper: MediaUploadHelper
    ): Flow<UploadResult> = callbackFlow {
        // From API 23 on, each upload gets its own random key, which travels with the result to the
        // message; below that the file is not encrypted, so the key stays empty.
        mediaUploadHelper.fileKey = if (Build.VERSION.SDK_INT >= 23) FlyUtils.getRandomString(32) else ""
        // From API 23 on, the file is encrypted with fileKey before upload; below that,
        // fileToEncrypt is sent as it is. A null fileToEncrypt gives a null file.
        val encryptedFile: File? = if (Build.VERSION.SDK_INT >= 23) {
            mediaUploadHelper.fileToEncrypt?.let {
                VideoRecUtils.encryptToUploadFile(it, mediaUploadHelper.fileKey)
            }
        } else {
            mediaUploadHelper.fileToEncrypt
        }
        // Stored so deleteEncryptedFile can remove this file once a result arrives or the task is
        // cancelled.
        mediaUploadHelper.fileToBeUploaded = encryptedFile

        // The key travels with the result so that receivers of the broadcast get it.
        uploadMediaFileToApi(
            taskId,
            mediaUploadHelper.fileKey,
            mediaUploadHelper.generateMultiPartRequestBody()
        ).collect { uploadResult ->
            offer(UploadResult(taskId, uploadResult.response, uploadResult.encryptionKey, uploadResult.isError))
        }
        close()
        awaitClose()
    }

    @ExperimentalCoroutinesApi
    internal fun uploadMediaFileToApi(
        taskId: String,
        encryptionKey: String,
        requestBody: MediaUploadModel
    ): Flow<UploadResult> = callbackFlow {
        try {
            // Suspends this producer until the server answers; apiCalls is set in onCreate.
            val response = apiCalls!!.uploadMediaCallForService(
                requestBody.file,
                requestBody.groupId,
                requestBody.toUser,
                requestBody.msgId,
                requestBody.type
            ).await()

            // Only an exact 200 counts as success; a 201 or 204 takes the error branch with an
            // empty response.
            if (response.isSuccessful && response.code().toString() == "200") {
                val code = response.code()
                LogMessage.d(TAG, "#chat#group#media response code: $code")
                var responseString = ""
                try {
                    // A body that cannot be read still counts as success, with an empty response
                    // string.
                    responseString = response.body()!!.string()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                offer(UploadResult(taskId, responseString, encryptionKey, false))
                close()
            } else {
                LogMessage.d(TAG, "#chat#group#media response null")
                offer(UploadResult(taskId, "", encryptionKey, true))
                close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // IOExceptions become error results; other exceptions are not caught here.
            offer(UploadResult(taskId, "", encryptionKey, true))
            close()
        }
        // The block runs once the channel is closed or the collector cancels.
        awaitClose { close() }
    }

    /**
     * Process of broadcasting the Media Upload Response Success/ Error or cancelled responses
     * @param taskId       Unique media ID of the upload operation
     * @param response     Response body of the upload operation
     * @param encryptionKey   Encryption key of the uploaded file
     */
    internal fun broadcastUploadResponse(taskId: String, response: String, encryptionKey: String) {
        // Runs for every result, even those dropped below, while the entry still exists for the
        // lookup.
        deleteEncryptedFile(taskId, encryptionKey)
        // An empty response while offline leaves the entry and the count in place and queues the
        // task as paused, so it stays pending and is resubmitted on retry.
        if (response == "" && !AppUtils.isNetConnected(applicationContext)) {
            if (taskHashMap.containsKey(taskId) && !isTaskDeleted(taskId) && !pausedTasks.contains(taskId)) {
                pausedTasks.add(taskId)
            }
            return
        }
        val requestObject = taskHashMap[taskId] ?: return
        // Paused or deleted tasks get no broadcast; the entry leaves the map and the count, so a
        // new upload of the same message starts afresh.
        if (requestObject.isCancelled || isTaskDeleted(taskId)) {
            pausedTasks.remove(taskId)
            if (taskHashMap.remove(taskId) != null) {
                taskUserHashMap.remove(taskId)
                atomicInteger.decrementAndGet()
                stopForegroundIfCompleted()
            }
            return
        }
        if (taskHashMap.remove(taskId) == null) {
            return
        }
        taskUserHashMap.remove(taskId)
        LogMessage.d(TAG, "#chat#group#media Broadcast response: $taskId $response")
        val intent = Intent(ACTION_UPLOAD_BROADCAST)
        intent.putExtra(UPLOAD_DATA_EXTRA, response)
        intent.putExtra(UPLOAD_ID_DATA_EXTRA, taskId)
        intent.putExtra(ENCRYPTION_KEY_DATA_EXTRA, encryptionKey)
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(intent)
        // Decremented only after a broadcast. With 2 pending, the first result leaves 1 and
        // updates the notification; the second reaches 0 and stops the service.
        atomicInteger.decrementAndGet()
        stopForegroundIfCompleted()
    }

    /**
     * @param taskId unique task ID.
     * @param encryptionKey   Encryption key of the uploaded file
     */
    private fun deleteEncryptedFile(taskId: String, encryptionKey: String) {
        LogMessage.d(TAG, "#chat#group#media deleteEncryptedFile taskId: $taskId")
        // Only tasks with a key have an encrypted temp file, and for them fileToBeUploaded is that
        // file.
        if (encryptionKey.isNotBlank()) {
            val requestObject = taskHashMap[taskId]
            requestObject?.mediaUploadHelper?.fileToBeUploaded?.delete()
        }
    }

    /**
     * Upload progress for the media file.
     * @param fileName      Unique upload ID of the media file.
     * @param uploadedSize  Uploaded size at the instant.
     * @param fileSize      Total size of the file.
     * @param toUserJid     Name of the recipient.
     */
    fun setProgress(fileName: String, uploadedSize: Long, fileSize: Long, toUserJid: String?) {
        // taskHashMap is lateinit and set in onCreate, so calls that arrive earlier do nothing.
        if (::taskHashMap.isInitialized) {
            if (taskHashMap.containsKey(fileName)) {
                taskHashMap[fileName]!!.fileSize = fileSize
                // Clamps progress to the file size: 120 of 100 bytes is stored as 100.
                if (uploadedSize <= fileSize) {
                    taskHashMap[fileName]!!.uploadedSize = uploadedSize
                } else {
                    taskHashMap[fileName]!!.uploadedSize = fileSize
                }
                // Also updates toUser, which handleRetryClick reuses for resubmitted tasks.
                toUser = toUserJid
                updateNotification()
            }
        }
    }

    /**
     * Retrieve the Current Progress in percentage of the upload operation.
     * @return Current progress value.
     */
    private fun getUploadProgressPercentage(): Int {
        var uploadingSize: Long = 0
        var uploadedSize: Long = 0
        // Sums the sizes of non-cancelled, non-deleted tasks. For example, 200 of 400 bytes plus
        // 100 of 100 bytes gives 300 * 100 / 500 = 60.
        for ((k, v) in taskHashMap) {
            if (v != null) {
                if (!v.isCancelled && !isTaskDeleted(k)) {
                    uploadingSize += v.fileSize
                    uploadedSize += v.uploadedSize
                }
            }
        }
        // Returns 0 while no sizes are known, which avoids dividing by zero.
        return if (uploadingSize == 0L) 0 else ((uploadedSize * 100L) / uploadingSize).toInt()
    }

    companion object {
        /**
         * Broadcast actions sent by the Media Upload service.
         */
        const val ACTION_UPLOAD_BROADCAST = "com.talvotra.broadcast.media_upload_service"
        /**
         * Sent when a task is accepted, carrying only the task id.
         */
        const val ACTION_BEGIN_UPLOAD_BROADCAST =
            "com.talvotra.broadcast.media_begin_upload_service"

        /**
         * Unique Data Extras to Broadcast Data through the Media Upload Service.
         */
        const val UPLOAD_DATA_EXTRA = "com.talvotra.media_upload__service_data_extra"
        /**
         * Task id extra used by both the begin and the result broadcasts.
         */
        const val UPLOAD_ID_DATA_EXTRA = "com.talvotra.ID_media_upload_service_data_extra"
        const val ENCRYPTION_KEY_DATA_EXTRA =
            "com.talvotra.key_media_upload_service_data_extra"
        /**
         * Boolean extra set on the retry notification's intent and read in onStartCommand.
         */
        const val ACTION_RETRY = "com.talvotra.media_upload_service.retry"

        /**
         * Debugging Tag.
         */
        private val TAG = MediaUploadService::class.java.simpleName

        /**
         * Notification Constants.
         */
        private const val MEDIA_UPLOAD_FOREGROUND_NOTIFICATION_ID = 4001
        /**
         * Channel created in onCreate and used by both the progress and the retry notifications.
         */
        private const val NOTIFICATION_CHANNEL_ID = "com.talvotra.MediaUpload_NotificationChannelID"
        private const val NOTIFICATION_CHANNEL_NAME = "Upload media"
    }
}
