/*
 * Turns a millisecond count into clock text; a negative count counts as zero.
 */
package com.selririx.lagunatal2018;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {}

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms gives 3725 s, hours 1, minutes 62 % 60 = 2 and "1:02:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
