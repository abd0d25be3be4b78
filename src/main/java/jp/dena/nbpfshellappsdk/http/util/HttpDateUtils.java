/*
 * Formats dates for HTTP headers with a new formatter on each call, since SimpleDateFormat is not
 * thread-safe.
 */
package jp.dena.nbpfshellappsdk.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDateUtils {

    /**
     * RFC 1123, in GMT: "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    public static String formatDate(Date date) {
        // Locale.US keeps day and month names in English on every device.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
