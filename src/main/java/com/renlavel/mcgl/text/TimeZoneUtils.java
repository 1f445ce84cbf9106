package com.renlavel.mcgl.text;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtils {

    /**
     * Subtracts the device zone's offset, with DST if it is in effect at the given instant.
     */
    private static long toUtcMillis(final long millis) {
        TimeZone localTimeZone = Calendar.getInstance().getTimeZone();

        int localOffset = localTimeZone.getRawOffset();
        if (localTimeZone.inDaylightTime(new Date(millis))) {
            localOffset += localTimeZone.getDSTSavings();
        }

        return millis - localOffset;
    }

    public static String formatInZone(final String format,
            final String zoneId, final long epochTime) {
        long transMils = TimeZoneUtils.toUtcMillis(epochTime);
        TimeZone requestZone = TimeZone.getTimeZone(zoneId);

        // Formatting in the device zone adds the local offset back, so the output is wall time in
        // the requested zone, with its DST at that instant.
        long requestMils = transMils + requestZone.getOffset(epochTime);

        return TextFormatter.formatDate(format, new Date(requestMils));
    }

    public static int[] toDigits(final String format, final long epoch) {
        String value = TextFormatter.formatDate(format, new Date(epoch));
        int[] digits = new int[value.length()];

        final char[] ch = value.toCharArray();

        int index = 0;
        for (char c : ch) {
            // Non-digit characters such as ':' give values outside 0–9.
            digits[index++] = c - '0';
        }

        return digits;
    }

}
