/*
 * Drives the upload and download of one chat message's media. Each upload method fills the one
 * shared MediaUploadHelper with the file, message id, recipient, multipart chat type, media
 * format, file name and an encoded thumbnail, then calls uploadMedia. The helper reports back
 * through the OnUploadCompleted callbacks below, which update the message's MediaDetail and
 * forward to the MediaCompletionListener. Downloads create a MediaDownloadHelper that reaches back
 * into this object through MediaOperationsInterface, and cancelUpload stops whichever task is
 * running, preferring an active upload.
 */
package com.talvotra.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.renderscript.RenderScript;
import android.util.Base64;
import android.util.Log;

import com.contus.flycommons.LogMessage;
import com.talvotra.api.ChatManager;
import com.talvotra.api.utils.ImageUtils;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.talvotra.utils.DecodeImageUtils;
import com.talvotra.utils.RSBlurProcessor;
import com.talvotra.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import kotlin.Pair;

/**
 * <p>
 * MediaOperation supports  uploading  and downloading of  media.
 * </p>
 *
 */

public class MediaOperation implements MediaUploadHelper.OnUploadCompleted, MediaOperationsInterface {

    /**
     * Created once in the constructor and reused by every upload method, so each upload call
     * overwrites the settings left by the previous one.
     */
    private MediaUploadHelper mediaUploadHelper;
    private Context context;
    private MediaCompletionListener mediaListener;
    /**
     * Null until downloadFileFromServer runs and again after clearDownloadTask, which is why
     * cancelUpload checks it before use.
     */
    private MediaDownloadHelper mediaDownloadHelper;
    /**
     * Source of the message id, chat type and fallback recipient, and the object whose MediaDetail
     * is updated when results arrive; uploadVideo takes its id and chat type from its own
     * parameter instead.
     */
    private Message message;
    /**
     * Set to true only when cancelUpload cancels a download, and never reset in this class.
     */
    private boolean isTaskCanceled = false;
    /**
     * Running byte total summed across progress callbacks; reset to zero only when an upload is
     * cancelled for a network failure.
     */
    private long progressValue = 0;

    /**
     * Constructor for Media Task to perform operations.
     *
     * @param context Context instance is received on the media task to perform operations.
     * @param msg     Chat Message instance is received on the media task to perform operations.
     */
    public MediaOperation(Context context, Message msg, MediaCompletionListener mediaCompletionListener) {
        this.context = context;
        this.message = msg;
        this.mediaListener = mediaCompletionListener;
        mediaUploadHelper = new MediaUploadHelper();
        // Registering this object routes the helper's completion, compression, copy and progress
        // events to the callback methods below.
        mediaUploadHelper.setUploadTaskCompletedListener(this);
    }

    /**
     * On upload image, multi part media uploading sequence is
     * set and triggers to media upload helper class. Before media upload sequence, media local path
     * is validated. If the media information is valid then the encoded base 64 image of the media selected
     * is also constructed.
     *
     * @param msgdetail Message body model parse sequence is applied on the received message detail instance.
     */

    public void uploadImage(MessageDetail msgdetail) {
        try {
            String encodedString;
            MediaDetail media = msgdetail.getMedia();
            File uploadBitmapFile;
            // A null local path becomes empty, and an empty path skips the upload without
            // notifying the listener.
            String filePath = Utils.returnEmptyStringIfNull(media.getLocalPath());
            if (!filePath.isEmpty()) {
                uploadBitmapFile = new File(filePath);
                // Any exception here or in the setters lands in the catch below, so nothing is
                // uploaded and the listener is told status 0.
                encodedString = getThumbImage(filePath);
                mediaUploadHelper.setFileToBeUploaded(uploadBitmapFile);
                mediaUploadHelper.setMessageId(message.getMid());
                mediaUploadHelper.setFileName(mediaUploadHelper.getFileName(MediaUploadHelper.MediaFormat.IMAGE));
                mediaUploadHelper.setType("image");
                setMediaMultipartType(message.getChatType(), mediaUploadHelper);
                // The same recipient value, either the multiple-share JID list or the chat user,
                // is set as both user and JID.
                mediaUploadHelper.setToUser(checkForQuickShareAndReturnJID(media));
                mediaUploadHelper.setToUserJid(checkForQuickShareAndReturnJID(media));
                mediaUploadHelper.setMediaType(uploadBitmapFile, MediaUploadHelper.MediaFormat.IMAGE);
                mediaUploadHelper.setEnCodedImage(encodedString);
                // Started only after every setter has run; the outcome arrives later through
                // onApiResponse.
                mediaUploadHelper.uploadMedia();
            }

        } catch (Exception e) {
            LogMessage.e("Contus Fly", e);
            mediaListener.onMediaOperationCompleted(message, msgdetail, 0);
        }

    }

    /**
     * Builds the Base64 JPEG thumbnail: sizes the image through
     * ImageUtils.getMobileWidthAndHeight, blurs it when supported, compresses it at quality 75 and
     * encodes it; a null or empty path returns an empty string.
     */
    public String getThumbImage(String filePath) {
        String encodedString;
        filePath = Utils.returnEmptyStringIfNull(filePath);
        if(!filePath.isEmpty())
        {
            Bitmap scaledBitmap;
            File sourceFile = new File(filePath);
            // When the path starts with "content", the string is parsed as a Uri and
            // decoded through DecodeImageUtils, then scaled in memory; other paths go to
            // ImageCompressor.
            if (filePath.startsWith("content")) {
                Uri selectedImage = Uri.parse(filePath);
                DecodeImageUtils decodeImageUtils = new DecodeImageUtils();
                Bitmap actualImage = decodeImageUtils.decodeStream(sourceFile, selectedImage, context);
                // The pair's first value is used as the width and its second as the height, in
                // that order for createScaledBitmap.
                Pair<Integer, Integer> pair = ImageUtils.INSTANCE.getMobileWidthAndHeight(actualImage.getWidth(),
                        actualImage.getHeight());
                scaledBitmap = Bitmap.createScaledBitmap(actualImage, pair.getFirst(), pair.getSecond(), true);

            } else {
                try {
                    // The region decoder is used here only to read the image's width and height.
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(filePath, false);
                    Pair<Integer, Integer> pair = ImageUtils.INSTANCE.getMobileWidthAndHeight(bitmapRegionDecoder.getWidth(), bitmapRegionDecoder.getHeight());
                    bitmapRegionDecoder.recycle();
                    // The pair is passed as second then first, the reverse of the
                    // createScaledBitmap call above; keep each call's order when changing either.
                    scaledBitmap = ImageCompressor.compressImageWithSize(filePath, pair.getSecond(), pair.getFirst(), "", false);
                } catch (IOException ioException) {
                    LogMessage.e(ioException);
                    // When the file can't be opened for its dimensions, fixed sizes are passed in
                    // the same argument positions.
                    scaledBitmap = ImageCompressor.compressImageWithSize(filePath, 81.6F, 61.2F, "", false);
                }
            }


            // Applied after both branches, so every thumbnail is blurred when the device supports
            // it.
            scaledBitmap = getBlurOverlaidImage(scaledBitmap);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compression writes into memory only; toByteArray returns a copy, so resetting the
            // stream afterwards leaves byteFormat intact.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] byteFormat = baos.toByteArray();
            // Here we convert Java Byte Format to Base64 Encoded String.
            baos.reset();
            // Base64.DEFAULT wraps the output with line breaks.
            encodedString = Base64.encodeToString(byteFormat, Base64.DEFAULT);
        }else{
            encodedString = "";
        }
        return encodedString;
    }

    /**
     * Sets media type, chat, broadcast or groupchat for performing multi part media upload.
     *
     * @param type             media type whether chat, broadcast or groupchat
     * @param mediaUploadHelper media upload helper adapter class instance
     */

    private void setMediaMultipartType(String type, MediaUploadHelper mediaUploadHelper) {
        // A null chat type throws NullPointerException here, caught by the calling upload method;
        // any value other than "groupchat" or "broadcast" is treated as CHAT.
        switch (type) {
            case "groupchat":
                mediaUploadHelper.setMultiPartType(MediaUploadHelper.MultiPartType.GROUPCHAT);
                break;
            case "broadcast":
                mediaUploadHelper.setMultiPartType(MediaUploadHelper.MultiPartType.BROADCAST);
                break;
            default:
                mediaUploadHelper.setMultiPartType(MediaUploadHelper.MultiPartType.CHAT);
                break;
        }
    }


    /**
     * Creates the RenderScript from ChatManager.applicationContext rather than the context field;
     * when RSBlurProcessor.IS_BLUR_SUPPORTED is false the same bitmap is returned unchanged.
     */
    private Bitmap getBlurOverlaidImage(Bitmap compressBitmap) {
        Bitmap blurredBitmap;
        if (RSBlurProcessor.IS_BLUR_SUPPORTED) {
            RenderScript rsScript = RenderScript.create(ChatManager.applicationContext);
            blurredBitmap = RSBlurProcessor.blur(compressBitmap, rsScript, 0.1f, 5);
        } else {
            blurredBitmap = compressBitmap;
        }
        return blurredBitmap;
    }


    /**
     * On video upload, video file upload based on multi part media will be
     * set and triggered to media upload helper class.
     *
     * @param message message instance
     */
    public void uploadVideo(Message message, MessageDetail msgdetail) {
        // Unlike uploadImage, no thumbnail is generated and the local path is not checked, so a
        // null path throws and is caught below.
        MediaDetail media;
        try {
            media = msgdetail.getMedia();
            File videoSdcard = new File(media.getLocalPath());
            mediaUploadHelper.setFileToBeUploaded(videoSdcard);
            mediaUploadHelper.setMessageId(message.getMid());
            mediaUploadHelper.setType("video");
            mediaUploadHelper.setToUser(checkForQuickShareAndReturnJID(media));
            mediaUploadHelper.setToUserJid(checkForQuickShareAndReturnJID(media));
            mediaUploadHelper.setFileName(mediaUploadHelper.getFileName(MediaUploadHelper.MediaFormat.VIDEO));
            setMediaMultipartType(message.getChatType(), mediaUploadHelper);
            mediaUploadHelper.setMediaType(videoSdcard, MediaUploadHelper.MediaFormat.VIDEO);
            // Reuses the thumbnail already stored on the media detail.
            mediaUploadHelper.setEnCodedImage(msgdetail.getMedia().getThumbImage());
            mediaUploadHelper.uploadMedia();

        } catch (Exception nullExption) {
            LogMessage.e("Contus Fly", nullExption);
        }
    }

    /**
     * Audio media is uploaded in a multi part form upload. Audio file is prepared
     * to upload and multi part upload is triggered.
     *
     * @param msgdetail message body model of the audio message.
     */
    public void uploadAudio(MessageDetail msgdetail) {
        MediaDetail audioDetail;
        try {
            audioDetail = msgdetail.getMedia();
            File uploadedAudioFile = new File(audioDetail.getLocalPath());
            mediaUploadHelper.setFileToBeUploaded(uploadedAudioFile);
            mediaUploadHelper.setType("audio");
            setMediaMultipartType(message.getChatType(), mediaUploadHelper);
            mediaUploadHelper.setMessageId(message.getMid());
            mediaUploadHelper.setToUser(checkForQuickShareAndReturnJID(audioDetail));
            mediaUploadHelper.setToUserJid(checkForQuickShareAndReturnJID(audioDetail));
            mediaUploadHelper.setMediaType(uploadedAudioFile, MediaUploadHelper.MediaFormat.AUDIO);
            mediaUploadHelper.setFileName(mediaUploadHelper.getFileName(MediaUploadHelper.MediaFormat.AUDIO));
            // Audio carries no thumbnail, so an empty string is sent.
            mediaUploadHelper.setEnCodedImage("");
            mediaUploadHelper.uploadMedia();

        } catch (Exception e) {
            LogMessage.e("Contus Fly", e);
        }
    }

    /**
     * Starts a multi part file upload for a chat, group or broadcast message.
     *
     * @param msgdetail message body model of the file message.
     */
    public void uploadFile(MessageDetail msgdetail) {
        MediaDetail media;
        try {
            media = msgdetail.getMedia();
            File uploadedFile = new File(media.getLocalPath());
            mediaUploadHelper.setFileToBeUploaded(uploadedFile);
            mediaUploadHelper.setType("file");
            mediaUploadHelper.setMessageId(message.getMid());
            setMediaMultipartType(message.getChatType(), mediaUploadHelper);
            // TEXTFILE is the format used for every generic file upload.
            mediaUploadHelper.setMediaType(uploadedFile, MediaUploadHelper.MediaFormat.TEXTFILE);
            mediaUploadHelper.setFileName(mediaUploadHelper.getFileName(MediaUploadHelper.MediaFormat.TEXTFILE));
            mediaUploadHelper.setToUser(checkForQuickShareAndReturnJID(media));
            mediaUploadHelper.setToUserJid(checkForQuickShareAndReturnJID(media));
            mediaUploadHelper.setEnCodedImage("");
            mediaUploadHelper.uploadMedia();
        } catch (Exception e) {
            LogMessage.e("Contus Fly", e);
        }
    }

    /**
     * Cancels the running upload task, or else the running download task.
     */
    public void cancelUpload(boolean isNetworkFailure) {
        // An active upload takes priority, so a download is cancelled only when nothing is
        // uploading.
        if (mediaUploadHelper.isUploading()) {
            if (isNetworkFailure) {
                // Only a network failure clears the byte total, so a retried upload counts from
                // zero, while a plain cancel keeps it.
                progressValue = 0;
            }
            mediaUploadHelper.cancelUpload(isNetworkFailure);
        } else if (null != mediaDownloadHelper) {
            isTaskCanceled = true;
            mediaDownloadHelper.cancelDownload(isNetworkFailure);
        }
    }

    /**
     * On start download files from the server it triggers media download helper manager.
     *
     * @param message the message whose media is downloaded
     */
    public void downloadFileFromServer(Message message) {
        // Attaches the DAO session to the passed message before the helper uses it.
        message.__setDaoSession(ChatManager.getDaoSession());
        // Each call replaces any earlier download helper without cancelling it.
        mediaDownloadHelper = new MediaDownloadHelper(message, this);
        mediaDownloadHelper.downloadMediaFile();
    }

    @Override
    public boolean isTaskCancelled() {
        // Reports true once a download has been cancelled through cancelUpload.
        return isTaskCanceled;
    }

    @Override
    public MediaCompletionListener getMediaCompletionListener() {
        return mediaListener;
    }

    @Override
    public MediaUploadHelper getMediaUploadHelper() {
        return mediaUploadHelper;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * Clears the download task.
     */
    @Override
    public void clearDownloadTask() {
        // After this, cancelUpload can no longer reach the finished download.
        mediaDownloadHelper = null;
    }

    @Override
    public void onApiResponse(String url, String fileSize, String encodedImage, String groupProfileId, String encryptionKey) {
        try {
            MediaDetail media;
            MessageDetail msgDetail = message.getMsgBody();
            media = msgDetail.getMedia();
            if (!url.isEmpty()) {
                LogMessage.v(MediaUploadHelper.TAG, "#chat#group#media Task Completed::::true");
                media.setFileUrl(url);
                // A size that isn't a number throws NumberFormatException, caught below, so the
                // listener is never notified; a null url fails the same way.
                media.setFileSize(Long.valueOf(fileSize));
                media.setThumbImage(encodedImage);
                media.setMediaUploadStatus(2);
                media.setFileKey(encryptionKey);
                mediaListener.onMediaOperationCompleted(message, msgDetail, 2);

            } else {
                mediaListener.onMediaOperationCompleted(message, msgDetail, 0);
            }

        } catch (Exception e) {
            LogMessage.e(e);
        }


    }

    @Override
    public void onMediaCompressed(String uri, String localPath) {
        // Both parameters are ignored; the helper's compressed file and the message's current
        // local path are passed instead.
        mediaListener.onMediaCompressed(message, mediaUploadHelper.getFileCompressedToBeSaved(), message.getMsgBody().getMedia().getLocalPath());
    }

    @Override
    public void copyMediaFileCompleted(String localPath) {

        try {
            // The path is stored before notifying, so the listener sees the new local path.
            message.getMsgBody().getMedia().setLocalPath(localPath);
            mediaListener.copyMediaFileCompleted(message);
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }

    @Override
    public void onMediaBeginUpload() {
        mediaListener.onMediaBeginUpload(message);
    }

    @Override
    public void onUploadProgressChanged(long progress, long mContentLength) {
        try {
            progressValue = progressValue + progress;
            int percentage = 0;
            if (0 != progressValue && 0 != mContentLength) {
                percentage = (int) (progressValue * 100.0 / mContentLength);

            }
            Log.d("Contus Fly", "Percentage : " + percentage);
            mediaListener.onMediaUploadProgressChanged(message, percentage);
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }


    /**
     * Returns the JIDs to share with for a multiple share, otherwise the chat user of the message.
     *
     * @param mediaDetail media detail of the message.
     */
    private String checkForQuickShareAndReturnJID(MediaDetail mediaDetail) {
        // A multiple share returns the media's JID list for sharing; otherwise the chat user of
        // the message field is used.
        if (mediaDetail.isMultipleShare()) {
            return mediaDetail.getUsersJIDForShare();
        }
        return message.getChatUser();

    }


}
