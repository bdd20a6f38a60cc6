package com.talvotra.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * Media of a message, one row per mid. Upload status 0 none, 1 uploading, 2 done; download status
 * 3 downloading, 4 done, 5 not downloaded or cancelled.
 */
@Entity
public class MediaDetail {
    @Id
    private String mid;
    private String fileUrl;
    private String fileName;
    private String fileType;
    private String fileKey;
    private Long fileSize;
    private Long duration;
    private String caption;
    private String thumbImage;
    private String localPath;
    private String audioType;
    private int mediaUploadStatus;
    private int mediaDownloadStatus;
    private Long progressStatus;
    private Long dataTransferred;
    private int webWidth;
    private int webHeight;
    private int androidWidth;
    private int androidHeight;
    private String usersJIDForShare;
    private boolean multipleShare;

    @Generated
    public MediaDetail() {
    }

    public MediaDetail(String mid) {
        this.mid = mid;
    }

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getFileKey() { return fileKey; }
    public void setFileKey(String fileKey) { this.fileKey = fileKey; }
    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
    public Long getDuration() { return duration; }
    public void setDuration(Long duration) { this.duration = duration; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getThumbImage() { return thumbImage; }
    public void setThumbImage(String thumbImage) { this.thumbImage = thumbImage; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public String getAudioType() { return audioType; }
    public void setAudioType(String audioType) { this.audioType = audioType; }
    public int getMediaUploadStatus() { return mediaUploadStatus; }
    public void setMediaUploadStatus(int mediaUploadStatus) { this.mediaUploadStatus = mediaUploadStatus; }
    public int getMediaDownloadStatus() { return mediaDownloadStatus; }
    public void setMediaDownloadStatus(int mediaDownloadStatus) { this.mediaDownloadStatus = mediaDownloadStatus; }
    public Long getProgressStatus() { return progressStatus; }
    public void setProgressStatus(Long progressStatus) { this.progressStatus = progressStatus; }
    public Long getDataTransferred() { return dataTransferred; }
    public void setDataTransferred(Long dataTransferred) { this.dataTransferred = dataTransferred; }
    public int getWebWidth() { return webWidth; }
    public void setWebWidth(int webWidth) { this.webWidth = webWidth; }
    public int getWebHeight() { return webHeight; }
    public void setWebHeight(int webHeight) { this.webHeight = webHeight; }
    public int getAndroidWidth() { return androidWidth; }
    public void setAndroidWidth(int androidWidth) { this.androidWidth = androidWidth; }
    public int getAndroidHeight() { return androidHeight; }
    public void setAndroidHeight(int androidHeight) { this.androidHeight = androidHeight; }
    public String getUsersJIDForShare() { return usersJIDForShare; }
    public void setUsersJIDForShare(String usersJIDForShare) { this.usersJIDForShare = usersJIDForShare; }
    public boolean isMultipleShare() { return multipleShare; }
    public void setMultipleShare(boolean multipleShare) { this.multipleShare = multipleShare; }
}
