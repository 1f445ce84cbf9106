/*
 * Provides static helpers that format a Date with a pattern string and read a whole stream into a
 * single string using a given charset.
 */
package com.renlavel.mcgl.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFormatter {

    public static final String formatDate(final String format, final Date date) {
        // A new formatter is built per call and uses the device's default time zone and locale.
        return new SimpleDateFormat(format).format(date);
    }

    public static final String readStream(final InputStream inputStream, final String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, encoding));
        String line = null;
        // readLine drops line terminators, so lines are joined with no separator; "a\nb" becomes
        // "ab".
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

}
