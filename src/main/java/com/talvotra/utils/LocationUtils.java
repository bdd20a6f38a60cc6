/*
 * Location helpers for map screens: bounds checking of coordinates, conversion of a radius into a
 * map zoom level, and creation of a LocationFinder bound to an activity.
 */
package com.talvotra.utils;

import com.talvotra.activities.FlyBaseActivity;
import com.google.android.gms.maps.model.LatLng;

/**
 * The Helper class for location update.
 *
 */
public class LocationUtils {

    private LocationUtils() {
    }

    /**
     * Check for valid latLng values
     *
     * @param latLng the current location.
     * @return true if the value is valid.
     */
    public static boolean isValidLatLng(LatLng latLng) {
        // Bounds are exclusive, so the poles at ±90 and the ±180 meridian count as invalid.
        return latLng.latitude > -90.0 && latLng.latitude < 90.0 &&
                latLng.longitude > -180.0 && latLng.longitude < 180.0;
    }

    /**
     * Gets the value of map zoom level for the given radius.
     *
     * @param radius the radius in meters.
     * @return the map zoom level for the specified radius.
     */
    public static float getZoomLevel(int radius) {
        // 500 m gives zoom 16 and each doubling lowers it by one, e.g. 1000 m gives 15 and 250 m
        // gives 17; a radius of 0 gives positive infinity.
        double scale = radius / 500.0;
        return (float) (16 - Math.log(scale) / Math.log(2));
    }

    /**
     * Gets the instance of {@link LocationFinder}
     *
     * @param activity the instance of {@link FlyBaseActivity}
     * @return the instance of {@link LocationFinder}
     */
    public static LocationFinder getLocationFinder(FlyBaseActivity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity instance cannot be null.");
        }
        return new LocationFinder(activity);
    }

}
