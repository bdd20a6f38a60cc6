/*
 * Stores media auto-download settings and the save-to-gallery choice in shared preferences. The
 * settings model is serialised to JSON by a single Gson instance. Saved settings go under one of
 * two keys, picked by the model's network type, and are read back by passing that key in.
 */
package com.talvotra.utils;

import android.text.TextUtils;

import com.contus.flycommons.SharedPreferenceManager;
import com.talvotra.models.MediaDownloadSettingsModel;
import com.google.gson.Gson;

public class SettingsUtil {

    private Gson mGson;

    public SettingsUtil() {
        mGson = new Gson();
    }

    public MediaDownloadSettingsModel getMediaSetting(String dataConnectionNetworkType) {
        // The argument is the preference key itself, not the numeric network type; a missing or
        // empty value yields a default-constructed model.
        String mediaSettings = SharedPreferenceManager.instance.getString(dataConnectionNetworkType);
        MediaDownloadSettingsModel mediaDownloadSettingsModel = new MediaDownloadSettingsModel();
        if (!TextUtils.isEmpty(mediaSettings)) {
            mediaDownloadSettingsModel = mGson.fromJson(mediaSettings, MediaDownloadSettingsModel.class);
        }
        return mediaDownloadSettingsModel;
    }

    public void saveMediaSettings(MediaDownloadSettingsModel mediaDownloadSettingsModel) {
        String mediaSettings = mGson.toJson(mediaDownloadSettingsModel);
        // Type 0 goes to the mobile key; any other value goes to the wifi key.
        if (mediaDownloadSettingsModel.getDataConnectionNetworkType() == 0) {
            SharedPreferenceManager.instance.storeString("com.contus.flycommons.connection_type_mobile", mediaSettings);
        } else {
            SharedPreferenceManager.instance.storeString("com.contus.flycommons.connection_type_wifi", mediaSettings);

        }
    }

    //##############Media Directory setting###################//
    public void setSaveToGallery(boolean saveEnabled) {
        SharedPreferenceManager.instance.storeBoolean("save_media", saveEnabled);
    }

    public boolean shouldSaveToGallery() {
        // If nothing has been stored, saving to the gallery counts as enabled.
        return SharedPreferenceManager.instance.getBooleanAsDefaultTrueValue("save_media");
    }



}
