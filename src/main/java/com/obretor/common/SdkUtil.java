/*
 * Shared static helpers: logging under one fixed tag, reporting result events, loading and calling
 * plugin classes by reflection, and an MD5 hex digest. A result event is reported by inserting a
 * row at the "report" path of the app's own push provider. Each method that can fail catches the
 * exception, logs it, and returns null or nothing, so callers test for null instead of catching.
 * reportError takes its context from PushManager, so PushManager.init must run first.
 */
package com.obretor.common;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obretor.push.ProviderUtil;
import com.obretor.push.PushManager;
import com.obretor.push.PushSettings;
import com.obretor.util.ActionResultEvent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SdkUtil {
    private static final String TAG = "obretor";

    private SdkUtil() {
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The four event fields become columns of the same names under <provider URI>/report. Any
     * failure, such as a missing provider or a null context, is only logged, so a report can be
     * lost without the caller knowing.
     */
    public static void reportResult(Context context, ActionResultEvent event) {
        try {
            ContentValues values = new ContentValues();
            values.put("category", event.category);
            values.put("eventName", event.eventName);
            values.put("resultCode", event.resultCode);
            values.put("extra", event.extra);
            Uri uri = Uri.withAppendedPath(ProviderUtil.getProviderUri(context), "report");
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            logException(e);
        }
    }

    public static void reportError(Throwable e, int returnCode, String extra) {
        ActionResultEvent event = new ActionResultEvent();
        event.resultCode = returnCode;
        event.extra = extra;
        event.category = "exception";
        event.eventName = String.valueOf(e);
        // PushManager.getContext() is null until PushManager.init has run; reportResult then
        // catches the resulting exception and logs it.
        reportResult(PushManager.getContext(), event);
    }

    public static Object loadPluginInstance(Context context, String className) {
        try {
            // The class needs a no-argument constructor. A missing class, a constructor that
            // throws, or an access failure all log the same "not found" message and return null.
            return context.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logError("plugin " + className + " not found");
            return null;
        }
    }

    public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) {
        try {
            // getMethod finds public methods only, inherited ones included, and the parameter
            // types must match the declared ones. A null return can mean a failure, a void method
            // or a method that returned null.
            return target.getClass().getMethod(name, types).invoke(target, args);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    public static int getStatPluginVersion(Context context) {
        return PushSettings.getStatPluginVersion(context);
    }

    public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        // Signum 1 reads the digest as unsigned, and %032x pads with leading zeros, so a digest
        // that starts with zero bytes still gives 32 hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
