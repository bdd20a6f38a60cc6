/*
 * Blurs a bitmap with RenderScript's intrinsic blur, run the given number of times. RenderScript is
 * deprecated from Android 12 (API 31) on, so blurring is offered only below it.
 */
package com.talvotra.utils;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public final class RSBlurProcessor {

    public static final boolean IS_BLUR_SUPPORTED = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

    private RSBlurProcessor() {
    }

    /**
     * @param radius     blur radius in pixels, 0 < radius <= 25
     * @param iterations how many times the blur runs
     */
    public static Bitmap blur(Bitmap bitmap, RenderScript renderScript, float radius, int iterations) {
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Allocation input = Allocation.createFromBitmap(renderScript, output);
        Allocation result = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setRadius(radius);
        for (int i = 0; i < iterations; i++) {
            script.setInput(input);
            script.forEach(result);
            Allocation blurred = result;
            result = input;
            input = blurred;
        }
        input.copyTo(output);
        input.destroy();
        result.destroy();
        script.destroy();
        return output;
    }
}
