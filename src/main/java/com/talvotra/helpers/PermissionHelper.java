/*
 * Asks the user for the runtime permissions in a map of request codes to PermissionModel. Those
 * already granted are skipped; the rest are requested together under the first missing entry's
 * request code, after a dialog with its title and rationale when Android asks for one. The
 * callback hears at once when nothing is missing.
 */
package com.talvotra.helpers;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvotra.activities.FlyBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionHelper {

    private final FlyBaseActivity activity;
    private Map<Integer, PermissionModel> permissionMap;
    private PermissionCallback callback;

    public PermissionHelper(FlyBaseActivity activity) {
        this.activity = activity;
    }

    public void setPermissionMap(Map<Integer, PermissionModel> permissionMap) {
        this.permissionMap = permissionMap;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void startCheckingPermission() {
        List<String> missing = new ArrayList<>();
        Map.Entry<Integer, PermissionModel> first = null;
        for (Map.Entry<Integer, PermissionModel> entry : permissionMap.entrySet()) {
            if (ContextCompat.checkSelfPermission(activity, entry.getValue().permission) != PackageManager.PERMISSION_GRANTED) {
                if (first == null) first = entry;
                missing.add(entry.getValue().permission);
            }
        }
        if (first == null) {
            if (callback != null) callback.onPermissionGranted();
            return;
        }
        String[] permissions = missing.toArray(new String[0]);
        int requestCode = first.getKey();
        PermissionModel model = first.getValue();
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, model.permission)) {
            new AlertDialog.Builder(activity).setTitle(model.title).setMessage(model.rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, permissions, requestCode))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * One permission with the title and rationale to show for it.
     */
    public static class PermissionModel {
        final String permission;
        final String title;
        final String rationale;

        public PermissionModel(String permission, String title, String rationale) {
            this.permission = permission;
            this.title = title;
            this.rationale = rationale;
        }
    }

    /**
     * Told when every permission of the map is granted.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
    }
}
