/*
 * Builds the URIs of the app's own push provider from the package name and turns the first row of
 * a cursor into ContentValues.
 */
package com.obretor.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public final class ProviderUtil {
    private ProviderUtil() {
    }

    public static Uri getProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".obretor.provider");
    }

    public static Uri getQueryUri(Context context) {
        return Uri.withAppendedPath(getProviderUri(context), "service");
    }

    /**
     * Copies only the first row. A null or empty cursor gives null, and any non-null cursor is
     * always closed, so the caller must not use it afterwards.
     */
    public static ContentValues toContentValues(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        cursor.close();
        return values;
    }
}
