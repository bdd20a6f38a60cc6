/*
 * Starts the device camera app to record a video into an app-owned media folder and returns the
 * target file so the caller can use it once the recording result comes back. The file path comes
 * from getSentParentPath, and the camera app is given a FileProvider URI for it. getPath builds
 * the matching folder path without the "Sent" part.
 */
package com.talvotra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.contus.flycommons.FileCryptLib;
import com.contus.flycommons.LogMessage;
import com.contus.flycommons.Prefs;
import com.contus.flycommons.SharedPreferenceManager;
import com.talvotra.R;
import com.talvotra.api.ChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A utility class for Video Recording.
 * <br><br>
 * <b>Note:</b> All Activities related to <code>VideoRecUtils</code> is implemented in this class
 */
public class VideoRecUtils {

    /**
     * Create instance for Log.
     */
    private static final String TAG = VideoRecUtils.class.getSimpleName();

    /**
     * Method to hide the default constructor for VideoRecUtils class.
     */
    private VideoRecUtils() {

    }

    /**
     * Saving the recorded Video into the default memory storage (Media folder).
     *
     * @param activity    the object of the calling activity.
     * @param videoFolder the folder name under the media folder
     * @return the videofile
     */
    public static File dispatchTakeVideoIntent(final Activity activity, String videoFolder) {
        // The second-level timestamp names the file, so two recordings started in the same second
        // get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        //Save the videos into the Parent/Sent folder
        File videoFile = new File(getSentParentPath(videoFolder), timeStamp + ".mp4");
        // Creates the Sent folder and any missing parents; the boolean result of mkdirs is not
        // checked.
        videoFile.getParentFile().mkdirs();
        // The authority from ChatManager must match a FileProvider declared by the app, or
        // getUriForFile throws.
        Uri videouri = FileProvider.getUriForFile(
                activity,
                ChatManager.INSTANCE.getFileProviderAuthority(),
                videoFile);

        Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intentVideo.putExtra(MediaStore.EXTRA_OUTPUT, videouri);
        //Start video recording by default with high quality.
        intentVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The "videoLimit" preference is parsed as seconds; a missing or non-numeric value throws
        // NumberFormatException before the camera app starts.
        intentVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
                Integer.parseInt(SharedPreferenceManager.instance.getString("videoLimit")));
        intentVideo.putExtra("android.intent.extra.screenOrientation", 1);
        // Request code 3 is what the calling activity's onActivityResult must check for.
        activity.startActivityForResult(intentVideo, 3);

        return videoFile;
    }

    /**
     * Get the Sent Parent Path.
     *
     * @param folderName the folder name under the media folder
     * @return the sent parent path.
     */
    public static String getSentParentPath(final String folderName) {
        // Path layout: external storage root, then media folder name, then folderName, then
        // "Sent".
        return FilePathUtils.getExternalStorage() + File.separator + ChatManager.getMediaFolderName() + File.separator + folderName + File.separator + "Sent";

    }

    /**
     * <P>
     * Method to get the file path of the given folder under the media folder.
     * </P>
     *
     * @param context    the context.
     * @param folderName the folder name under the media folder
     * @return the path.
     */
    public static String getPath(final Context context, final String folderName) {

        // Logs the app name on each call; the returned path is the same as getSentParentPath but
        // without the "Sent" folder.
        LogMessage.i(TAG, context.getString(R.string.app_name));
        return FilePathUtils.getExternalStorage() + File.separator + ChatManager.getMediaFolderName() + File.separator + folderName;
    }

    /**
     * Encrypts a file for upload with the SHA-256 of the given key and the stored i_vector, as
     * MediaDownloadService decrypts it, into a temporary file in the cache folder.
     *
     * @return the encrypted copy, or null when it could not be written
     */
    public static File encryptToUploadFile(File file, String key) {
        try {
            FileCryptLib cryptLib = new FileCryptLib();
            byte[] encrypted = cryptLib.encryptFile(Files.readAllBytes(file.toPath()),
                    cryptLib.getSHA256(key, 32), Prefs.getString("i_vector"));
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            File encryptedFile = File.createTempFile("upload", dot >= 0 ? name.substring(dot) : null,
                    ChatManager.applicationContext.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(encryptedFile)) {
                out.write(encrypted);
            }
            return encryptedFile;
        } catch (Exception e) {
            LogMessage.e(TAG, "encryptToUploadFile: " + e);
            return null;
        }
    }
}
