/*
 * Decodes an image into a Bitmap from a content Uri, or from its file when the Uri cannot be
 * opened.
 */
package com.talvotra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.contus.flycommons.LogMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DecodeImageUtils {

    public Bitmap decodeStream(File file, Uri uri, Context context) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) return bitmap;
        } catch (IOException | SecurityException e) {
            LogMessage.e(e);
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
