/*
 * Holds auto-download preferences: one integer network type plus a yes/no choice for each of
 * photos, videos, audios and documents. It implements Serializable so a whole instance can be
 * written and restored through Java serialization; every setter just overwrites one field and
 * nothing is validated.
 */
package com.talvotra.models;

import java.io.Serializable;

/**
 * <p>
 * Model that handles the media download settings.
 * </p>
 */
public class MediaDownloadSettingsModel implements Serializable {

    /**
     * The dataConnectionNetworkType.
     */
    private int dataConnectionNetworkType;

    /**
     * The shouldAutoDownloadPhotos.
     */
    private boolean shouldAutoDownloadPhotos;

    /**
     * The shouldAutoDownloadVideos.
     */
    private boolean shouldAutoDownloadVideos;

    /**
     * The shouldAutoDownloadAudios.
     */
    private boolean shouldAutoDownloadAudios;

    /**
     * The shouldAutoDownloadDocuments.
     */
    private boolean shouldAutoDownloadDocuments;
    

    /**
     * dataConnectionNetworkType.
     *
     * @return dataConnectionNetworkType
     */
    public int getDataConnectionNetworkType() {
        // Returns 0 until setDataConnectionNetworkType is called, since the field is a primitive
        // with no initializer.
        return dataConnectionNetworkType;
    }

    /**
     * dataConnectionNetworkType.
     *
     * @param dataConnectionNetworkType dataConnectionNetworkType
     */
    public void setDataConnectionNetworkType(int dataConnectionNetworkType) {
        // Accepts any int; the meaning of each value is set by the code that reads it.
        this.dataConnectionNetworkType = dataConnectionNetworkType;
    }

    /**
     * shouldAutoDownloadPhotos.
     *
     * @return shouldAutoDownloadPhotos
     */
    public boolean isShouldAutoDownloadPhotos() {
        // All four media flags start false, so a fresh instance has every type off until a setter
        // turns one on.
        return shouldAutoDownloadPhotos;
    }

    /**
     * shouldAutoDownloadPhotos.
     *
     * @param shouldAutoDownloadPhotos shouldAutoDownloadPhotos
     */
    public void setShouldAutoDownloadPhotos(boolean shouldAutoDownloadPhotos) {
        // Each flag is independent: turning photos on leaves videos, audios and documents as they
        // were.
        this.shouldAutoDownloadPhotos = shouldAutoDownloadPhotos;
    }

    /**
     * shouldAutoDownloadVideos.
     *
     * @return shouldAutoDownloadVideos
     */
    public boolean isShouldAutoDownloadVideos() {
        return shouldAutoDownloadVideos;
    }

    /**
     * shouldAutoDownloadVideos.
     *
     * @param shouldAutoDownloadVideos shouldAutoDownloadVideos
     */
    public void setShouldAutoDownloadVideos(boolean shouldAutoDownloadVideos) {
        this.shouldAutoDownloadVideos = shouldAutoDownloadVideos;
    }

    /**
     * shouldAutoDownloadAudios.
     *
     * @return shouldAutoDownloadAudios
     */
    public boolean isShouldAutoDownloadAudios() {
        // Audio has its own flag, separate from video, so the two can differ.
        return shouldAutoDownloadAudios;
    }

    /**
     * shouldAutoDownloadAudios.
     *
     * @param shouldAutoDownloadAudios shouldAutoDownloadAudios
     */
    public void setShouldAutoDownloadAudios(boolean shouldAutoDownloadAudios) {
        this.shouldAutoDownloadAudios = shouldAutoDownloadAudios;
    }

    /**
     * shouldAutoDownloadDocuments.
     *
     * @return shouldAutoDownloadDocuments
     */
    public boolean isShouldAutoDownloadDocuments() {
        return shouldAutoDownloadDocuments;
    }

    /**
     * shouldAutoDownloadDocuments.
     *
     * @param shouldAutoDownloadDocuments shouldAutoDownloadDocuments
     */
    public void setShouldAutoDownloadDocuments(boolean shouldAutoDownloadDocuments) {
        // Documents are kept apart from the three media types and default to false like them.
        this.shouldAutoDownloadDocuments = shouldAutoDownloadDocuments;
    }
}
