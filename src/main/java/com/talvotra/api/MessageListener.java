/*
 * Registered with NotifyUI to hear of messages the SDK stores itself, such as group notices.
 */
package com.talvotra.api;

import com.talvotra.model.Message;

import java.util.List;

public interface MessageListener {
    void onNewMessage(List<Message> messages);
}
