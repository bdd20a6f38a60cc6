/*
 * Lets a download helper read its operation's cancel flag, listener, upload helper and message,
 * and clear itself.
 */
package com.talvotra.media;

import com.talvotra.model.Message;

public interface MediaOperationsInterface {
    public boolean isTaskCancelled();

    public MediaCompletionListener getMediaCompletionListener();

    public MediaUploadHelper getMediaUploadHelper();

    public Message getMessage();

    public void clearDownloadTask();
}
