/*
 * Parameter holder whose only setting, limit, defaults to 20.
 */
package com.talvotra.models

class RecentChatListParams {
    var limit: Int = 20
}
