/*
 * Content provider for the authority that ProviderUtil.getProviderUri builds. It keeps no data
 * itself and passes each operation unchanged to one StatProviderBridge, created when the system
 * calls onCreate. The bridge gets the Context through init before its own onCreate runs, and the
 * result of that onCreate decides whether this provider loaded. Every other method relies on
 * onCreate having set the bridge.
 */
package com.obretor.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class PushProvider extends ContentProvider {
    private StatProviderBridge bridge;

    @Override
    public boolean onCreate() {
        // The bridge is created here and not in a field initialiser because getContext() returns a
        // usable Context only once the provider is attached, which happens before onCreate.
        bridge = new StatProviderBridge();
        bridge.init(getContext());
        return bridge.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return bridge.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return bridge.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return bridge.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return bridge.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return bridge.update(uri, values, selection, selectionArgs);
    }
}
