/*
 * Mirrors the ContentProvider operations and adds an init step that takes the Context, so one
 * implementation can answer every call a provider receives.
 */
package com.obretor.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public interface IPushProvider {
    void init(Context context);

    boolean onCreate();

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    String getType(Uri uri);

    Uri insert(Uri uri, ContentValues values);

    int delete(Uri uri, String selection, String[] selectionArgs);

    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
