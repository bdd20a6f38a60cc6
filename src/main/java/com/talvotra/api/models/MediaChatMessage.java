/*
 * Holds the details of one media message and moves them between Android components as one JSON
 * string made and read by the Gson instance from FlyUtils.getGSONInstance. The details are file
 * name, type, size, duration, dimensions, local path, thumbnail, caption, and upload, download and
 * progress values. Field initialisers and the constructor give the local path, thumbnail and
 * caption a value from FlyExtensions.emptyStringFE() instead of null. The numeric fields start at
 * zero and isAudioRecorded starts at false. Every setter stores its argument unchanged, and the
 * status ints are not interpreted anywhere in this class.
 */
package com.talvotra.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.contus.flycommons.FlyExtensions;
import com.contus.flycommons.FlyUtils;
import com.contus.flycommons.models.MessageType;

/**
 * <p>
 * <b>MediaChatMessage</b> class represents single media chat message instance with all the values related
 * <p>
 * to the particular media chat message.
 */

public class MediaChatMessage implements Parcelable {

    /**
     * Represents the message id
     */
    public String messageId;

    /**
     * Represents the media file name
     */
    public String mediaFileName;

    /**
     * Represents the media duration
     */
    public long mediaDuration = 0L;

    /**
     * Represents the media file size
     */
    public long mediaFileSize = 0L;

    /**
     * Represents the media file type
     */
    public String mediaFileType;

    /**
     * Represents the media upload status
     */
    public int mediaUploadStatus;

    /**
     * Represents the media image width size
     */
    public int mediaFileWidth;

    /**
     * Represents the media image height size
     */
    public int mediaFileHeight;

    /**
     * Represents the media download Status
     */
    public int mediaDownloadStatus;

    /**
     * Represents the media local storage path
     */
    public String mediaLocalStoragePath = FlyExtensions.emptyStringFE();

    /**
     * Represents the media thumb image string
     */
    public String mediaThumbImage = FlyExtensions.emptyStringFE();

    /**
     * Represents the media caption text
     */
    public String mediaCaptionText;

    /**
     * Represents the media progress details
     */
    public long mediaProgressStatus = 0L;

    /**
     * Represents the message type
     */
    public MessageType messageType;

    /**
     * Starts false, can be changed through setAudioRecorded or directly, and is serialised with
     * the other fields.
     */
    public boolean isAudioRecorded=false;



    /**
     * Gson normally creates objects through a no-argument constructor like this one. The caption,
     * local path and thumbnail therefore keep these starting values after restoring only if the
     * JSON does not supply them.
     */
    public MediaChatMessage() {
        // The caption starts with this value rather than null, but setMediaCaptionText can still
        // store null afterwards.
        mediaCaptionText = FlyExtensions.emptyStringFE();
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMediaFileName() {
        return mediaFileName;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaFileName
     */
    public void setMediaFileName(String mediaFileName) {
        this.mediaFileName = mediaFileName;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public long getMediaDuration() {
        return mediaDuration;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaDuration
     */
    public void setMediaDuration(long mediaDuration) {
        // Stored as a raw long with no unit or range check, so negative values are kept as given.
        this.mediaDuration = mediaDuration;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Set Method to set data.
     *
     * @param messageType
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public long getMediaFileSize() {
        return mediaFileSize;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaFileSize
     */
    public void setMediaFileSize(long mediaFileSize) {
        // Like the duration, the size starts at 0L and has no bound or unit check.
        this.mediaFileSize = mediaFileSize;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMediaFileType() {
        return mediaFileType;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaFileType
     */
    public void setMediaFileType(String mediaFileType) {
        this.mediaFileType = mediaFileType;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public int getMediaUploadStatus() {
        return mediaUploadStatus;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaUploadStatus
     */
    public void setMediaUploadStatus(int mediaUploadStatus) {
        // Stored as a raw int with no range check. Any value passed here is exactly what readers
        // of mediaUploadStatus see.
        this.mediaUploadStatus = mediaUploadStatus;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public int getMediaDownloadStatus() {
        return mediaDownloadStatus;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaDownloadStatus
     */
    public void setMediaDownloadStatus(int mediaDownloadStatus) {
        // Set independently of mediaUploadStatus, so nothing prevents both statuses from holding
        // values at the same time.
        this.mediaDownloadStatus = mediaDownloadStatus;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMediaLocalStoragePath() {
        return mediaLocalStoragePath;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaLocalStoragePath
     */
    public void setMediaLocalStoragePath(String mediaLocalStoragePath) {
        // Accepts null, so the starting value from FlyExtensions.emptyStringFE() holds only until
        // a caller sets something else.
        this.mediaLocalStoragePath = mediaLocalStoragePath;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMediaThumbImage() {
        return mediaThumbImage;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaThumbImage
     */
    public void setMediaThumbImage(String mediaThumbImage) {
        // Same rule as the local path: the non-null starting value can be replaced by any string,
        // including null.
        this.mediaThumbImage = mediaThumbImage;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMediaCaptionText() {
        return mediaCaptionText;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaCaptionText
     */
    public void setMediaCaptionText(String mediaCaptionText) {
        this.mediaCaptionText = mediaCaptionText;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public long getMediaProgressStatus() {
        return mediaProgressStatus;
    }

    /**
     * Set Method to set data.
     *
     * @param mediaProgressStatus
     */
    public void setMediaProgressStatus(long mediaProgressStatus) {
        // Nothing relates progress to mediaFileSize. For example, a progress of 500 with a size of
        // 100 is stored unchanged.
        this.mediaProgressStatus = mediaProgressStatus;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set Method to set data.
     *
     * @param messageId
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Fetch Method to obtain media file width.
     *
     */
    public int getMediaFileWidth() {
        return mediaFileWidth;
    }
    /**
     * Set Method to set media file width.
     *
     * @param mediaFileWidth
     */
    public void setMediaFileWidth(int mediaFileWidth) {
        // Width and height start at 0 and accept any int, including negatives.
        this.mediaFileWidth = mediaFileWidth;
    }

    /**
     * Fetch Method to obtain data.
     *
     */
    public int getMediaFileHeight() {
        return mediaFileHeight;
    }
    /**
     * Set Method to set data.
     *
     * @param mediaFileHeight
     */
    public void setMediaFileHeight(int mediaFileHeight) {
        this.mediaFileHeight = mediaFileHeight;
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        // Returns 0 because the parcel holds one string and no file descriptors.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Serialises every field, including the starting strings, into one JSON string, which is
        // the only value written.
        String relational = FlyUtils.getGSONInstance().toJson(this);
        dest.writeString(relational);
    }

    public boolean isAudioRecorded() {
        return isAudioRecorded;
    }

    public void setAudioRecorded(boolean audioRecorded) {
        isAudioRecorded = audioRecorded;
    }

    public static final Creator<MediaChatMessage> CREATOR = new Creator<MediaChatMessage>() {
        @Override
        public MediaChatMessage createFromParcel(Parcel in) {
            // Gson rebuilds a new MediaChatMessage from the one string written by writeToParcel.
            // Fields missing from that JSON keep their starting values.
            return FlyUtils.getGSONInstance().fromJson(in.readString(), MediaChatMessage.class);
        }

        @Override
        public MediaChatMessage[] newArray(int size) {
            // Returns an array of the requested size with every slot null. For example, size 3
            // gives [null, null, null].
            return new MediaChatMessage[size];
        }
    };
}
