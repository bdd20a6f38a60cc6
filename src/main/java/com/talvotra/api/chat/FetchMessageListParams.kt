/*
 * Mutable holder of message-fetch settings. Any field the caller leaves unset keeps the default
 * shown here: empty chat JID, message id and time, exclusive bounds, 50 messages and ascending
 * order.
 */
package com.talvotra.api.chat

/**
 * FetchMessageListParams is the class which holds the params for fetching the API for
 * fetchMessages
 *
 * 1 .[chatJid] - the chat JID against whom message should be fetched
 * 2 .[messageId] - the messageID value for inclusive and exclusive in messageTime
 * 3.[messageTime] - the msgTime from which message should be fetched
 * 4.[inclusive] - true which messages should be fetched with including the messages with msgTime specified, else excludes
 * 5. [limit] - count of message to be fetched
 * 6. [ascendingOrder] - true which the messages should be fetch in Asc order of msgTime, else in desc
 */
class FetchMessageListParams {
    var chatJid: String = ""
    var messageId: String = ""
    var messageTime: String = ""
    var inclusive: Boolean = false
    /**
     * Defaults to 50. Nothing here checks the value, so zero or negative counts are kept as given.
     */
    var limit: Int = 50
    var ascendingOrder: Boolean = true
}
