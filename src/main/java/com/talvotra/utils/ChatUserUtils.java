/*
 * Helpers for incoming chat data: a storage-permission check, a builder for offline receipt
 * records, and the auto-download step for received media. mediaAutoDownload uses the permission
 * check to choose the stored download status. It then merges status and recall from the row
 * already in the database before saving. It starts the download only when writing is allowed.
 */
package com.talvotra.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.contus.flycommons.LogMessage;
import com.talvotra.AppUtils;
import com.talvotra.FlyDatabaseManager;
import com.talvotra.api.ChatManager;
import com.talvotra.api.FlyMessenger;
import com.talvotra.model.MediaDetail;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.talvotra.model.OfflineReceipt;

/** ChatUserUtils class. */
public class ChatUserUtils {

  private ChatUserUtils() {}

  /**
   * To check Write & Read external storage permission is allowed or not.
   *
   * @param context Context of the Application.
   * @param permission the permission to check.
   * @return boolean True or false.
   */
  public static boolean isWritePermissionAllowed(Context context, String permission) {
    final int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
    final boolean isAboveAndroid10 = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    // Returns true when the permission is granted, and always on SDK levels above Q (Android 10),
    // where the check result is ignored.
    return (permissionCheck == PackageManager.PERMISSION_GRANTED || isAboveAndroid10);
  }

  /**
   * Creation of OfflineReceipt.
   *
   * @param messageId the message id
   * @param doesReceivedReceiptAcknowledged received receipt acknowledged or not
   * @param doesSeenReceiptAcknowledged seen receipt acknowledged or not
   * @param jid the cureent user JID
   * @return OfflineReceipt
   * */
  public static OfflineReceipt getOfflineReceipt(
      String messageId,
      boolean doesReceivedReceiptAcknowledged,
      boolean doesSeenReceiptAcknowledged,
      String jid) {
    // Plain value holder with no validation, so null ids or jids are stored as given.
    final OfflineReceipt offlineReceipt = new OfflineReceipt();
    offlineReceipt.setMid(messageId);
    offlineReceipt.setDoesReceivedReceiptAcknowledged(doesReceivedReceiptAcknowledged);
    offlineReceipt.setDoesSeenReceiptAcknowledged(doesSeenReceiptAcknowledged);
    offlineReceipt.setToJid(jid);
    return offlineReceipt;
  }

  /**
   * Initiates media auto-download for the given message.
   *
   * @param msgItem Message whose media is downloaded.
   */
  public static void mediaAutoDownload(Message msgItem) {
    LogMessage.d("AUTO_DOWNLOAD", msgItem.getMid());
    // When offline nothing is changed, neither the media status nor the stored row.
    if (AppUtils.isNetConnected(ChatManager.applicationContext)) {

      MessageDetail msgDetail = msgItem.getMsgBody();
      MediaDetail mediaObj = msgDetail.getMedia();

      boolean isReadExternalStoragePermission =
          isWritePermissionAllowed(
              ChatManager.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Messages without media are left untouched, although the permission check above has already
      // run.
      if (mediaObj != null) {

        if (!isReadExternalStoragePermission) {
          // Download waits for the storage permission.
          mediaObj.setMediaDownloadStatus(5);
        } else {
          // Status 3 is stored when the download can start right away, in contrast to 5 above.
          mediaObj.setMediaDownloadStatus(3);
        }

        msgDetail.setMedia(mediaObj);

        msgItem.setMsgBody(msgDetail);
        // Status and recall come from the stored row so the update below does not overwrite them
        // with the incoming item's values; if no row exists, the item's own values are kept.
        Message chatMessageItem = FlyDatabaseManager.MESSAGE.getMessage(msgItem.getMid());
        if(chatMessageItem != null) {
          msgItem.setStatus(chatMessageItem.getStatus());
          msgItem.setRecall(chatMessageItem.getRecall());
        }
        FlyDatabaseManager.MESSAGE.updateMessage(msgItem);
        // The download starts only after the row is updated, so the saved status is already in
        // place for that message id.
        if (isReadExternalStoragePermission) {
          FlyMessenger.downloadMedia(msgItem.getMid());
        }
      }
    }
  }
}
