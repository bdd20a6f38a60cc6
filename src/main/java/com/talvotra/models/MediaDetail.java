/*
 * Carries one media attachment's remote URLs, local path, file metadata, caption, transfer
 * progress and share targets as plain fields with getters and setters. Gson maps the annotated
 * fields to snake_case JSON keys such as file_url and local_path, while the rest use their Java
 * field names. No method validates or derives anything, so each value is exactly what the caller
 * or the parsed JSON put there.
 */
package com.talvotra.models;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Model that handles the Media information.
 * </p>
 */
public class MediaDetail {

    /**
     * Gson reads and writes this under thumb_image rather than thumbImage, so renaming the Java
     * field keeps the JSON format but changing the annotation does not.
     */
    @SerializedName("thumb_image")
    private String thumbImage;

    @SerializedName("file_url")
    private String fileUrl;

    private String duration;

    @SerializedName("file_type")
    private String fileType;

    /**
     * Kept as text like duration; callers that need a number must parse it themselves.
     */
    @SerializedName("file_size")
    private String fileSize;

    private String caption;

    /**
     * Progress and transferred amount are strings too; nothing here checks their format or keeps
     * them consistent with each other.
     */
    private String progressStatus;

    private String dataTransferred;

    private String fileName;

    /**
     * An int flag, not a boolean; when the key is absent from parsed JSON it keeps Java's default
     * of 0.
     */
    @SerializedName("is_downloaded")
    private int isDownloaded;

    /**
     * Same int-flag handling as is_downloaded.
     */
    @SerializedName("is_uploading")
    private int isUploading;

    @SerializedName("local_path")
    private String localPath;
    
    /**
     * Primitive, so it reads false until set; Gson uses the key isMultipleShare.
     */
    private boolean isMultipleShare;
    
    /**
     * Held as one String; this class neither splits nor checks it.
     */
    private String usersJIDForShare;
    
    /**
     * Gets the media duration
     *
     * @return the duration
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Sets the media duration
     *
     * @param duration
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Gets the media fileSize
     *
     * @return the fileSize
     */
    public String getFileSize() {
        return fileSize;
    }

    /**
     * Sets the media fileSize
     *
     * @param fileSize
     */
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Gets the media fileType
     *
     * @return the fileType
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Sets the media fileType
     *
     * @param fileType
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Gets the file url
     *
     * @return the fileUrl
     */
    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Sets file url
     *
     * @param fileUrl
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Gets the downloaded media status
     *
     * @return the isDownloaded
     */
    public int getIsDownloaded() {
        return isDownloaded;
    }

    /**
     * Sets media downloaded status
     *
     * @param isDownloaded
     */
    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    /**
     * Gets the media uploading status
     *
     * @return the isUploading
     */
    public int getIsUploading() {
        return isUploading;
    }

    /**
     * Sets the media uploading status
     *
     * @param isUploading
     */
    public void setIsUploading(int isUploading) {
        this.isUploading = isUploading;
    }

    /**
     * Gets the store local path of media
     *
     * @return the localPath
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Sets the store local path of media
     *
     * @param localPath
     */
    public void setLocalPath(String localPath) {
        // Only stores the path; nothing here checks that a file exists there.
        this.localPath = localPath;
    }

    /**
     * Gets the media thumb image url
     *
     * @return thumbImage
     */
    public String getThumbImage() {
        return thumbImage;
    }

    /**
     * Sets the media thumb image url
     *
     * @param thumbImage
     */
    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    /**
     * Gets the media name
     *
     * @return fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets file name
     *
     * @param fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Gets the media caption
     *
     * @return caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Sets the media caption
     *
     * @param caption
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * @return the progressStatus
     */
    public String getProgressStatus() {
        return progressStatus;
    }

    /**
     * @param progressStatus
     *            the progressStatus to set
     */
    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    /**
     * @return the dataTransferred
     */
    public String getDataTransferred() {
        return dataTransferred;
    }

    /**
     * @param dataTransferred
     *            the dataTransferred to set
     */
    public void setDataTransferred(String dataTransferred) {
        this.dataTransferred = dataTransferred;
    }

    /**
     * Gets the shareMedia
     *
     * @return the shareMedia
     */
    public boolean isMultipleShare() {
        // Boolean getter named after the field, so the bean-style property name is multipleShare.
        return isMultipleShare;
    }

    /**
     * Sets the shareMedia
     *
     * @param shareMedia
     */
    public void setMultipleShare(boolean shareMedia) {
        // The shareMedia parameter sets isMultipleShare; no other state changes.
        this.isMultipleShare = shareMedia;
    }

    /**
     * Gets users jid
     *
     * @return the usersJIDForShare
     */
    public String getUsersJIDForShare() {
        return usersJIDForShare;
    }

    /**
     * Sets the users jid
     *
     * @param usersJIDForShare
     */
    public void setUsersJIDForShare(String usersJIDForShare) {
        this.usersJIDForShare = usersJIDForShare;
    }
}
