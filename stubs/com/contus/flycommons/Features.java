// Replacement of the maker's common library: which licensed features are on (Gson bean).
package com.contus.flycommons;

public class Features {
    private boolean groupChatEnabled, groupCallEnabled, oneToOneCallEnabled, recentChatSearchEnabled, attachmentEnabled,
            imageAttachmentEnabled, videoAttachmentEnabled, audioAttachmentEnabled, documentAttachmentEnabled,
            locationAttachmentEnabled, contactAttachmentEnabled;

    public boolean isGroupChatEnabled() { return groupChatEnabled; }
    public void setGroupChatEnabled(boolean v) { groupChatEnabled = v; }
    public boolean isGroupCallEnabled() { return groupCallEnabled; }
    public void setGroupCallEnabled(boolean v) { groupCallEnabled = v; }
    public boolean isOneToOneCallEnabled() { return oneToOneCallEnabled; }
    public void setOneToOneCallEnabled(boolean v) { oneToOneCallEnabled = v; }
    public boolean isRecentChatSearchEnabled() { return recentChatSearchEnabled; }
    public void setRecentChatSearchEnabled(boolean v) { recentChatSearchEnabled = v; }
    public boolean isAttachmentEnabled() { return attachmentEnabled; }
    public void setAttachmentEnabled(boolean v) { attachmentEnabled = v; }
    public boolean isImageAttachmentEnabled() { return imageAttachmentEnabled; }
    public void setImageAttachmentEnabled(boolean v) { imageAttachmentEnabled = v; }
    public boolean isVideoAttachmentEnabled() { return videoAttachmentEnabled; }
    public void setVideoAttachmentEnabled(boolean v) { videoAttachmentEnabled = v; }
    public boolean isAudioAttachmentEnabled() { return audioAttachmentEnabled; }
    public void setAudioAttachmentEnabled(boolean v) { audioAttachmentEnabled = v; }
    public boolean isDocumentAttachmentEnabled() { return documentAttachmentEnabled; }
    public void setDocumentAttachmentEnabled(boolean v) { documentAttachmentEnabled = v; }
    public boolean isLocationAttachmentEnabled() { return locationAttachmentEnabled; }
    public void setLocationAttachmentEnabled(boolean v) { locationAttachmentEnabled = v; }
    public boolean isContactAttachmentEnabled() { return contactAttachmentEnabled; }
    public void setContactAttachmentEnabled(boolean v) { contactAttachmentEnabled = v; }
}
