/*
 * Reads and writes the SDK's persistent values in one private SharedPreferences file. It holds the
 * token, the time of the last update check, and a version, path and signature for each of three
 * items: plugin, so, and stat plugin. Every getter returns 0 for a key that was never written.
 * Every setter uses commit, which writes to disk on the calling thread before returning.
 */
package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushSettings {
    private PushSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every method opens this same file name, and MODE_PRIVATE limits access to the app's own
        // uid.
        return context.getSharedPreferences("com.obretor.settings", Context.MODE_PRIVATE);
    }

    public static long getToken(Context context) {
        return prefs(context).getLong("token", 0);
    }

    public static long getLastUpdateCheck(Context context) {
        return prefs(context).getLong("last_update_check", 0);
    }

    public static void markUpdateChecked(Context context) {
        // Stores the wall-clock time, so changing the device clock moves the point from which the
        // next check is measured.
        prefs(context).edit().putLong("last_update_check", System.currentTimeMillis()).commit();
    }

    public static int getPluginVersion(Context context) {
        return prefs(context).getInt("plugin_version", 0);
    }

    public static void setPlugin(Context context, int version, String path) {
        // The version and path are written in one commit, so a reader never sees one changed
        // without the other; the signature is written in a separate commit.
        prefs(context).edit().putInt("plugin_version", version).putString("plugin_path", path).commit();
    }

    public static void setPluginSign(Context context, String sign) {
        prefs(context).edit().putString("plugin_sign", sign).commit();
    }

    public static int getSoVersion(Context context) {
        return prefs(context).getInt("so_version", 0);
    }

    public static void setSoVersion(Context context, int version) {
        // The so version, path and signature are each written in their own commit, so a caller
        // that needs all three to agree must set all three.
        prefs(context).edit().putInt("so_version", version).commit();
    }

    public static void setSoPath(Context context, String path) {
        prefs(context).edit().putString("so_path", path).commit();
    }

    public static void setSoSign(Context context, String sign) {
        prefs(context).edit().putString("so_sign", sign).commit();
    }

    public static int getStatPluginVersion(Context context) {
        return prefs(context).getInt("stat_plugin_version", 0);
    }

    public static void setStatPluginVersion(Context context, int version) {
        // Like the so values, the stat plugin version, path and signature are three separate
        // commits.
        prefs(context).edit().putInt("stat_plugin_version", version).commit();
    }

    public static void setStatPluginPath(Context context, String path) {
        prefs(context).edit().putString("stat_plugin_path", path).commit();
    }

    public static void setStatPluginSign(Context context, String sign) {
        prefs(context).edit().putString("stat_plugin_sign", sign).commit();
    }
}
