/*
 * Stamps the current time in UTC, parses text in the device's time zone, both on the pattern
 * year-month-day hours:minutes:seconds, and splits millisecond durations into seconds, minutes and
 * hours.
 */
package app.com.lightwave.connected.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConnectedDateManager {

    private static ConnectedDateManager instance;
    private SimpleDateFormat utcFormatter;
    private SimpleDateFormat localFormatter;

    private ConnectedDateManager() {
        utcFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        localFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    public static ConnectedDateManager getInstance() {
        if (ConnectedDateManager.instance == null) {
            ConnectedDateManager.instance = new ConnectedDateManager();
        }

        return ConnectedDateManager.instance;
    }

    String formatCurrentDate() {
        return utcFormatter.format(new Date());
    }

    /**
     * Returns null when the text does not match the pattern; the text is read in the device's
     * default time zone, not UTC.
     */
    Date parseDate(String date) {
        try {
            return localFormatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public long[] getDiffDataFromDates(Date startDate, Date endDate) {
        // endDate is subtracted from startDate, so startDate must be the later one for the parts
        // to be positive.
        long diffInMs = startDate.getTime() - endDate.getTime();
        return getTimeComponents(diffInMs);
    }

    // Splits a duration in milliseconds into seconds, minutes and hours within one day
    long[] getTimeComponents(long timestamp) {
        // Whole days are dropped: 90,000,000 ms is 90,000 s, and 90,000 % 86,400 leaves 3,600 s,
        // giving {0, 0, 1}.
        long diffInSeconds = timestamp / 1000 % 86400;

        long seconds = diffInSeconds % 60;
        long minutes = diffInSeconds / 60 % 60;
        long hours = diffInSeconds / 3600;

        return new long[]{seconds, minutes, hours};
    }
}
