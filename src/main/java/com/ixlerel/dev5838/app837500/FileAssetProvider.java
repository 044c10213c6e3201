/*
 * Serves files packed in the app's assets through a content provider, using the URI path without
 * its leading slash as the asset path. openAssetFile and openTypedAssetFile both return a
 * descriptor from AssetManager.openFd. query opens the same asset only to learn its length and
 * returns a one-row cursor of name, optional size, MIME type and data. getType and the cursor
 * report image/jpeg for every URI. The assets field is set in onCreate, which the platform runs
 * before the other callbacks; insert returns null, and update and delete report zero rows.
 */
package com.ixlerel.dev5838.app837500;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;

    /**
     * Builds the message for every FileNotFoundException here from a string resource with the URI
     * formatted into it.
     */
    private static String getOpenErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // For example, a URI whose path is /photos/a.jpg gives the asset path photos/a.jpg.
        final String assetPath = uri.getPath().substring(1);
        if (assetPath == null)
            throw new FileNotFoundException(getOpenErrorMessage(uri));

        try {
            // openFd only works on assets stored uncompressed in the package; a compressed or
            // missing asset throws IOException, which becomes FileNotFoundException.
            return assets.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    /**
     * Does the same lookup as openAssetFile; the requested mimeType and opts are ignored.
     */
    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        final String assetPath = uri.getPath().substring(1);
        if (assetPath == null)
            throw new FileNotFoundException(getOpenErrorMessage(uri));

        try {
            return assets.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override public String getType(Uri uri) {
        return "image/jpeg";
    }

    /**
     * Returns no descriptor, so readers must use the asset-file calls above.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Zero stands for an unknown size and also selects the shorter column set below.
        long fileSizeBytes = 0;
        final String assetPath = uri.getPath().substring(1);
        if (assetPath != null) {
            try {
                // The descriptor is opened only to read its length and is closed straight away.
                final AssetFileDescriptor assetFd = assets.openFd(assetPath);
                if (assetFd != null) {
                    fileSizeBytes = assetFd.getLength();
                    try {
                        assetFd.close();
                    } catch (IOException e2) {
                        // closing failure is ignored
                    }
                }
            } catch (IOException e) {
                // file size is unknown
            }
        }
        // When the size is zero the SIZE column is left out instead of reporting 0; a missing
        // asset or an empty one both give three columns.
        final String[] cols = fileSizeBytes == 0 ? new String[] {
            OpenableColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA
        } : new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA
        };
        final MatrixCursor cursor = new MatrixCursor(cols);
        // Values line up with cols; for a path ending in a.jpg the display name and DATA are both
        // a.jpg.
        cursor.addRow(fileSizeBytes == 0 ? new Object[] {
            uri.getLastPathSegment(),
            "image/jpeg",
            uri.getLastPathSegment()
        } : new Object[] {
            uri.getLastPathSegment(),
            fileSizeBytes,
            "image/jpeg",
            uri.getLastPathSegment()
        });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        return 0;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
