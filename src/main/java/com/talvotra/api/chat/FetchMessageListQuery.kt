/*
 * Pages through one chat's locally stored messages, using the JID and limit in the fetch
 * parameters, and returns each page to a FlyCallback. loadMessages reads a first page, chosen by
 * message time, by message id or by neither, and records the times of its first and last rows as
 * cursors. loadNextMessages and loadPreviousMessages then read onward from those cursors and move
 * them. Database reads run on an IO context, and the callback is invoked on the main dispatcher.
 * Cursor state lives in the instance, so one query object follows one scroll position.
 */
package com.talvotra.api.chat

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.FlyExtensions
import com.contus.flycommons.exception.FlyException
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.FlyMessenger
import com.talvotra.model.Message
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FetchMessageListQuery(private val fetchMessageListParams: FetchMessageListParams): CoroutineScope {

    /**
     * Cursor for loadNextMessages: the msgTime of the last row of the latest initial or forward
     * page. It stays blank until a non-empty page arrives, which makes loadNextMessages fall back
     * to loadMessages.
     */
    private var nextMessageTimeStamp = ""
    /**
     * Cursor for loadPreviousMessages: set from the first row of the initial page and from the
     * last row of each backward page. Blank means no page has been read yet.
     */
    private var previousMessageTimeStamp = ""
    private var fetchingInProgress = false

    /**
     * Each access builds a new context with a fresh Job, so the callback coroutine is not a child
     * of the IO coroutine that launched it.
     */
    private val mainThread: CoroutineContext
        get() = Dispatchers.Main + Job()

    /**
     * Every launch on this scope gets a new Job on the IO dispatcher, so there is no single parent
     * job through which the scope's coroutines could be cancelled together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * Method to load the messages in a particular channel.
     */
    fun loadMessages(flyCallback: FlyCallback) {
        val responseDataMap = HashMap<String, Any>()
        // Validation failures answer through the callback synchronously, with an empty map and
        // code 799, before fetchingInProgress is touched.
        if (fetchMessageListParams.chatJid.isEmpty()) {
            flyCallback.flyResponse(false, FlyException(FlyExtensions.getString(R.string.fly_error_empty_user_jid), 799), responseDataMap)
            return
        }
        if (fetchMessageListParams.limit <=0) {
            flyCallback.flyResponse(false, FlyException(FlyExtensions.getString(R.string.fly_error_limit_is_not_valid), 799), responseDataMap)
            return
        }
        fetchingInProgress = true
        launch {
            val messageList = ArrayList<Any>()
            // Selection order: a non-blank messageTime wins over messageId, and if both are blank
            // the chat's initial page is read. The inclusive and ascendingOrder flags are passed
            // through unchanged.
            val localDBMessageList = when {
                fetchMessageListParams.messageTime.isNotBlank() -> FlyDatabaseManager.MESSAGE.getMessagesForUserByTime(fetchMessageListParams.chatJid,
                    fetchMessageListParams.messageTime,
                    fetchMessageListParams.inclusive,
                    fetchMessageListParams.limit,
                    fetchMessageListParams.ascendingOrder)
                fetchMessageListParams.messageId.isNotBlank() -> FlyDatabaseManager.MESSAGE.getMessagesForUserByMessage(fetchMessageListParams.chatJid,
                    fetchMessageListParams.messageId,
                    fetchMessageListParams.inclusive,
                    fetchMessageListParams.limit,
                    fetchMessageListParams.ascendingOrder)
                else -> FlyDatabaseManager.MESSAGE.getInitialMessagesForUser(fetchMessageListParams.chatJid, fetchMessageListParams.limit, fetchMessageListParams.ascendingOrder)
            }
            // An empty result leaves both cursors unchanged and still answers success with an
            // empty list.
            if (localDBMessageList.isNotEmpty()) {
                previousMessageTimeStamp = localDBMessageList.first().msgTime
                nextMessageTimeStamp = localDBMessageList.last().msgTime
                messageList.addAll(FlyMessenger.convertListOfMessagesToListOfChatMessages(localDBMessageList))
            }
            // The map is filled on the IO thread before the main-thread callback is launched, so
            // the callback sees the finished list.
            FlyExtensions.addData(responseDataMap, messageList)
            launch(mainThread) {
                fetchingInProgress = false
                flyCallback.flyResponse(true, null, responseDataMap)
            }
        }
    }

    /**
     * Method to load the messages after the known message in a particular channel.
     */
    fun loadNextMessages(flyCallback: FlyCallback) {
        val responseDataMap = HashMap<String, Any>()
        if (fetchMessageListParams.chatJid.isEmpty()) {
            flyCallback.flyResponse(false, FlyException(FlyExtensions.getString(R.string.fly_error_empty_user_jid), 799), responseDataMap)
            return
        }
        if (fetchMessageListParams.limit <= 0) {
            flyCallback.flyResponse(false, FlyException(FlyExtensions.getString(R.string.fly_error_limit_is_not_valid), 799), responseDataMap)
            return
        }
        fetchingInProgress = true
        // With no forward cursor yet, this delegates to loadMessages, which repeats the validation
        // and answers the callback itself.
        if (nextMessageTimeStamp.isBlank()) {
            loadMessages(flyCallback)
        } else {
            launch {
                val messageList = ArrayList<Any>()
                val localDBMessageList = FlyDatabaseManager.MESSAGE.getNextMessagesForUserByTime(fetchMessageListParams.chatJid,
                    nextMessageTimeStamp,
                    fetchMessageListParams.limit,
                    fetchMessageListParams.ascendingOrder)
                if (localDBMessageList.isNotEmpty()) {
                    // Only the forward cursor moves. For example, rows with msgTime 10, 11 and 12
                    // set it to 12 for the next call.
                    nextMessageTimeStamp = localDBMessageList.last().msgTime
                    for (message: Message in localDBMessageList) {
                        messageList.add(FlyMessenger.convertMessageToChatMessageModel(message))
                    }
                }
                FlyExtensions.addData(responseDataMap, messageList)
                launch(mainThread) {
                    fetchingInProgress = false
                    flyCallback.flyResponse(true, null, responseDataMap)
                }
            }
        }
    }

    /**
     * Method to load the messages before the known message in a particular channel.
     */
    fun loadPreviousMessages(flyCallback: FlyCallback) {
        val responseDataMap = HashMap<String, Any>()
        if (fetchMessageListParams.chatJid.isEmpty()) {
            flyCallback.flyResponse(false, FlyException(FlyExtensions.getString(R.string.fly_error_empty_user_jid), 799), responseDataMap)
            return
        }
        if (fetchMessageListParams.limit <= 0) {
            flyCallback.flyResponse(false, FlyException(FlyExtensions.getString(R.string.fly_error_limit_is_not_valid), 799), responseDataMap)
            return
        }
        fetchingInProgress = true
        if (previousMessageTimeStamp.isBlank()) {
            loadMessages(flyCallback)
        } else {
            launch {
                val messageList = ArrayList<Any>()
                val localDBMessageList = FlyDatabaseManager.MESSAGE.getPreviousMessagesForUserByTime(fetchMessageListParams.chatJid,
                    previousMessageTimeStamp,
                    fetchMessageListParams.limit,
                    fetchMessageListParams.ascendingOrder)
                if (localDBMessageList.isNotEmpty()) {
                    // The backward cursor takes the msgTime of the last row in database order,
                    // which becomes the first item of the delivered list below.
                    previousMessageTimeStamp = localDBMessageList.last().msgTime
                    for (message: Message in localDBMessageList) {
                        // Each row is inserted at index 0, so the delivered list is the reverse of
                        // the database order. For example, rows A, B, C arrive as C, B, A.
                        messageList.add(0, FlyMessenger.convertMessageToChatMessageModel(message))
                    }
                }
                FlyExtensions.addData(responseDataMap, messageList)
                launch(mainThread) {
                    fetchingInProgress = false
                    flyCallback.flyResponse(true, null, responseDataMap)
                }
            }
        }
    }

    /**
     * Method to check if the messages are available after the known message in a particular channel.
     */
    fun hasNextMessages(): Boolean {
        // Unlike the load methods, this check throws instead of answering a callback, and the
        // count query runs on the calling thread.
        if (fetchMessageListParams.chatJid.isEmpty()) {
            throw FlyException(FlyExtensions.getString(R.string.fly_error_empty_user_jid), 799)
        }
        // The cursor is passed as is, blank when no page has been loaded, and any positive count
        // returns true.
        return (FlyDatabaseManager.MESSAGE.hasNextMessages(fetchMessageListParams.chatJid,
                nextMessageTimeStamp,
                fetchMessageListParams.ascendingOrder) > 0)
    }

    /**
     * Method to check if the messages are available before the known message in a particular channel.
     */
    fun hasPreviousMessages(): Boolean {
        if (fetchMessageListParams.chatJid.isEmpty()) {
            throw FlyException(FlyExtensions.getString(R.string.fly_error_empty_user_jid), 799)
        }
        return (FlyDatabaseManager.MESSAGE.hasPreviousMessages(fetchMessageListParams.chatJid,
                previousMessageTimeStamp,
                fetchMessageListParams.ascendingOrder) > 0)
    }

    /**
     * Reports true from the start of a load call until its main-thread callback runs. Calls
     * rejected by validation never set it.
     */
    fun isFetchingInProgress(): Boolean {
        return fetchingInProgress
    }

}
