/*
 * Turns a byte count into readable text in B, KB, MB or GB, stepping by 1024.
 */
package com.bravonia.uavpilot.util;

import java.text.DecimalFormat;

public class FileUtil {

    public static String formatFileSize(long size) {

        // "#.00" always prints two decimals, so 1536 bytes becomes "1.50KB" and 1100 bytes becomes
        // "1.07KB".
        DecimalFormat f = new DecimalFormat("#.00");
        if (size == 0) {
            return "0B";
        } else if (size < 1024) {
            return  size + "B";
        } else if (size < 1024 * 1024) {
            return  f.format(((double) size/ 1024)) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return  f.format(((double) size / (1024 * 1024))) + "MB";
        } else {
            return  f.format(((double) size / (1024 * 1024 * 1024))) + "GB";
        }
    }
}
