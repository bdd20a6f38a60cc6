/*
 * Sends a delete request to the server and reports the outcome to a listener on the main thread. A
 * caller sets the delete type, chat type, target users, file ids, starred flag and listener, then
 * calls revokeAccess. That call builds a DeleteRequest from those fields, so every setter must run
 * first. The companion collects media file URLs from stored messages to fill fileIds.
 */
package com.talvotra.utils

import android.content.Context
import android.util.Log
import com.contus.flycommons.LogMessage
import com.contus.flynetwork.ApiCalls
import com.contus.flynetwork.model.DeleteRequest
import com.talvotra.FlyDatabaseManager
import com.talvotra.api.ChatManager
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteApiUtils {

    enum class DeleteType {
        DELETE_FOR_ME,
        DELETE_FOR_EVERYONE,
        DELETE_ALL_CONVERSATION,
        CLEAR_CONVERSATION,
        DELETE_MULTIPLE_CONVERSATION,
        PROFILE
    }

    /**
     * Chooses the status string and which fields buildRequest copies; when null, nothing is copied
     * and the request keeps its defaults.
     */
    var apiDeleteType: DeleteType? = null
    /**
     * Copied as fileTokens only for DELETE_FOR_ME and DELETE_FOR_EVERYONE.
     */
    var fileIds: List<String>? = null
    /**
     * Read only for CLEAR_CONVERSATION; false leaves the request's starred flag at its default.
     */
    var isStarred = false
    private var toUser: String? = null
    /**
     * Copied into the request only for the two conversation-wide delete types.
     */
    private var toUsers: Map<String, String>? = null
    private var chatType: String? = null
    var revokeListener: OnRevoke? = null

    // Group chats keep the full JID; every other chat type sends only the id part.
    fun getToUser(): String? {
        chatType?.let {
            return when (it) {
                "chat" -> Utils.getIdFromJid(toUser)
                "groupchat" -> toUser
                "broadcast" -> Utils.getIdFromJid(toUser)
                else -> Utils.getIdFromJid(toUser)
            }
        }
        // With no chat type set, the id part is returned, as for every non-group chat.
        return Utils.getIdFromJid(toUser)
    }

    fun setToUser(toUser: String?) {
        this.toUser = toUser
    }

    fun setToUsers(toUser: Map<String, String>?) {
        this.toUsers = toUser
    }

    fun setChatType(chatType: String?) {
        this.chatType = chatType
    }

    fun setDeleteType(type: DeleteType) {
        this.apiDeleteType = type
    }

    /**
     * The network call is awaited on the caller's coroutine context; only the listener callback
     * moves to the main dispatcher, and immediate skips the redispatch when already on main.
     */
    suspend fun revokeAccess(apiCalls: ApiCalls) {
        val deleteResponse = apiCalls.deleteMessages(buildRequest()).await()
        if (deleteResponse.isSuccessful) {
            try {
                val response = deleteResponse.body()!!
                val data = response.status.toString()
                // Status is compared as a string: 200 reports success, any code other than 401
                // reports failure, while 401 only logs and the listener is not called.
                when (data) {
                    "200" -> withContext(Dispatchers.Main.immediate) {
                        revokeListener!!.isRevokeSuccessful(true)
                    }
                    "401" -> LogMessage.e(TAG, "Token refresh error")
                    else -> withContext(Dispatchers.Main.immediate) {
                        revokeListener!!.isRevokeSuccessful(false)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
            }
        } else {
            // An unsuccessful HTTP response logs and reports failure to the listener.
            Log.e(TAG, "Error happened in DeleteAPI")
            withContext(Dispatchers.Main.immediate) {
                revokeListener?.isRevokeSuccessful(false)
            }
        }
    }

    private fun buildRequest(): DeleteRequest {
        val deleteRequest = DeleteRequest()
        when (apiDeleteType) {
            DeleteType.DELETE_ALL_CONVERSATION -> {
                deleteRequest.setStatus("deleteAllConversation")
            }
            DeleteType.PROFILE -> {
                deleteRequest.setStatus("profile")
            }
            DeleteType.DELETE_FOR_EVERYONE -> {
                deleteRequest.fileTokens = fileIds
                deleteRequest.setStatus("deleteForEveryone")
            }
            DeleteType.DELETE_FOR_ME -> {
                deleteRequest.fileTokens = fileIds
                deleteRequest.setStatus("deleteForMe")
            }
            // Shares its status with DELETE_MULTIPLE_CONVERSATION; the two differ only in that
            // this one sets the starred flag when isStarred is true, while the other always sets
            // it to false.
            DeleteType.CLEAR_CONVERSATION -> {
                deleteRequest.setStatus("deleteMultipleConversation")
                deleteRequest.toUsers = toUsers
                if (isStarred) {
                    deleteRequest.setStarredMessage(true)
                }
            }
            DeleteType.DELETE_MULTIPLE_CONVERSATION -> {
                deleteRequest.setStatus("deleteMultipleConversation")
                deleteRequest.setStarredMessage(false)
                deleteRequest.toUsers = toUsers
            }
            null -> Unit
        }
        return deleteRequest
    }


    @FunctionalInterface
    interface OnRevoke {
        fun isRevokeSuccessful(isSuccessful: Boolean)
    }

    companion object {
        val TAG: String = DeleteApiUtils::class.java.simpleName
        /**
         * Read from ChatManager when the companion is first initialized, so the first access of
         * any companion member depends on it.
         */
        var context: Context = ChatManager.applicationContext

        /**
         * Skips ids with no stored message and media without a fileUrl, so three ids with one
         * missing message and one URL-less media give a single entry.
         */
        fun fileIdsForDeletion(messagesWithMedia: List<String>): List<String> {

            val fileIds = ArrayList<String>()
            for (messageId in messagesWithMedia) {
                val message = FlyDatabaseManager.MESSAGE.getMessage(messageId)
                if (message != null)
                    message.msgBody.media.apply {
                        let {
                            fileUrl?.let { it1 ->
                                fileIds.add(it1)
                            }
                        }
                    }
            }
            return fileIds
        }
    }
}
