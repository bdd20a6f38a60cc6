/*
 * Names the two chat kinds, chat and groupchat, for deletion.
 */
package com.talvotra.api

enum class DeleteChatType { chat, groupchat }
