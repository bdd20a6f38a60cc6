/*
 * Opens the system share chooser for chat media. Each local file is wrapped in a content URI from
 * the app's FileProvider authority so the receiving app can read it. One method shares the local
 * files of several stored messages in a single multi-item intent; the other shares one image path.
 * Any failure is logged and the share is dropped.
 */
package com.talvotra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.contus.flycommons.LogMessage;
import com.talvotra.FlyDatabaseManager;
import com.talvotra.api.ChatManager;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaShareUtils {

    public void shareMediaExternal(List<String> mids, Context context) {
        try {
            ArrayList<Uri> uriList = new ArrayList<>();
            for (String mid : mids) {
                Message message = FlyDatabaseManager.MESSAGE.getMessage(mid);
                MessageDetail messageDetail = message.getMsgBody();
                String path = messageDetail.getMedia().getLocalPath();
                // getUriForFile throws for a file outside the provider's configured paths, and the
                // catch below then abandons the whole batch, so nothing is shared.
                Uri uri = FileProvider.getUriForFile(context, ChatManager.INSTANCE.getFileProviderAuthority(), new File(path));
                uriList.add(uri);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A wildcard type is used because one batch can mix images, video, audio and other
            // files.
            shareIntent.setType("*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(shareIntent, "Share Media");
            // The chooser needs NEW_TASK because startActivity from a context that is not an
            // Activity, such as the application context, requires it.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception exception) {
            LogMessage.e("Contus Fly", exception);
        }
    }

    public void shareMediaExternal(Context context, String imagePath) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, ChatManager.INSTANCE.getFileProviderAuthority(), new File(imagePath));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Unlike the multi-item method, this one declares only image content.
            shareIntent.setType("image/*");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(shareIntent, "Share image");
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception exception) {
            LogMessage.e("Contus Fly", exception);
        }
    }
}
