/*
 * Applies cache updates from queued intents on the service's worker thread. A SET_DOWNLOADED
 * request loads the named audio cache map, marks the key as downloaded at the given path, and
 * saves the map. It then reports SAVED, CANCELLED or ERROR through local broadcasts that carry the
 * request's extras. For each intent, onStartCommand runs first on the main thread, counts a
 * foreground request on O and later, and queues the intent. onHandleIntent ends that count. A
 * CANCEL flags the task held in runningTask and stops the service.
 */
package com.ixlerel.dev5838.app837500;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
	private int foregroundRequests; // +1 on startForeground, -1 when a request ends, both under this service's lock

    /**
     * A single id is shared by every startForeground call, so repeated requests update one
     * notification instead of adding more.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * Must match the channel created in onCreate, because every foreground notification is built
     * on it.
     */
    private static String CHANNEL_ID = "audio_cache";

    /**
     * Cancel handle for the load or save in progress. The worker thread writes it, and
     * onStartCommand and onDestroy cancel it on the main thread. It is null between steps.
     */
    private CancelSignal runningTask;

	public AudioCacheUpdater() {
		// IntentService uses this name for its worker thread.
		super("AudioCacheUpdater");
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every early exit breaks out of this labelled block, so the request still ends its
        // foreground count below.
        handling:
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5838.app837500.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be present and non-empty. Otherwise ERROR is sent
                // with the original extras and no file is touched.
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }

                final String key = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }

                final String path = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }

                // If load throws FileNotFoundException, the update and save below go ahead with
                // whatever this map holds.
                final AudioCacheMap cacheMap = new AudioCacheMap();

                // Load the existing cache map; a missing file is not an error.
                final CancelSignal loadTask = new CancelSignal();
                // Published before load so that a CANCEL arriving on the main thread during the
                // read can flag it.
                runningTask = loadTask;
                try {
                    cacheMap.load(AudioCacheUpdater.this, cacheFileName, loadTask);
                    // The flag is set from onStartCommand or onDestroy on the main thread and is
                    // checked only after load returns. onDestroy also clears the field, so the
                    // task is read from the local.
                    if (loadTask.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        runningTask = null;
                        break handling;
                    }
                    runningTask = null;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    // Any other read failure aborts before saving, so the file on disk is not
                    // overwritten.
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    runningTask = null;
                    break handling;
                }

                // Map the download
                cacheMap.setPath(key, path);
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // Save the updated cache map.
                final CancelSignal saveTask = new CancelSignal();
                runningTask = saveTask;
                try {
                    cacheMap.save(AudioCacheUpdater.this, cacheFileName, saveTask);
                    // Cancellation is seen only after save returns, so CANCELLED replaces SAVED
                    // even if the write had completed.
                    if (saveTask.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        break handling;
                    }
                    runningTask = null;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Listeners get back the file name, key and path they sent, which lets them
                    // match the reply to its request.
                    broadcastIntent.putExtras(intent.getExtras());

                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Leaves the block so the error broadcast below runs only when save threw.
                    break handling;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                sendErrorBroadcast(intent);

            } else if ("com.ixlerel.dev5838.app837500.AudioCacheUpdater.action.CANCEL".equals(action)) {

            }

        }
        // Runs for every intent, including CANCEL and invalid ones. Foreground is dropped only
        // when no later request has started it again.
        synchronized (this) {
            // The > 0 guard covers versions before O, where the count is never raised, and a count
            // already reset to zero by CANCEL or onDestroy. For example, with two queued requests
            // the count is 2; the first finish leaves 1, and the second drops foreground.
            if (foregroundRequests > 0 && --foregroundRequests == 0) {
                stopForeground(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only O and later request foreground. Older versions run the work without a
            // notification, and the count stays zero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String title = getString(R.string.audio_notification_saving);

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                // The increment and startForeground happen together under the lock, so the
                // worker's decrement cannot stop foreground between them.
                synchronized (this) {
                    foregroundRequests++;
                    startForeground(NOTIFICATION_ID, notification);
                }
            }
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5838.app837500.AudioCacheUpdater.action.CANCEL")) {
                // Flags whichever load or save is running. The worker notices it when that step
                // returns.
                if (runningTask != null) {
                    runningTask.cancel();
                }
                synchronized (this) {
                    // Zeroing ends foreground at once, however many requests were counted,
                    // including the one this CANCEL just added.
                    stopForeground(true);
                    foregroundRequests = 0;
                }
				// stopSelf() with no start id stops the service regardless of other starts, which
				// leads to onDestroy.
				stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every result broadcast is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from O on. Creating one whose id already exists leaves a single
        // channel, so each onCreate may call this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Copies the request's extras when an intent is given, so listeners can tell which key was
     * cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for missing extras, read failures other than a missing file, and save failures.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Cancels any load or save still running when the service is torn down, for example after
        // CANCEL calls stopSelf.
        if (runningTask != null) {
            runningTask.cancel();
            runningTask = null;
        }
        synchronized (this) {
            // Drops foreground only if a request still holds it, then clears the count.
            if (foregroundRequests > 0) {
                stopForeground(true);
                foregroundRequests = 0;
            }
        }
        super.onDestroy();
    }
}
