/*
 * Location finder bound to one activity, as LocationUtils.getLocationFinder hands it out. The SDK
 * itself only creates it; it keeps the activity it was made for.
 */
package com.talvotra.utils;

import com.talvotra.activities.FlyBaseActivity;

public class LocationFinder {

    private final FlyBaseActivity activity;

    public LocationFinder(FlyBaseActivity activity) {
        this.activity = activity;
    }
}
