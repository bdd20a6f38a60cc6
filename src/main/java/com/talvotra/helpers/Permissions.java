/*
 * Builds ordered maps of Android runtime permissions, each keyed by an integer and paired with a
 * localized dialog title and rationale text read through the given context. One map covers
 * storage, audio, contacts and camera; the other covers fine and coarse location.
 */
package com.talvotra.helpers;

import android.Manifest;
import android.content.Context;

import com.talvotra.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Helper class to build the useful permissions.
 *
 */
public class Permissions {

    /**
     * Only static factory methods are exposed, so instances are never created.
     */
    private Permissions() {

    }

    /**
     * Function is used to get the media related permissions
     *
     * @param context The context of the caller.
     * @return map values of the permissions
     */
    public static Map<Integer, PermissionHelper.PermissionModel> getMediaPermissions(final Context context) {
        // LinkedHashMap keeps insertion order, so callers iterating the map see the permissions in
        // the order they are put here.
        Map<Integer, PermissionHelper.PermissionModel> contactPermission = new LinkedHashMap<>();
        // Every entry shares the same title string and differs only in permission and rationale.
        // The integer keys are distinct across both maps.
        contactPermission.put(225, new PermissionHelper.PermissionModel(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.getString(R.string.fly_title_permission_req),
                context.getString(R.string.fly_info_msg_external_storage_permission_rationale)));
        contactPermission.put(226, new PermissionHelper.PermissionModel(Manifest.permission.RECORD_AUDIO,
                context.getString(R.string.fly_title_permission_req),
                context.getString(R.string.fly_info_msg_record_audio_permission_rationale)));
        contactPermission.put(227, new PermissionHelper.PermissionModel(Manifest.permission.READ_CONTACTS,
                context.getString(R.string.fly_title_permission_req),
                context.getString(R.string.fly_info_msg_contacts_permission_rationale)));

        contactPermission.put(228, new PermissionHelper.PermissionModel(Manifest.permission.CAMERA,
                context.getString(R.string.fly_title_permission_req),
                context.getString(R.string.fly_info_msg_camera_permission_rationale)));
        return contactPermission;
    }

    /**
     * Function is used to get the GPS permission
     *
     * @param context The context of the view.
     * @return map values of the permissions
     */
    public static Map<Integer, PermissionHelper.PermissionModel> getGPSPermission(final Context context) {
        Map<Integer, PermissionHelper.PermissionModel> contactPermission = new LinkedHashMap<>();
        contactPermission.put(229, new PermissionHelper.PermissionModel(Manifest.permission.ACCESS_FINE_LOCATION,
                context.getString(R.string.fly_title_permission_req),
                context.getString(R.string.fly_info_msg_access_fine_location_permission_rationale)));
        // Coarse location reuses the fine-location rationale string, so both entries show the same
        // explanation.
        contactPermission.put(230, new PermissionHelper.PermissionModel(Manifest.permission.ACCESS_COARSE_LOCATION,
                context.getString(R.string.fly_title_permission_req),
                context.getString(R.string.fly_info_msg_access_fine_location_permission_rationale)));
        return contactPermission;
    }
  }
