package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * A content URI for a file of the app, from the support library's FileProvider.
 */
public final class FileProviderWrapper {
    private FileProviderWrapper() {
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
