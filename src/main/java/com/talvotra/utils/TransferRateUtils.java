/*
 * Formats a rate given in bytes per second as text, with one decimal and the largest binary unit
 * that keeps the number below 1024, optionally in bits.
 */
package com.talvotra.utils;

import java.util.Locale;

public class TransferRateUtils {

    private static final long B = 1;
    private static final long KB = 1024;
    private static final long MB = 1024 * 1024;
    /**
     * The product 1073741824 still fits in an int before it is widened to long, so it does not
     * overflow.
     */
    private static final long GB = 1024 * 1024 * 1024;

    private TransferRateUtils() {
        // Prevent to instantiate the class.
    }

    public static String parseSpeed(double speed, boolean isBits) {
        // Bits are multiplied by eight before the unit is chosen; for example, 200 B/s as bits
        // becomes 1600, shown as "1.6 Kb /s".
        double speedBits = isBits ? speed * 8 : speed;
        if (speedBits < KB) {
            return String.format(Locale.getDefault(), isBits ? "%.1f b /s" : "%.1f B /s", speedBits);
        } else if (speedBits < MB) {
            return String.format(Locale.getDefault(), isBits ? "%.1f Kb /s" : "%.1f KB /s", speedBits / KB);
        } else if (speedBits < GB) {
            return String.format(Locale.getDefault(), isBits ? "%.1f Mb /s" : "%.1f MB /s", speedBits / MB);
        } else {
            return String.format(Locale.getDefault(), isBits ? "%.1f Gb /s" : "%.1f GB /s", speedBits / GB);
        }
    }



}
