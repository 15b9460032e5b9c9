package com.torvevio.mayada.elhanawi.zrikaphone;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values give "0:00".
     * For example 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    public static String format(int ms) {
        int totalSeconds = (ms < 0) ? 0 : ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
