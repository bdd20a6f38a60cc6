/*
 * Splits a list of selected message ids into those whose stored message carries a media object and
 * those that do not. All the work happens once in the constructor, which looks up each id through
 * the message store. A working copy of the ids is drained during the split, so the two getter
 * lists are the only result kept.
 */
package com.talvotra.utils;

import android.util.Log;

import com.talvotra.FlyDatabaseManager;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMessageSegregator {
    private List<String> clickedMessagesWithMedia;
    private List<String> clickedMessagesWithoutMedia;
    private List<String> clickedMessages;
    private HashMap<String, Boolean> messageMediaMap = new HashMap<>();

    public MediaMessageSegregator(List<String> clickedMessages) {
        clickedMessagesWithMedia = new ArrayList<>();
        clickedMessagesWithoutMedia = new ArrayList<>();
        // Copying leaves the caller's list untouched, since segregate removes ids from this one.
        this.clickedMessages = new ArrayList<>();
        this.clickedMessages.addAll(clickedMessages);
        segregate();
    }

    public List<String> getClickedMessagesWithoutMedia() {
        return clickedMessagesWithoutMedia;
    }

    public List<String> getClickedMessagesWithMedia() {
        return clickedMessagesWithMedia;
    }

    private void segregate() {
        messageMediaMap = generateMessageMediaMap();
        // The with-media list follows the hash map's iteration order, not the order of the input.
        for (Map.Entry<String, Boolean> entry : messageMediaMap.entrySet()) {
            if (entry.getValue()) {
                String currentMessageId = entry.getKey();
                clickedMessagesWithMedia.add(currentMessageId);
                // Whatever ids remain form the without-media list; for example, ids [a, b, c] with
                // media only on b give with=[b] and without=[a, c].
                clickedMessages.remove(currentMessageId);
            }
        }
        if (!clickedMessages.isEmpty()) {
            clickedMessagesWithoutMedia.addAll(clickedMessages);
        }
        clickedMessages.clear();
        for (String messageId : clickedMessagesWithMedia) {
            Log.d("MMS-with", messageId);
        }
    }

    private HashMap<String, Boolean> generateMessageMediaMap() {
        for (String currentMessageId : clickedMessages) {
            Message message = FlyDatabaseManager.MESSAGE.getMessage(currentMessageId);
            MessageDetail messageDetail = message.getMsgBody();
            // The key is the stored message's own mid, which segregate then removes from the
            // clicked ids.
            messageMediaMap.put(message.getMid(), messageDetail.getMedia() != null);
        }
        return messageMediaMap;
    }
}
