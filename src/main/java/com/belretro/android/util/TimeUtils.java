/*
 * Formats a second count as zero-padded minutes and seconds; the XML date parser returns null.
 */
package com.belretro.android.util;

import java.util.Date;

public class TimeUtils {
    public static Date datetimeFromXmlString(String datetimeString) {
        // Parsing is not implemented; always returns null.
        return null;
    }

    /**
     * Minutes are padded to two digits but not capped: 125 gives "02:05", 600 gives "10:00", and
     * 6000 gives "100:00".
     */
    public static String formMMSSString(int seconds) {
        String result = "";
        int numMins = seconds/60;
        if (numMins < 10) {
            result = "0" + numMins;
        } else {
            result = "" + numMins;
        }

        result = result + ":";

        int numSecs = seconds % 60;
        if (numSecs < 10) {
            result = result + "0" + numSecs;
        } else {
            result = result + numSecs;
        }

        return result;
    }
}
