/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast: DOWNLOADING when the transfer starts, PROGRESS from the listener, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras, and downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadStarter with a
 * new ProgressListener. Cancellation arrives on the main thread as a CANCEL intent in
 * onStartCommand, or through onDestroy. Both set the volatile cancelled flags, which the listener
 * returns to stop the transfer and onHandleIntent checks afterward. Every broadcast carries the
 * request's extras so receivers can match it to their request.
 */
package com.ixlerel.dev5838.app837500;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Turns DownloadStarter callbacks into PROGRESS broadcasts for one request; its cancelled flag
     * is written on the main thread and read here on the worker thread.
     */
    final class ProgressListener implements DownloadStarter.DownloadCallback {
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // returns true when the download should be aborted
        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned on every later report.
            if (!cancelled)
                broadcastManager.sendBroadcast(FileDownloader.this.getProgressIntent(fromUri, progressBytes, totalBytes, intent));
            return cancelled;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, 100 MiB total gives 5 MiB, while 10 MiB total gives 512 KiB, which is
            // raised to 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }
        
        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, so progress broadcasts report a total of 0 and
            // the buffer size is 2 MiB.
            this.totalBytes = totalBytes;
        }
    }
    
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag to abort the transfer
     * in progress.
     */
    volatile ProgressListener listener;
    /**
     * Set from onStartCommand and onDestroy on the main thread, and cleared for each request and
     * read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, written on the worker thread and compared on
     * the main thread by CANCEL intents.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    
    /**
     * Returns the output file after a download, or the existing file when overwrite is false;
     * returns null for a null URI or path or after an IOException. Throws IllegalArgumentException
     * when no filename can be derived for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);
            // existing directory?
            if (outputFile.isDirectory()) {
                // build filename based on given URI
                String outputFilename = URLUtil.guessFileName(fromUri, null, null);
                if (outputFilename != null) {
                    outputFile = new File(outputFile, outputFilename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // The file is returned with no DOWNLOADING broadcast, so the caller still reports
            // DOWNLOADED for it.
            if (!overwrite && outputFile.exists())
                return outputFile;

            WifiManager.WifiLock wifiLock = null;
            try {
                // keep Wi-Fi awake during the download if possible
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download goes on without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String outputPath = outputFile.getAbsolutePath();
                broadcastManager.sendBroadcast(getDownloadingIntent(fromUri, outputPath, intent));
                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                listener = new ProgressListener(fromUri, new Intent(intent));
                // Blocks the worker thread until the transfer ends or the listener asks it to
                // abort.
                DownloadStarter.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, listener);
                return outputFile;
            } catch (IOException e) {
                e.printStackTrace();
                // After the ERROR broadcast, null is returned so onHandleIntent sends no
                // DOWNLOADED.
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on success and on any exception from the try block, so the lock never
                // outlives the download.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }
    
    private void broadcastError(String fromUri, String error, Intent intent) {
        broadcastManager.sendBroadcast(getErrorIntent(fromUri, error, intent));
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        broadcastManager.sendBroadcast(getCancelledIntent(fromUri, intent));
    }

    private Intent getDownloadingIntent(String fromUri, String toPath, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Request extras go in first, so the FROM_URI and TO_PATH put below replace any extras of
        // the same name.
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", toPath);
        return broadcastIntent;
    }

    private Intent getDownloadedIntent(String fromUri, String toPath, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", toPath);
        return broadcastIntent;
    }

    private Intent getProgressIntent(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.TOTAL_BYTES", totalBytes);
        return broadcastIntent;
    }

    private Intent getErrorIntent(String fromUri, String error, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.ERROR_MESSAGE", error);
        return broadcastIntent;
    }

    private Intent getCancelledIntent(String fromUri, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if (intent != null)
            broadcastIntent.putExtras(intent);
        
        broadcastIntent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
        return broadcastIntent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Sets both flags so that a running transfer aborts at its next progress report and the
        // request ends as CANCELLED.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing left to do.
        if ("com.ixlerel.dev5838.app837500.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset for each request so that a cancel aimed at an earlier request does not stop this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.ixlerel.dev5838.app837500.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5838.app837500.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.OVERWRITE", true);
        
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        final File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled request reports CANCELLED and not DOWNLOADED
        // even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        
        if (outputFile != null) {
            broadcastManager.sendBroadcast(getDownloadedIntent(fromUri, outputFile.getAbsolutePath(), intent));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5838.app837500.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ixlerel.dev5838.app837500.extra.TIMESTAMP", 0);
                // Matches when either side has no timestamp or the cancel is not older; a cancel
                // stamped 100 against a request stamped 150 is ignored.
                final boolean validTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // Because && binds tighter than ||, a cancel with no FROM_URI stops the current
                // download whatever its timestamp; otherwise both the URI and the timestamp must
                // match.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)) && validTimestamp) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    // Reports the URI of the running request, with the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping the service runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, CANCEL ones included, and onHandleIntent skips
        // those.
        return super.onStartCommand(intent, flags, startId);
    }

}
