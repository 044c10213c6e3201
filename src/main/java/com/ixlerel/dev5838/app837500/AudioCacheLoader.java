/*
 * Runs on the IntentService worker thread, one request at a time. It reads the file into a fresh
 * map and hands that map to AudioCacheService only if the load was not cancelled. It then reports
 * the outcome as a local broadcast whose action ends in the result. Destroying the service raises
 * the cancel signal, which load checks between entries.
 */
package com.ixlerel.dev5838.app837500;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR, each
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private final CancelSignal cancelSignal = new CancelSignal();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any IOException other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cacheMap = new AudioCacheMap();
            try {
                cacheMap.load(this, fileName, cancelSignal);
                // A cancelled load may hold only part of the file, so it is not registered.
                if (cancelSignal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(fileName, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, FILENAME among them, lets receivers match the reply to
        // their request.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelSignal.cancel();
        super.onDestroy();
    }
}
