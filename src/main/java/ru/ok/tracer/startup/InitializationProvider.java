/*
 * Content provider whose only work is done in onCreate, which Android calls during app startup,
 * before Application.onCreate. It passes the context to Bootstrap.init, and every data operation
 * throws UnsupportedOperationException, so it serves no queries or writes.
 */
package ru.ok.tracer.startup;

import bootstrap.Bootstrap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A provider for initializing tracer components.
 */
public final class InitializationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Without a context Bootstrap has nothing to initialize against, so startup fails at once
        // instead of continuing half set up.
        if (context == null) {
            throw new IllegalStateException();
        }
        Bootstrap.init(context);
        // Returning true reports the provider as successfully loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri,
                      ContentValues contentValues,
                      String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri,
                      String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
