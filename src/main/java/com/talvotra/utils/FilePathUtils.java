/*
 * Root folder of the SDK's media files: the app's own folder on external storage, or its internal
 * files folder when no external storage is mounted.
 */
package com.talvotra.utils;

import android.content.Context;

import com.talvotra.api.ChatManager;

import java.io.File;

public final class FilePathUtils {

    private FilePathUtils() {
    }

    public static File getExternalStorage() {
        Context context = ChatManager.applicationContext;
        File root = context.getExternalFilesDir(null);
        return root != null ? root : context.getFilesDir();
    }
}
