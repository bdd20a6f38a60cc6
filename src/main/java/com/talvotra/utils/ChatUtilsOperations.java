/*
 * Message actions keyed by stored message ids, plus a generator for chat ids. copyOrShareMsg loads
 * each message from the database, puts text on the clipboard and starts a send intent for media.
 * The Random field is the only state and backs generateRandomString.
 */
package com.talvotra.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.contus.flycommons.LogMessage;
import com.talvotra.FlyDatabaseManager;
import com.talvotra.api.ChatManager;
import com.talvotra.model.Message;
import com.talvotra.model.MessageDetail;
import com.talvotra.views.CustomToast;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * ChatUtilsOperations class.
 */
public class ChatUtilsOperations {

    /**
     * Shared by every generateRandomString call on this instance.
     */
    private Random random = new Random();

    /**
     * Copy or Share text to the clipboard .
     *
     * @param msgIds  messageId
     * @param context context
     */
    public void copyOrShareMsg(List<String> msgIds, Context context) {
        // Any exception, for example a message id with no stored row, is only logged and ends
        // processing of the remaining ids.
        try {
            final StringBuilder cbText = new StringBuilder();
            Message message = null;
            MessageDetail messageDetail = null;
            for (int i = 0; i < msgIds.size(); i++) {
                message = FlyDatabaseManager.MESSAGE.getMessage(msgIds.get(i));
                messageDetail = message.getMsgBody();
                // The builder grows with every id, media captions included, so each clipboard
                // write holds the joined text of all messages up to that point.
                cbText.append(messageDetail.getMessage());
                if ((i != (msgIds.size() - 1))) {
                    cbText.append("\n");
                }
                if ("text".equals(message.getMsgType()) || "auto_text".equals(message.getMsgType())) {
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", cbText);
                    clipboard.setPrimaryClip(clip);
                    // The toast appears once, only if the first id is text, and its count is the
                    // number of ids, not of text messages.
                    if (i == 0) {
                        CustomToast.show(context, msgIds.size() + " " + "Text copied successfully to the clipboard");
                    }
                } else {
                    String type = message.getMsgType();
                    String path1 = messageDetail.getMedia().getLocalPath();
                    Intent mIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = FileProvider.getUriForFile(context, ChatManager.INSTANCE.getFileProviderAuthority(), new File(path1));
                    mIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mIntent.setType(type + "/*");
                    context.startActivity(mIntent);
                }

            }
        } catch (Exception e) {
            LogMessage.e("Contus Fly", e);
        }
    }

    /**
     * For generating Random Chat Id.
     *
     * @return randomchat Id.
     */

    public String generateRandomString() {
        String chatId = "Mobile";
        // The minus sign is dropped, e.g. -123 gives "Mobile-123", so 123 and -123 yield the same
        // id.
        String randomString = String.valueOf(random.nextInt()).replace("-", "");
        chatId = chatId + "-" + randomString;
        return chatId;
    }

}
