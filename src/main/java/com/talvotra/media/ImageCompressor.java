/*
 * Decodes an image file at a reduced sample size and scales it to the given size; optionally
 * writes the result as a JPEG.
 */
package com.talvotra.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.contus.flycommons.LogMessage;

import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCompressor {

    private ImageCompressor() {
    }

    /**
     * @param outputPath JPEG file written when saveToFile is true
     */
    public static Bitmap compressImageWithSize(String imagePath, float maxHeight, float maxWidth, String outputPath, boolean saveToFile) {
        int width = Math.max(1, Math.round(maxWidth));
        int height = Math.max(1, Math.round(maxHeight));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(imagePath, options);
        if (decoded == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (saveToFile) {
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)) return null;
            } catch (IOException e) {
                LogMessage.e(e);
                return null;
            }
        }
        return scaled;
    }
}
