package com.talvotra.controllers;

import com.talvotra.model.AvailableFeature;

/** The one row holding the encrypted list of features this account may use. */
public class AvailableFeatureDatabaseManager {
    private static final long ROW_ID = 1L;

    public void insertOrUpdateAvailableFeatureList(String encryptedFeatures) {
        AvailableFeature row = new AvailableFeature();
        row.setId(ROW_ID);
        row.setFeatures(encryptedFeatures);
        DbUtil.session().getAvailableFeatureDao().insertOrReplace(row);
    }

    /** The encrypted list, or "" when none has been stored. */
    public String getAvailableFeature() {
        AvailableFeature row = DbUtil.session().getAvailableFeatureDao().load(ROW_ID);
        return row == null || row.getFeatures() == null ? "" : row.getFeatures();
    }
}
