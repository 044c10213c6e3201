/*
 * A content provider fake records each inserted image path in a list, gives it the one-based list
 * position as its id, and answers a query with that id when the first selection argument matches a
 * stored path.
 */
package com.ixlerel.dev5838.app837500;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper playing the device's media store for images, as devices that take a file's path
 * in "_data" do: rows of an id and a path, found by path.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Package-private so tests can read it; the path at index i has id i + 1.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        // Only the first selection argument is read; the projection, selection text and sort order
        // are ignored.
        if (paths.contains(selectionArgs[0])) {
            cursor.addRow(new Object[] {paths.indexOf(selectionArgs[0]) + 1});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString("_data"));
        // The id equals the new list size, so the first insert returns id 1.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
