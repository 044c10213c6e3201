/*
 * Works like AudioCacheLoader in reverse. On the worker thread it looks up the map already
 * registered for the file name, writes it, and broadcasts the outcome under its own action prefix
 * with the original extras. From Android O on it puts itself in the foreground with a saving
 * notification before handling. onDestroy cancels any pending save and removes that notification.
 */
package com.ixlerel.dev5838.app837500;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService.getCacheMap gives for FILENAME to that file, and broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private final CancelSignal cancelSignal = new CancelSignal();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built only from Android O on, where a service started in the foreground must call
        // startForeground soon; earlier versions skip the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel is AudioCacheService's, which starts this service
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
        // If getCacheMap gives null, nothing is saved and the result stays ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName, cancelSignal);
                // The cancel signal is read after save returns, and any IOException leaves the
                // result ERROR.
                result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelSignal.cancel();
        // The true argument removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
