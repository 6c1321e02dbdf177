/*
 * Formats a Date as an English date string in GMT.
 */
package com.alibaba.media.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * date util
 *
 */
public class DateUtils {

    /**
     * For example "Wed, 23 Dec 2015 11:15:16 GMT".
     */
    public static String formatRfc822Date(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps day and month names in English.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
