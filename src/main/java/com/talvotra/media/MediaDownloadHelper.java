/*
 * Downloads one message's media file by binding to MediaDownloadService, giving it the message and
 * a unique local file name, and waiting for the service's local broadcast that carries the saved
 * path. The constructor starts the bind; downloadMediaFile either runs at once or, if binding has
 * not finished, is rerun from onServiceConnected. The response receiver matches broadcasts by file
 * name, then stops speed logging, reports the result through the MediaOperationsInterface's
 * completion listener, and unbinds and unregisters. File names are made unique by probing the
 * type-specific media folder on external storage, and cancellation resets and persists the media
 * progress.
 */
package com.talvotra.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.contus.flycommons.LogMessage;
import com.talvotra.FlyDatabaseManager;
import com.talvotra.api.ChatManager;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.talvotra.utils.FilePathUtils;
import com.talvotra.utils.SettingsUtil;
import com.talvotra.utils.TransferRateUtils;

import java.io.File;

/**
 * Helper to download the media file of a message through the
 * {@link MediaDownloadService} and report the result to the media operations callback.
 *
 */
public class MediaDownloadHelper {

    private static final String TAG = MediaDownloadHelper.class.getSimpleName();

    /**
     * Passed to TransferRateUtils.parseSpeed, so logged speeds are formatted with this value set
     * to false.
     */
    private static final boolean SHOW_SPEED_IN_BITS = false;

    private final MediaDetail mediaDetail;

    private final MessageDetail messageDetail;

    private final MediaOperationsInterface mediaOperationsInterface;
    /**
     * Set when downloadMediaFile is called before the service is bound. onServiceConnected checks
     * it to restart the download, and a successful start clears it.
     */
    private boolean notBoundedWhileExecuting = false;
    private MediaDownloadService mMediaDownloadService;
    private boolean mBound;
    private String fileName;
    private final Message message;
    private final SettingsUtil settingsUtil;
    /**
     * Static, so one measurer is shared by every helper instance. Each instance registers its own
     * listener on it and stops it when its own download finishes or is cancelled.
     */
    private static final TrafficSpeedMeasurer mTrafficSpeedMeasurer = new TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL);

    /**
     * Create instance with app context.
     *
     * @param message             Message object
     * @param mediaOperationsInterface callback object for the media operations
     */
    public MediaDownloadHelper(Message message, MediaOperationsInterface mediaOperationsInterface) {
        this.message = message;
        this.messageDetail = message.getMsgBody();
        this.mediaDetail = message.getMsgBody().getMedia();
        this.mediaOperationsInterface = mediaOperationsInterface;
        this.settingsUtil = new SettingsUtil();
        // The service field is always null here, so every new helper issues its own bind. The
        // connection field is already initialized because instance field initializers run before
        // the constructor body.
        if (mMediaDownloadService == null) {
            Intent intent = new Intent(ChatManager.applicationContext, MediaDownloadService.class);
            ChatManager.applicationContext.bindService(intent, mMediaUploadServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Holds the name chosen in downloadMediaFile. The response receiver compares incoming
     * broadcast ids against it, so it is null until a download actually starts.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /*
    Initializing the Service Connection
     */
    private final ServiceConnection mMediaUploadServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            MediaDownloadService.MediaDownloadBinder binder =(MediaDownloadService.MediaDownloadBinder)service;
            // Caches the service instance from the local binder and marks the helper as bound. If
            // a download was requested earlier, it is replayed now.
            mMediaDownloadService = binder.getService();
            mBound = true;
            // Resume a download that was requested before the service was bound
            if (notBoundedWhileExecuting) {
                downloadMediaFile();
            }
        }

        // Clearing the flag makes later downloadMediaFile calls defer again and makes
        // cancelDownload do nothing.
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mMediaDownloadService = null;
        }
    };

    /**
     * All helpers listen on the same action, so only the broadcast whose id equals this helper's
     * file name is handled. It is then fully torn down: speed measuring stops, the result is
     * reported, the service is unbound and the receiver unregisters itself.
     */
    private final BroadcastReceiver mMediaUploadResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String strAction = intent.getAction();

            if (strAction.equals("com.talvotra.broadcast.media_download_service")) {
                Log.e(TAG, "onReceive: " + strAction);
                // response received from the download service
                String fileId = intent.getStringExtra("com.talvotra.ID_media_download_service_data_extra");
                if (fileId != null) {
                    if (fileId.equals(getFileName())) {
                        mTrafficSpeedMeasurer.removeListener(iTrafficSpeedListener);
                        mTrafficSpeedMeasurer.stopMeasuring();
                        // The response extra is the local path of the saved file. onPostExecute
                        // treats null or empty as a failed download.
                        String response = intent.getStringExtra("com.talvotra.media_download__service_data_extra");
                        Log.d(TAG, "media upload response: " + fileId + " " + response);
                        onPostExecute(response);
                        ChatManager.applicationContext.unbindService(mMediaUploadServiceConnection);
                        mBound = false;
                        LocalBroadcastManager.getInstance(ChatManager.applicationContext).unregisterReceiver(mMediaUploadResponseReceiver);
                    }
                }
            }
        }
    };

    /**
     * Formats the up- and down-stream rates and only logs them. Nothing is reported to the
     * completion listener.
     */
    private final ITrafficSpeedListener iTrafficSpeedListener = (upStream, downStream) -> {
        Handler handler = new Handler();
        handler.post(() -> {
            String upStreamSpeed = TransferRateUtils.parseSpeed(upStream, SHOW_SPEED_IN_BITS);
            String downStreamSpeed = TransferRateUtils.parseSpeed(downStream, SHOW_SPEED_IN_BITS);
            LogMessage.e(TAG, "checkConnectivityStatus UpStreamSpeed String: " + upStreamSpeed + "\ndownStreamSpeed" + downStreamSpeed);
        });
    };


    /**
     * Start downloading the media file through the download service.
     * If the service is not bound yet, the download starts once it is bound.
     */
    public void downloadMediaFile() {
        // A missing or empty remote file URL cannot be downloaded, so the else branch immediately
        // reports status 5.
        if (mediaDetail != null && mediaDetail.getFileUrl() != null && !mediaDetail.getFileUrl().isEmpty()) {
            if (!mBound) {
                // Returns without side effects. onServiceConnected calls this method again once
                // binding completes.
                notBoundedWhileExecuting = true;
                Log.d(TAG, "Service not bounded, retry on bounded");
                return;
            }
            // The receiver is registered before the service starts, so a fast response broadcast
            // is not missed.
            LocalBroadcastManager.getInstance(ChatManager.applicationContext).registerReceiver(mMediaUploadResponseReceiver, new IntentFilter("com.talvotra.broadcast.media_download_service"));
            // The stored file URL is appended as a single encoded path segment to the upload
            // endpoint. For example, a file URL "abc.jpg" becomes the endpoint followed by
            // "/abc.jpg".
            String url = Uri.parse(MediaUploadHelper.UPLOAD_ENDPOINT).buildUpon().appendPath(mediaDetail.getFileUrl()).build().toString();
            notBoundedWhileExecuting = false;
            String mFileName = getFileName(url);
            Log.d(TAG, "media downloading: " + mFileName);
            // Stored before the service starts because the receiver matches the response by this
            // name.
            setFileName(mFileName);
            mMediaDownloadService.setMediaOperationsInterface(mediaOperationsInterface);
            mMediaDownloadService.downloadMediaFile(message, mFileName);

            mTrafficSpeedMeasurer.registerListener(iTrafficSpeedListener);
            mTrafficSpeedMeasurer.startMeasuring();
        } else {
            mediaOperationsInterface.getMediaCompletionListener().onMediaOperationCompleted(mediaOperationsInterface.getMessage(), messageDetail, 5);
            ChatManager.applicationContext.unbindService(mMediaUploadServiceConnection);
            mBound = false;
            Log.e(TAG, "downloadMediaFile: File Token is empty");
        }
    }

    /**
     * Method to get FileName to Store the media in dir
     *
     * @param url file Name
     * @return returns the file name
     */
    public String getFileName(String url) {
        // The url parameter is used only when the media has no original name. With a name like
        // "/x/trip.photo.jpg", the directories are dropped, the name splits at the last dot into
        // "trip.photo" and ".jpg", and the result is "trip.photo.jpg", or "trip.photo-1.jpg" if
        // that file already exists.
        String fileOriginalName = messageDetail.getMedia().getFileName();
        if (fileOriginalName != null) {
            fileOriginalName = new File(fileOriginalName).getName();
        }
        if (fileOriginalName != null && !fileOriginalName.isEmpty()) {
            int dotIndex = fileOriginalName.lastIndexOf('.');
            String name = dotIndex >= 0 ? fileOriginalName.substring(0, dotIndex) : fileOriginalName;
            String ext = dotIndex >= 0 ? fileOriginalName.substring(dotIndex) : "";
            // Base names of 50 or more characters are cut to their first 50; the extension is kept
            // in full.
            if (name.length() >= 50) {
                name = name.substring(0, 50);
            }
            return (fileNameGenerator(name, ext, 0) + ext);
        } else {
            // Without an original name, the last URL segment is used as is. It gets a leading "."
            // when media is not saved to the gallery, which makes it a hidden file name.
            return (settingsUtil.shouldSaveToGallery() ? "" : ".") +
                    url.substring(url.lastIndexOf('/') + 1);
        }
    }

    /**
     * Method to set the file name if file already exists
     *
     * @param name       file name
     * @param ext        file etension
     * @param startValue initial count
     * @return return unique file name
     */
    private String fileNameGenerator(String name, String ext, int startValue) {
        // Recursive probe: 0 yields the bare name, then "-1", "-2" and so on, until no file with
        // that name and extension exists. Recursion depth equals the number of existing copies.
        String nameCheck = ((startValue == 0) ? name : name + "-" + startValue);
        if (checkIfFileIsPresentInDir(nameCheck, ext)) {
            startValue++;
            return fileNameGenerator(name, ext, startValue);
        } else {
            return nameCheck;
        }
    }

    /**
     * Pause the download on network failure, otherwise cancel it
     */
    public void cancelDownload(boolean isNetworkFailure) {
        // Does nothing if the service is not bound. A network failure pauses the transfer and
        // reports onMediaDownloadCancel with status 5. Any other cancel stops the task and goes
        // through onCancelled, which is also the only path here that stops speed measuring.
        if (mBound) {
            if (isNetworkFailure) {
                mMediaDownloadService.pauseDownloadFiles(fileName);
                mediaOperationsInterface.getMediaCompletionListener().onMediaDownloadCancel(mediaOperationsInterface.getMessage(), messageDetail, 5);
            } else {
                mMediaDownloadService.cancelTask(fileName);
                onCancelled();
                LocalBroadcastManager.getInstance(ChatManager.applicationContext).unregisterReceiver(mMediaUploadResponseReceiver);
                ChatManager.applicationContext.unbindService(mMediaUploadServiceConnection);
                mBound = false;
            }
        }
    }

    /**
     * On Execute backGround task.
     *
     * @param localPath Local File path
     */
    protected void onPostExecute(String localPath) {
        Log.e(TAG, "onPostExecute: " + localPath);
        // A null or empty path reports status 5 and leaves the task and local path unchanged.
        if (TextUtils.isEmpty(localPath)) {
            mediaOperationsInterface.getMediaCompletionListener().onMediaOperationCompleted(mediaOperationsInterface.getMessage(), messageDetail, 5);
        } else {
            mediaDetail.setLocalPath(localPath);
            mediaOperationsInterface.getMediaCompletionListener().onMediaOperationCompleted(mediaOperationsInterface.getMessage(), messageDetail, 4);
            // The media scanner broadcast indexes the new file so it can appear in gallery apps.
            // The download task is cleared only on this success path.
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri fileContentUri = Uri.fromFile(new File(localPath));
            mediaScannerIntent.setData(fileContentUri);
            ChatManager.applicationContext.sendBroadcast(mediaScannerIntent);
            mediaOperationsInterface.clearDownloadTask();
        }
    }


    /**
     * On Cancelled backGround task.
     */
    protected void onCancelled() {
        // Progress and transferred bytes are reset to 0. A sent message gets upload status 0 and a
        // received one gets download status 5, and the change is persisted before the listener is
        // told.
        mTrafficSpeedMeasurer.removeListener(iTrafficSpeedListener);
        mTrafficSpeedMeasurer.stopMeasuring();
        // The null check guards only the database reset; the status 5 callback below fires either
        // way.
        if (mediaOperationsInterface.getMessage() != null) {
            // cancel the progress in db
            messageDetail.getMedia().setProgressStatus(0L);
            messageDetail.getMedia().setDataTransferred(0L);
            // cancel the upload case update the upload status [idle] on cancelling
            if (message != null && message.getIsSender()) {
                messageDetail.getMedia().setMediaUploadStatus(0);

            } else {
                messageDetail.getMedia().setMediaDownloadStatus(5);
            }
            FlyDatabaseManager.MESSAGE_DETAIL.updateMediaDetails(messageDetail.getMedia());
        }
        mediaOperationsInterface.getMediaCompletionListener().onMediaOperationCompleted(mediaOperationsInterface.getMessage(), messageDetail, 5);
    }

    /**
     * this method is used to get the folder name based on  messageType
     */
    private String getFolderName(String messageType, String file) {
        // Returns a path under the given base: a type folder plus a subfolder named "Sent" for own
        // messages, or the media folder name otherwise. For example, an incoming image saved to
        // the gallery with folder name F gives base + "Image/F Images". Images and videos get a
        // leading "." on that subfolder when not saved to the gallery, and unknown types return an
        // empty string.
        String folderName = "";
        String mFile = mediaOperationsInterface.getMessage().getIsSender() ? "Sent" : ChatManager.getMediaFolderName();
        if (messageType.equalsIgnoreCase("image")) {
            folderName = settingsUtil.shouldSaveToGallery() ? file + "Image" +
                    File.separator + mFile + " " + "Images" : file + "Image" +
                    File.separator + "." + mFile + " " + "Images";

        } else if (messageType.equalsIgnoreCase("audio")) {
            folderName = file + "Audio" + File.separator + mFile + " " + "Audio";

        } else if (messageType.equalsIgnoreCase("video")) {
            folderName = settingsUtil.shouldSaveToGallery() ? file + "Video" + File.separator + mFile + " " + "Videos" : (file + "Video" +
                    File.separator + "." + mFile + " " + "Videos");

        } else if (messageType.equalsIgnoreCase("file")) {
            folderName = file + "File" + File.separator + mFile + " " + "Files";

        }
        return folderName;
    }

    /**
     * Method to check if file already exists
     *
     * @param fileName name of the file to de downloaded
     * @param ext      extension of the file to be downloaded
     * @return return true if file with same name exists
     */
    public boolean checkIfFileIsPresentInDir(String fileName, String ext) {
        String messageType = messageDetail.getMessageType();
        // The base is external storage plus the media folder name. The type folder from
        // getFolderName is appended to it, then the candidate name and extension, and only
        // existence on disk is checked.
        String file = FilePathUtils.getExternalStorage() + File.separator + ChatManager.getMediaFolderName() + File.separator;
        String formatDirectory = getFolderName(messageType, file);
        String path = formatDirectory + "/" + fileName + ext;
        File uniqueFile = new File(path);
        return uniqueFile.exists();
    }
}
