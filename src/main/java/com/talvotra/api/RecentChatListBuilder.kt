/*
 * Loads recent chats from the database one page of `limit` rows at a time, converting each row
 * with FlyCore.getRecentModel and delivering the list through FlyCallback on the main thread. The
 * msgTime of each page's last row is kept in lastChatTimeStamp as the cursor for the next page.
 * Call loadRecentChatList first to set that cursor; nextSetOfData then continues from it.
 */
package com.talvotra.api

import com.contus.flycommons.FlyCallback
import com.contus.flycommons.addData
import com.contus.flycommons.addMessage
import com.contus.flycommons.exception.FlyException
import com.talvotra.FlyDatabaseManager
import com.talvotra.R
import com.talvotra.api.models.RecentChat
import com.talvotra.models.RecentChatListParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecentChatListBuilder(private val recentChatListParams: RecentChatListParams) {

    /**
     * Paging cursor shared by both methods; reset to "" whenever a fetched page is empty.
     */
    private var lastChatTimeStamp : String = ""

    suspend fun loadRecentChatList(flyCallback: FlyCallback) {

        // A limit of zero or below throws error code 799 before any database read, instead of
        // answering through the callback.
        if(recentChatListParams.limit <= 0){
            throw FlyException(
                ChatManager.applicationContext
                    .getString(R.string.fly_error_limit_is_not_valid),
                799
            )
        } else {
            val data = HashMap<String, Any>()
            val recentChatList = ArrayList<RecentChat>()
            val initialDBChatList = FlyDatabaseManager.RECENT_CHAT.getRecentChatsWithLimits(recentChatListParams.limit)?: emptyList()
            // The `!!` throws if the last row has a null msgTime; here that escapes to the caller.
            lastChatTimeStamp = if (initialDBChatList.isNotEmpty()) initialDBChatList.last().msgTime!! else ""
            for (recent in initialDBChatList) {
                // Rows whose conversion returns null are dropped, so the list can hold fewer than
                // `limit` items while the cursor still moves past them.
                val recentChatModel = FlyCore.getRecentModel(recent!!)
                if (recentChatModel != null) {
                    recentChatList.add(recentChatModel)
                }
            }
            data.addData(recentChatList)
            withContext(Dispatchers.Main.immediate) { flyCallback.flyResponse(true, null, data) }
        }
    }

    suspend fun nextSetOfData(flyCallback: FlyCallback){
        val data = HashMap<String, Any>()
        try {
            val recentChatList = ArrayList<RecentChat>()
            // The stored cursor is passed along with the limit to fetch the rows after the
            // previous page.
            val nextSetOfDBChatList = FlyDatabaseManager.RECENT_CHAT.getRecentChatsNextSetOfLimits(recentChatListParams.limit,lastChatTimeStamp) ?: emptyList()
            lastChatTimeStamp = if (nextSetOfDBChatList.isNotEmpty()) nextSetOfDBChatList.last().msgTime!! else ""
            for (recent in nextSetOfDBChatList) {
                val recentChatModel = FlyCore.getRecentModel(recent!!)
                if (recentChatModel != null) {
                    recentChatList.add(recentChatModel)
                }
            }
            data.addData(recentChatList)
            withContext(Dispatchers.Main.immediate) { flyCallback.flyResponse(true, null, data) }
        }catch (e: java.lang.Exception) {
            e.message?.let { data.addMessage(it) }
            withContext(Dispatchers.Main.immediate) { flyCallback.flyResponse(false, FlyException("Exception occurred while fetching the data from DB", 801), data) }
        }
    }
}
