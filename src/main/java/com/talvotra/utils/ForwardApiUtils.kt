/*
 * Builds one batch forward request from forwardParametersList, sends it through ApiCalls, and
 * reports the outcome to accessGrantedListener on the main thread. Callers must set
 * forwardParametersList, forwardMessageList and accessGrantedListener before calling grantAccess,
 * because each is dereferenced with !!. On status 200, the response's map of message id to file id
 * rewrites matching entries of forwardMessageList before that list is passed on. Every path gives
 * the listener forwardMessageList sorted by messageTime, together with a success flag.
 */
package com.talvotra.utils

import android.content.Context
import com.contus.flycommons.LogMessage
import com.contus.flycommons.models.ForwardMessage
import com.contus.flynetwork.ApiCalls
import com.contus.flynetwork.model.ForwardRequest
import com.contus.flynetwork.model.forward.ForwardRequestModel
import com.contus.flynetwork.model.forward.ForwardResponse
import com.talvotra.api.ChatManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ForwardApiUtils {

    var forwardParametersList: List<ForwardMessage>? = null
    var forwardMessageList: MutableList<ForwardMessage>?=null
    var accessGrantedListener: OnAccessGranted? = null


    suspend fun grantAccess(apiCalls: ApiCalls) {
        val response =
            apiCalls.forwardMessages(buildRequest()).await()
        if (response.isSuccessful) {
            try {
                val forwardResponse: ForwardResponse = response.body()!!
                // The status is compared through its string form, so the check does not depend on
                // the status field's declared type.
                if ("${forwardResponse.status}"=="200") {
                    createUpdatedForwardMessageParams(forwardResponse.data)
                    withContext(Dispatchers.Main.immediate) {
                        accessGrantedListener!!.onAccessGranted(forwardMessageList!!.sortedBy { it.messageTime }, true)
                    }
                } else if ("${forwardResponse.status}"=="401") {
                    LogMessage.e(TAG, "Token refresh error")
                    withContext(Dispatchers.Main.immediate) {
                        accessGrantedListener!!.onAccessGranted(forwardMessageList!!.sortedBy { it.messageTime }, false)
                    }
                } else {
                    withContext(Dispatchers.Main.immediate) {
                        accessGrantedListener!!.onAccessGranted(forwardMessageList!!.sortedBy { it.messageTime }, false)
                    }
                }
            } catch (e: Exception) {
                LogMessage.e(TAG, e.message)
                withContext(Dispatchers.Main.immediate) {
                    accessGrantedListener!!.onAccessGranted(forwardMessageList!!.sortedBy { it.messageTime }, false)
                }
            }
        } else {
            LogMessage.e(TAG, "Forward Api Failure")
            withContext(Dispatchers.Main.immediate) {
                accessGrantedListener!!.onAccessGranted(forwardMessageList!!.sortedBy { it.messageTime }, false)
            }
        }
    }

    private fun buildRequest(): ForwardRequestModel {
        val arr = ArrayList<ForwardRequest>()
        // Each parameter entry yields one ForwardRequest, and an empty list yields a request with
        // no entries. toUser is reduced to a bare id through Utils.getIdFromJid.
        for (forwardMessageParameter in forwardParametersList!!) {
            val messageId = forwardMessageParameter.updatedMessageId
            val fileId = forwardMessageParameter.fileId
            val toUser = forwardMessageParameter.toUser
            val chatType = forwardMessageParameter.chatType
            val request = ForwardRequest(fileId,messageId, Utils.getIdFromJid(toUser),chatType)
            arr.add(request)
        }
        return ForwardRequestModel(arr)
    }

    // Replaces each message whose id is a key in the map with a copy carrying the new file id
    private fun createUpdatedForwardMessageParams(fileIdHashMap: HashMap<String, String>) {
        // The list iterator's set replaces entries in place, so the list keeps its size and order
        // while the loop runs.
        val iterator = forwardMessageList!!.listIterator()
        while (iterator.hasNext()) {
            val forwardMessage = iterator.next()
            for (map in fileIdHashMap.entries) {
                val messageId = map.key
                val fileId = map.value
                if (forwardMessage.updatedMessageId == messageId)
                    iterator.set(ForwardMessage(forwardMessage, fileId))
            }
        }
    }


    /**
     * Being a fun interface, the listener can be given as a lambda.
     */
    fun interface OnAccessGranted {
        fun onAccessGranted(updatedForwardMessages: List<ForwardMessage>?, isSuccessful: Boolean)
    }

    companion object {
        val TAG = ForwardApiUtils::class.java.simpleName
        /**
         * The context is read from ChatManager once, when the companion object is first
         * initialised.
         */
        var context: Context = ChatManager.applicationContext
    }

}
