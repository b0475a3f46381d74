/*
 * Assorted static helpers. They cover strict Base64 text coding, same-day tests, an HTTP GET with
 * an encoded query string, stream reading, random future times and wake-up alarms aimed at this
 * app. They also handle the comma-separated short sets that TagBody uses. setAlarm takes its
 * context from PushManager, so it needs PushManager.init to have run.
 */
package com.obretor.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.common.SdkUtil;
import com.obretor.push.PushManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class StringCodec {
    private static final Random RANDOM = new Random();

    private StringCodec() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Returns the decoded text only if re-encoding it gives back exactly the input. Missing
     * padding, line breaks, or bytes that are not valid UTF-8 (these get replaced, so re-encoding
     * differs) therefore give null. For example, "aGk=" gives "hi" but "aGk" gives null.
     */
    public static String decode(String text) {
        try {
            String plain = new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
            return encode(plain).equals(text) ? plain : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String decode(byte[] bytes) {
        // The bytes are read as the UTF-8 text of a Base64 string, not as raw data to decode.
        return decode(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Compares calendar dates in the default time zone. Both the year and the day of the year must
     * match, so 23:59 and 00:01 on the next day are different days.
     */
    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String fetch(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            // Builds the query as ?k1=v1&k2=v2, URL-encoding each key and value. The query is
            // appended to url as it stands, so url must not already have a query, and a null
            // params map throws NullPointerException.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(query.length() == 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The connection uses GET, and getResponseCode sends the request. Any status other
            // than 200 returns null without reading the body.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(readBytes(conn), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SdkUtil.logException(e);
            return null;
        }
    }

    public static byte[] readBytes(URLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KiB chunks until end of stream; try-with-resources closes the stream even if
        // a read fails.
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns now plus minHours plus a uniform random part of the remaining span. For 2 and 6 the
     * result falls in [now+2h, now+6h). The long hour keeps the multiplication out of int
     * overflow.
     */
    public static long randomTime(int minHours, int maxHours) {
        long hour = 60 * 60 * 1000L;
        return System.currentTimeMillis() + minHours * hour
                + (long) (RANDOM.nextDouble() * (maxHours - minHours) * hour);
    }

    /**
     * The intent is limited to this app's package. A PendingIntent with the same action and
     * requestCode is reused, and setting an alarm with it replaces the earlier alarm. RTC_WAKEUP
     * wakes the device at the wall-clock time.
     */
    public static void setAlarm(long delayMillis, int requestCode, String action) {
        Context ctx = PushManager.getContext();
        Intent intent = new Intent(action).setPackage(ctx.getPackageName());
        PendingIntent operation = PendingIntent.getBroadcast(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, operation);
    }

    public static Set<Short> parseShortSet(String text) {
        Set<Short> set = new HashSet<Short>();
        // An empty string gives an empty set, duplicates collapse into one entry, and a
        // non-numeric item throws NumberFormatException.
        for (String item : TextUtils.split(text, ",")) {
            set.add(Short.valueOf(item));
        }
        return set;
    }

    public static String formatShortSet(Set<Short> set) {
        // Join order follows the set's iteration order, which a HashSet does not fix.
        return TextUtils.join(",", set);
    }
}
