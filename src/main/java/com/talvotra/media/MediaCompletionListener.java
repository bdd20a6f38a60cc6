/*
 * Callback contract for media transfers of a chat message. Implementations receive begin,
 * progress, compression, copy, cancel and completion events. Upload progress arrives as a
 * percentage, while download progress arrives as transferred and total byte counts. Completion and
 * cancel events also carry the message detail and an integer status.
 */
package com.talvotra.media;

import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;

/**
 * In MediaDownloadHelper, onMediaOperationCompleted receives status 4 only after a saved path
 * arrives and 5 on every failure or cancel path. onMediaDownloadCancel receives 5 when a download
 * is paused.
 */
public interface MediaCompletionListener {

    /**
     * Media Operated interface
     *
     * @param message             Chat Message object
     * @param messageDetail Message detail object
     * @param status   Media operation status
     */
    void onMediaOperationCompleted(Message message, MessageDetail messageDetail, int status);

    /**
     * Media download cancel interface
     *
     * @param message             chat Message object
     * @param messageDetail Message detail Object
     * @param status   Media operation status
     */
    void onMediaDownloadCancel(Message message, MessageDetail messageDetail, int status);

    /**
     * Media progress changed interface
     *
     * @param chatMessage    Chat Message object
     * @param totalPercentage   Total amount to be send/received
     */
    void onMediaUploadProgressChanged(Message chatMessage,  int totalPercentage);

    /**
     * Media starts uploading
     *
     * @param message Chat Message object
     */
    void onMediaBeginUpload(Message message);


    /**
     * Method is used to notify when media Copy completed
     *
     * @param message
     */
    void copyMediaFileCompleted(Message message);

    /**
     * Event fired when the media file is compressed for uploading
     * @param message
     */
    void onMediaCompressed(Message message,String fileName,String originalfilePath);

    /**
     * Media progress changed interface
     *
     * @param chatMessage   Chat Message object
     * @param transferredBytes  Total bytes transferred
     * @param totalBytes   Total amount to be send/received
     */
    void onMediaDownloadProgressChanged(Message chatMessage, int transferredBytes, int totalBytes);

    /**
     * Media starts downloading
     *
     * @param message Chat Message object
     */
    void onMediaBeginDownload(Message message);
}
