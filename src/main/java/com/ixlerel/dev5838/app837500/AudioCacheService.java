/*
 * Keeps an in-memory AudioCacheMap for the selected cache file and runs separate services through
 * intents: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and write cache
 * files, and AudioCacheUpdater receives downloads that finish after a switch to another file.
 * Their results come back as local broadcasts to four inner receivers. These update the current
 * map, the pending-download set and the foreground counter, then re-broadcast AudioCache actions
 * to the rest of the app. A static registry keyed by file name holds maps parked by a file switch
 * and the map handed to the saver. Every status change stamps lastLoadTime, so a later
 * save-if-changed writes the map. onCreate must run first, since it creates the broadcast manager,
 * notification channel and receivers the download and broadcast paths use.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it through ServiceBinder and started clients through onStartCommand actions;
 * both end in the same download, delete, load and save methods.
 */
public class AudioCacheService extends Service
	implements AudioCacheApi {

	/**
	 * Size argument given to every AudioCacheMap this class constructs.
	 */
	final static int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Static, so it outlives one service instance; putCacheMap creates it lazily as a
	 * ConcurrentHashMap. setCurrentFile parks the outgoing map here, switchToFile registers new
	 * maps here, and startSaver stores the map under the name it is about to save.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // filename -> CacheMap

	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so each progress update edits the same
	 * builder before building a fresh Notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	//region DownloaderReceiver
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Every downloader broadcast names the cache file that was current when the request was
		 * made. A result counts as local when that name equals currentFileName. Otherwise it is
		 * applied to the current map only if that map already has the key. Two empty names also
		 * match, which happens when a download starts before any file is selected.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String downloadFileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = downloadFileName != null && downloadFileName.equals(currentFileName);

			if ("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& (isCurrentFile || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH");
					// A DOWNLOADING report also puts the key into the pending set; the set ignores
					// duplicates, so a key already added by download() stays a single entry.
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH");
						// The flag is set before the DOWNLOADED status, so the status callback and
						// its broadcast already see the item flagged.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								// A cancelled autoplay PendingIntent is skipped silently; the
								// download result is still recorded and broadcast.
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
							}
						}

						// Whether this download holds a foreground count must be read before
						// removePendingDownload, which would make isPending false. Example: a
						// result tagged with another file, whose key is pending and present in the
						// map, gives hasPendingDownload true. The key is removed, DOWNLOADED is
						// broadcast, and onDownloadFinished then lowers activeDownloads.
						boolean hasPendingDownload = isCurrentFile || isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);

						if (hasPendingDownload) {
							onDownloadFinished();
						}
					}
					// A result for a different cache file is forwarded to AudioCacheUpdater with
					// the SET_DOWNLOADED action, whether or not the current map also knows the
					// key; the updater receiver below then releases any pending entry for that
					// key.
					if (!isCurrentFile) {
						String toPath = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH");
						sendDownloadedToUpdater(downloadFileName, fromUri, toPath, intent);
					}
				}
			}
			if ("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& (isCurrentFile || cacheMap.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.ixlerel.dev5838.app837500.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev5838.app837500.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH");
					// Only the last path component is shown, e.g. "/data/cache/track.mp3" gives
					// "track.mp3"; a missing TO_PATH shows empty text.
					String text = toPath != null ? fileNameOf(toPath) : "";
					NotificationCompat.Builder mBuilder = getNotificationBuilder();
					mBuilder.setContentText(text);
					// Byte counts are narrowed to int for setProgress, and missing extras default
					// to 0, giving a zero maximum. Posting under the same id as startForeground
					// updates the foreground notification in place.
					mBuilder.setProgress((int)totalBytes, (int)progressBytes, false);
					final Notification notification = mBuilder.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					}
					// Cancel and error end the foreground count under the same rule as a finished
					// download, also for a key that the current map, after a switch, lacks.
					if (isCurrentFile || isPending(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
			if ("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						// When the downloader supplies text, it is sent in the FILE extra of the
						// AudioCache ERROR broadcast; without it the broadcast carries an empty
						// FILE.
						String errorMessage = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(errorMessage);
						} else {
							broadcastError();
						}
					}
					if (isCurrentFile || isPending(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}
	//endregion

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Empty means no file is selected. In that state setCurrentFile merges instead of saving, and
	 * download() tags its requests with the empty name.
	 */
	private String currentFileName = "";	// current cache file name (currently loaded, active)
	/**
	 * If this is non-empty when a save ends, the saver receiver starts the loader for it;
	 * startLoader and a matching LOADED result clear it.
	 */
	private String queuedFileName = "";		// queued file name

	private FileDownloaderReceiver downloaderReceiver;

	//region AudioCacheLoaderReceiver
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED has two modes. With MERGE_AND_DELETE, set on loads started by requestLoad, the
		 * file's items are merged into the current map through mergeCacheMap. Without it, the
		 * result is used only if the file is still current, so a load for a file already switched
		 * away from is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeCacheMap(fileName)) {
							// Stamping lastLoadTime makes hasUnsavedChanges true, so the merged
							// map is written at the next save-if-changed.
							lastLoadTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						if (fileName.equals(currentFileName)) {
							// switchToFile looks the name up in cacheMaps again. If that entry is
							// another object, the current map's items are merged into it and it
							// becomes current; if it is the same object, only the listeners are
							// reattached.
							switchToFile(fileName, true);	// merge
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";	// done
							}
							lastLoadTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// Clearing the name lets startLoader load this file again, since
							// startLoader skips a name equal to loadingFileName.
							loadingFileName = "";
						}
					}
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				// Only loads started by startLoader set loadingFileName; requestLoad's merge loads
				// do not, so their cancellations are not reported.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.MERGE_AND_DELETE", false);
				// A merge load whose file is missing records the not-found flag, so requestLoad
				// skips that name from then on.
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.MERGE_AND_DELETE", false);
				// Errors in merge loads are dropped; only a tracked startLoader load reports
				// ERROR.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	//endregion

	//region AudioCacheSaverReceiver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * All three outcomes clear savingFileName and then start any queued load, so a queued file
		 * is read only after the save has ended. Only SAVED moves lastSaveTime, so after a
		 * cancelled or failed save the map still counts as unsaved.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				// A result for a file other than savingFileName is ignored. Starting a save of
				// another file replaces savingFileName, so the earlier save's result is not acted
				// on.
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName); // async load
						queuedFileName = "";
					}
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName); // async load
						queuedFileName = "";
					}
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName); // async load
						queuedFileName = "";
					}
				}
			}
		}
	}
	//endregion

	//region AudioCacheUpdaterReceiver
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles reports from AudioCacheUpdater for results forwarded by sendDownloadedToUpdater.
		 * SAVED always re-broadcasts DOWNLOADED, and when the key is still pending it also
		 * releases that key's foreground count. CANCELLED and ERROR only release the count.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
						}
					}

					if (isPending(fromUri)) {
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						onDownloadFinished();
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
				return;
			}
			if ("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}
	//endregion

	//region AudioCacheSaverReceiver
	private AudioCacheSaverReceiver saverReceiver;
	//endregion

	//region AudioCacheLoaderReceiver
	private AudioCacheLoaderReceiver loaderReceiver;
	//endregion

	//region AudioCacheUpdaterReceiver
	private AudioCacheUpdaterReceiver updaterReceiver;
	//endregion

	private Set<String> pendingDownloads;

	/**
	 * Given to each map this service creates or makes current, it turns the map's own
	 * file-deletion reports into DELETED or ERROR broadcasts carrying the key and path.
	 */
	private AudioCacheMap.FileDeleteCallback cacheDeleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onFileDeleted(String cacheKey, String filePath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(cacheKey, filePath);
			} else {
				broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Created at construction without a status listener; onCreate attaches statusCallback. After
	 * onDestroy this is null, and the API methods return their defaults.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteCallback);	// current cacheMap
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Each status change from the current map stamps lastLoadTime, which hasUnsavedChanges reads.
	 * It then broadcasts STATUS_CHANGE and forwards the change to statusListener when one is set.
	 */
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		@Override public void onStatusChanged(String cacheKey, CacheItem.CacheStatus status) {
			lastLoadTime = System.currentTimeMillis();	// marks the cache as changed
			broadcastStatusChange(cacheKey, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(cacheKey, status);
			}
		}
	};

	/**
	 * Millisecond stamps from System.currentTimeMillis. Both start at 0, so nothing counts as
	 * unsaved until a load, merge or status change.
	 */
	private long lastLoadTime;
	private long lastSaveTime;

	/**
	 * Holds the name of the load or save this service is waiting for, or "" when there is none;
	 * both are null until onCreate sets them.
	 */
	private String loadingFileName;
	private String savingFileName;

	/**
	 * onDownloadFinished never lets it go below zero.
	 */
	private int activeDownloads; // +1 on startForeground, -1 on stop

	/**
	 * Lazily creates the registry. A null map removes the name's entry, and a null or empty name
	 * is ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(fileName, cacheMap);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}
	/**
	 * Returns null when the name is null or empty, nothing was ever registered, or no map is
	 * stored under it.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}
	/**
	 * Writes notfound_<name> = true to the private preferences file named after this class, which
	 * requestLoad reads; nothing in this class clears the flag, and apply() writes asynchronously.
	 */
	private static void setNotFound(Context context, final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_"+fileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * A second request for the file already being saved is skipped. The map is registered under
	 * the name before the saver starts, and savingFileName is set before the start so the saver
	 * receiver can match the reply. ContextCompat.startForegroundService uses
	 * startForegroundService on Android 8.0 and later, and startService before that.
	 */
	private void startSaver(final String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (!fileName.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, cacheMap);
				saveIntent.putExtra("com.ixlerel.dev5838.app837500.extra.FILENAME", fileName);
				savingFileName = fileName; // right before save
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}
	/**
	 * With no registered map, a fresh empty one is made current and registered, then filled
	 * asynchronously by startLoader; its LOADED result comes back here with merging on. With a
	 * registered map, the listeners are reattached. If merging was asked for and that map differs
	 * from the current one, the current items are merged into it. currentFileName changes in both
	 * cases.
	 */
	private void switchToFile(final String fileName, boolean mergeCacheMaps) {
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteCallback);
			cacheMap.statusListener = statusCallback;

			putCacheMap(fileName, cacheMap);
			startLoader(fileName);  // async file load
		} else {
			newCache.deleteCallback = cacheDeleteCallback;
			newCache.statusListener = statusCallback;
			if (mergeCacheMaps && cacheMap != null && newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFileName = fileName; // next
	}
	/**
	 * Acts only for a name other than the current file that has a registered map. That map absorbs
	 * the current items, becomes current and is registered under currentFileName. Its own file in
	 * the app files directory is deleted in the background, it is marked not found and its
	 * registry entry is removed. Example: current "a", requestLoad("b"); after LOADED, "b"'s items
	 * live under "a" and "b" is not requested again. Returns true only in that case.
	 */
	private boolean mergeCacheMap(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			AudioCacheMap newCache = getCacheMap(fileName); // cached
			if (newCache != null) {
				newCache.deleteCallback = cacheDeleteCallback;
				newCache.statusListener = statusCallback;
				if (newCache != cacheMap && cacheMap != null) {
					newCache.mergeFrom(cacheMap);
				}
				cacheMap = newCache;
				// Registering under the current name keeps a later lookup for the current file
				// from finding the map as it was before the merge.
				putCacheMap(currentFileName, cacheMap); // merged
				File f = getFileStreamPath(fileName);   // file in the app's files directory
				final String filePath = f.getAbsolutePath();
				if (f.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						// The deletion result is not used.
						@Override public void onDeleteResult(boolean deleted) {}
					});
					deleteTask.execute(filePath);
				}
				setNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the current map under currentFileName only when hasUnsavedChanges; startSaver ignores
	 * an empty name, so nothing is written before a file is selected.
	 */
	private void saveCacheIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFileName);
		}
	}
	//region Broadcasts
	private void broadcastDownloading(final String cacheKey, final String filePath) {
		// Each broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it
		// reaches only receivers registered in this process.
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", cacheKey);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(final String cacheKey, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", cacheKey);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends ERROR with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(final String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Adds ERROR_MESSAGE to the ERROR action; used when a file deletion fails.
	 */
	final void broadcastErrorMessage(final String fileName, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(final String cacheKey, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", cacheKey);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent by download() when the file for the key already exists and no overwrite was asked for.
	 */
	private void broadcastAlreadyInCache(final String cacheKey, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", cacheKey);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastStatusChange(final String fileName, final CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5838.app837500.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name.
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.STATUS", status.name());
		intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	//endregion

	//region Functions
	private NotificationCompat.Builder getNotificationBuilder() {
		// The channel id matches the channel onCreate creates on Android 8.0 and later. Content
		// text set for a progress update stays on the shared builder until replaced; download()
		// resets it to empty before its foreground notification.
		if (notificationBuilder == null) {
			final String NOTIFICATION_CHANNEL_ID = "audio_cache";

			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * The set is created on first use and dropped again by removePendingDownload once it is empty,
	 * so isPending must tolerate null.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	private void removePendingDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}
	final boolean isPending(final String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	/**
	 * Example: a status change at 5000 ms and a save reported at 4000 ms give true; a later SAVED
	 * at 6000 ms makes it false.
	 */
	private boolean hasUnsavedChanges() {
		return lastLoadTime > lastSaveTime;
	}

	/**
	 * Each call adds one to the count; repeating startForeground with the same id only refreshes
	 * the one notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: two downloads raise the count to 2. The first finish leaves 1 and keeps the service
	 * in the foreground. The second reaches 0, saves if anything changed and removes the
	 * notification with stopForeground(true).
	 */
	private void onDownloadFinished() {
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCacheIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Does nothing unless the file name, key and path are all non-empty. The downloader's extras,
	 * including any autoplay intent, are copied first; then the file name, KEY and PATH extras are
	 * set for the updater.
	 */
	@SuppressWarnings("all")
	private void sendDownloadedToUpdater(final String fileName, final String fromUri, final String toPath, Intent fileDownloaderIntent) {
		if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
			Intent intent = new Intent("com.ixlerel.dev5838.app837500.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (fileDownloaderIntent != null) {
				intent.putExtras(fileDownloaderIntent.getExtras());
			}
			intent.putExtra("com.ixlerel.dev5838.app837500.extra.AUDIO_CACHE_FILENAME", fileName);
			intent.putExtra("com.ixlerel.dev5838.app837500.extra.KEY", fromUri);
			intent.putExtra("com.ixlerel.dev5838.app837500.extra.PATH", toPath);
			ContextCompat.startForegroundService(this, intent);
		}
	}
	//endregion

	static String fileNameOf(final String filePath) {
		// Takes the text after the last '/', or after the last backslash only when there is no
		// '/'. "a/b.mp3" gives "b.mp3" and "C:\x\y.mp3" gives "y.mp3". A name without separators
		// is returned unchanged, and null gives "".
		String fileName = filePath; // filename or last path component
		if (fileName != null) {
			int pos = fileName.lastIndexOf('/');
			if (pos < 0) {
				pos = fileName.lastIndexOf('\\');
			}
			if (pos >= 0) {
				fileName = fileName.substring(pos+1);
			}
		} else {
			fileName = "";
		}
		return fileName;
	}

	/**
	 * Always saves the current map, whatever name is passed; SAVE_CACHE with another FILENAME
	 * writes the current items under that name.
	 */
	private void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	//region AudioCacheApi
	@Override @NonNull public String getCacheDirectory() {
		// The API methods below all read the current map and fall back to empty or false results
		// when it is null, as after onDestroy; getItem then returns CacheItem.empty().
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		} else {
			return "";
		}
	}
	@Nullable public CacheItem getItem(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.getItem(cacheKey);
		} else {
			return CacheItem.empty();
		}
	}
	public boolean hasItem(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.hasItem(cacheKey);
		} else {
			return false;
		}
	}
	public boolean isCached(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.contains(cacheKey);
		} else {
			return false;
		}
	}
	@NonNull public String getItemPath(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.getPath(cacheKey);
		} else {
			return "";
		}
	}
	@NonNull public String getItemFileName(String cacheKey) {
		if (cacheMap != null) {
			return cacheMap.getFileName(cacheKey);
		} else {
			return "";
		}
	}
	public void setItemFlag(@NonNull String cacheKey, boolean fileExists) {
		if (cacheMap != null) {
			cacheMap.setFlag(cacheKey, fileExists);
		}
	}
	public void setItemStatus(@NonNull String cacheKey, @NonNull CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(cacheKey, status);
		}
	}
	public void setItemBytesAndStatus(@NonNull String cacheKey, int bytes, @NonNull CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setBytesAndStatus(cacheKey, bytes, status);
		}
	}
	public void setItemBytes(@NonNull String cacheKey, int bytes) {
		if (cacheMap != null) {
			cacheMap.setBytes(cacheKey, bytes);
		}
	}

	/**
	 * An empty name or the current name changes nothing. With a named current file, that map is
	 * parked in the registry and saved, and the new file is opened without merging. With no
	 * current file, merging is on, so if the new file already has a registered map, the items
	 * gathered without a file are merged into it. Example: current "a", setCurrentFile("b") saves
	 * "a"; if "b" is not registered, a loader fills a new map for it.
	 */
	@Override public void setCurrentFile(String newFileName) {
		if (newFileName.length() > 0) {
			if (cacheMap != null) {
				if (newFileName.equals(currentFileName)) {
					return;
				}
				boolean mergeFiles;
				if (currentFileName != null && currentFileName.length() > 0) {
					mergeFiles = false; // do NOT merge if the file was saved
					putCacheMap(currentFileName, cacheMap); // cache previous
					saveCache(currentFileName);
				} else {
					mergeFiles = true; // merge if no current file
				}
				switchToFile(newFileName, mergeFiles);
			} else {
				// Without a current map, as after onDestroy, the switch never merges.
				switchToFile(newFileName, false);
			}
		}
	}
	/**
	 * Skips names flagged not found and the current file. The loader is started with
	 * MERGE_AND_DELETE and without setting loadingFileName; its LOADED result goes to
	 * mergeCacheMap.
	 */
	@Override
	public void requestLoad(String fileName) {
		if (fileName.length() > 0) {
			SharedPreferences settings = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			boolean notFound = settings != null ? settings.getBoolean("notfound_" + fileName, false) : false;
			if (!notFound) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILENAME", fileName);
					intent.putExtra("com.ixlerel.dev5838.app837500.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public boolean downloadFile(String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * Returns true in three cases: the key is already pending; its cached file exists and
	 * overwrite is off, in which case the status is set to READY and ALREADY_IN_CACHE is
	 * broadcast; or a request was sent. Returns false when there is no map, the key is empty or
	 * there is no connectivity.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.contains(fromUri)) {
				String filePath = cacheMap.getPath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}
			if (ConnectivityHelper.isConnected()) {
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);    // immediate status change callback
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// The saving path is stored on the item first, so the TO_PATH extra and a later
				// getItemPath agree.
				String toPath = cacheMap.getSavingPath(fromUri);
				cacheMap.setPath(fromUri, toPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY", autoplay);
				// Tags the request with the file that is current now, so results arriving after a
				// switch are routed to AudioCacheUpdater.
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.TIMESTAMP", System.currentTimeMillis());

				if (playIntent != null) {
					intent.putExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY_INTENT", playIntent);
				}
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev5838.app837500.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Counted only for a request sent to the downloader, whose DOWNLOADED, CANCELLED or
				// ERROR broadcast ends the count; a cached item or a call that sends nothing adds none.
				showForegroundNotification(notification);
				startService(intent);
				// The isPending check at the top turns a repeat call for this key into an early
				// true until the download ends.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}
	/**
	 * Acts only with a map, a non-empty key, connectivity and a stored item. With an existing
	 * file, the flag and READY status are set after the background delete succeeds; with no file,
	 * they are set at once. Returns true even when the stored path is empty and nothing changes.
	 */
	public boolean deleteItem(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0
			&& ConnectivityHelper.isConnected() && cacheMap.contains(fromUri)) {
			final String filePath = cacheMap.getPath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override public void onDeleteResult(boolean deleted) {
							if (deleted) {
								cacheMap.setFlag(fromUri, false); // immediate exists/!exists change
								cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY); // immediate status change
								broadcastDeleted(fromUri, filePath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					deleteTask.execute(filePath);
				} else {
					cacheMap.setFlag(fromUri, false); // just set !exists
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY); // immediate status change
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The pending entry and foreground count are
	 * released later by the downloader's CANCELLED broadcast, not here.
	 */
	public void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev5838.app837500.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Skips a file whose load is already awaited. loadingFileName is set before the start so the
	 * loader receiver can match the reply, and a queued entry for the same file is cleared.
	 */
	final void startLoader(final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev5838.app837500.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Returns a new binder on each bind; returning true from onUnbind asks the system to call
	 * onRebind on later binds.
	 */
	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	//endregion

	@Override public void onCreate() {
		// The broadcast manager must exist before receivers are registered or anything is
		// broadcast. On Android 8.0 and later, the channel must exist before a notification using
		// its id is posted.
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0+ notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String NOTIFICATION_CHANNEL_ID = "audio_cache";

			NotificationChannel mChannel = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The field initializer already built a map; this covers null or the EMPTY constant.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {	// Default
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteCallback);
		}
		cacheMap.statusListener = statusCallback;

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev5838.app837500.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Receivers start with nothing awaited.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered before the final save-if-changed, so the result of that save
	 * reaches no receiver of this instance. The listeners are then detached and the map dropped.
	 */
	@Override public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	@Override public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back
	 * to currentFileName when FILENAME is missing or empty. START_NOT_STICKY means the system does
	 * not restart the service on its own after killing it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ixlerel.dev5838.app837500.AudioCache.action.START")) {

		} else if (action.equals("com.ixlerel.dev5838.app837500.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.ONLY_IF_CHANGED", false);
			// Saves unconditionally unless ONLY_IF_CHANGED is set; with it set, saves only when
			// there are unsaved changes.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.ixlerel.dev5838.app837500.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoader(fileName);
		} else if (action.equals("com.ixlerel.dev5838.app837500.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.ixlerel.dev5838.app837500.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev5838.app837500.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, playIntent);
		} else if (action.equals("com.ixlerel.dev5838.app837500.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.ixlerel.dev5838.app837500.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}
}
