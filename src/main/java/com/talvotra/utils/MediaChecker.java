/*
 * Decides whether a chat message's media is on hand, either from its download status being 4, its
 * upload status being 2, or a local file that exists on disk. Every method is static and reads the
 * media object of the message's body detail. isMediaType compares the type case-insensitively,
 * while isMediaFileAvailable needs exact lowercase type names.
 */
package com.talvotra.utils;

import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;

import java.io.File;

public class MediaChecker {

    private MediaChecker() {
    }

    public static boolean isMediaType(String msgType) {
        return msgType.equalsIgnoreCase("image") || msgType.equalsIgnoreCase("video")
                || msgType.equalsIgnoreCase("audio") || msgType.equalsIgnoreCase("file");
    }

    public static boolean isMediaAvailable(Message message) {
        MessageDetail messageDetail = message.getMsgBody();
        // Either status alone is enough; isMediaFileAvailable applies the same test after turning
        // both statuses into strings.
        return messageDetail.getMedia().getMediaDownloadStatus() == 4
                || messageDetail.getMedia().getMediaUploadStatus() == 2;
    }

    public static boolean isMediaFileAvailable(String msgType, Message message) {
        boolean mediaExist = false;
        MessageDetail messageDetail = message.getMsgBody();
        // This check is case-sensitive, so "Image" yields false here even though isMediaType
        // accepts it.
        if (msgType.equals("audio") || msgType.equals("video") || msgType.equals("image") || msgType.equals("file")) {
            String downloadedMediaValue = Utils.returnEmptyStringIfNull(String.valueOf(messageDetail.getMedia().getMediaDownloadStatus()));
            String uploadedMediaValue = Utils.returnEmptyStringIfNull(String.valueOf(messageDetail.getMedia().getMediaUploadStatus()));
            if (String.valueOf(4).equals(downloadedMediaValue)
                    || String.valueOf(2).equals(uploadedMediaValue)) {
                mediaExist = true;
            }
        }
        return mediaExist;
    }

    public static boolean checkIfMediaFileExists(Message message) {
        MessageDetail messageDetail = message.getMsgBody();
        String filePath = messageDetail.getMedia().getLocalPath();
        // A null or empty local path counts as absent without touching the file system.
        if (filePath != null && !filePath.isEmpty()){
            File file = new File(filePath);
            return file.exists();
        }
        return false;
    }

}
