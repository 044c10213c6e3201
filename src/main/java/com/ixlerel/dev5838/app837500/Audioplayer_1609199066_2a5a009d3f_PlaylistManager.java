/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status kept in shared preferences. A load
 * reads the file header first and reads the whole playlist only when the header timestamp is
 * within the allowed age. A loaded or expanded playlist becomes the static current playlist, which
 * later expand and save requests work from. Every status change goes through setStatus, which
 * updates the volatile field and commits the name to preferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. A cancel request is acted on in
 * onStartCommand, on arrival, by flagging the service and stopping the active loader or expander.
 */
package com.ixlerel.dev5838.app837500;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609199066_2a5a009d3f_PlaylistManager extends IntentService {

    /**
     * Serves both as the preferences file name and as the prefix of every action and broadcast
     * name.
     */
    private static final String PREF_NAME = "com.ixlerel.dev5838.app837500.Audioplayer_1609199066_2a5a009d3f.PlaylistManager";

    private static final String ACTION_BASE = PREF_NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Extras use a different prefix from actions and broadcasts, so extra keys do not begin with
     * getIntentPrefix().
     */
    private static final String EXTRA_BASE = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = PREF_NAME + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int. It is the default
     * age limit when a load intent carries no max-age extra.
     */
    private static final int STANDARD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and stays reachable through getCurrentPlaylist
     * and setCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1609199066_2a5a009d3f_PlaylistManager() {

        super(Audioplayer_1609199066_2a5a009d3f_PlaylistManager.class.getSimpleName());

    }

    /**
     * The intent names this class explicitly and has no data URI. Its max age of 0 makes
     * loadPlaylist skip the freshness test.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609199066_2a5a009d3f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //force load

        return intent;

    }

    /**
     * Returns the playlist only when it was read as fresh, and null in every other case; the
     * reason is left in status. The loader is stored in the field before reading so that a cancel
     * can reach it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        try {

            // The current time is taken before the header read, so time spent reading does not
            // count toward the playlist's age.
            final long nowUTC = System.currentTimeMillis();

            loader.readHeader(this, fileName);

            if (!loader.isCancelled() && !loader.isStopped()) {

                final long ageMilliSecs = nowUTC - loader.timestamp;

                // Parsed as maxAge <= 0 || (age >= 0 && age <= maxAge). For example, with the
                // one-day default and a header stamped two hours ago, age = 7,200,000 and the
                // playlist is read. A timestamp in the future gives a negative age, which counts
                // as STALE.
                if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) {

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent runs its cancel check or
                    // publishes the playlist.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } else {

                // Stopped during the header read. The caller replaces this status for a cancel.
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        } catch (final FileNotFoundException e) {

            // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (final IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        return playlist;

    }

    /**
     * Covers the action and broadcast names, but not the extra keys.
     */
    public static String getIntentPrefix() {

        return PREF_NAME + '.';

    }

    /**
     * Replaces the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * Needs a non-null playlist and a non-empty file name. Invalid input and a failed write both
     * fall through to ERROR_SAVING and an error broadcast, while the early return keeps a
     * successful save off that path.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            try {

                loader.writePlaylist(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);

                return;

            } catch (final IOException e) {

                e.printStackTrace();

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);

    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in any context sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        saveStatusPref(STATUS_KEY, status);

    }

    private void broadcastPlaylistSaved(final String fileName) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Stores the enum's name(), which readStatus turns back into the enum with valueOf.
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                editor.commit();

            }

        }

    }

    /**
     * The status extra comes from the status field, so callers set the failure status first, as
     * every caller here does. A null file name or playlist id is left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {

            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        }

        if (playlistId != null) {

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if a stored
     * name matches no enum constant.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {

            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        }
        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any start request, so broadcastManager is set before any method
        // here sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader that is writing a save is left to finish. Otherwise an active read or write is
        // marked cancelled, and a running or pending expansion is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is set before the file name is checked, so isLoading is true even for a
                // request that then fails validation.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        STANDARD_MAX_AGE_MILLISECS);

                if (fileName != null && !"".equals(fileName)) {

                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Any of the three cancel signals wins over whatever loadPlaylist reported. A
                    // playlist that was already read is then not made current, although
                    // AudioService was already told about it.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);

                    } else {

                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {

                            final Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, also
                            // when the header read stopped early.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(notLoadedIntent);

                        }

                    }

                } else {

                    // A null or empty file name is reported without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, which is why the success path assigns the
                // field through the class name.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {

                    Playlist expanded = null;

                    final String playlistId = currentPlaylist.id;

                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers supply
                    // all four array IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving here. A null one passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier skips the expansion and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);

                    } else {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it. It takes id and title from the current
                            // playlist, and the other metadata is copied onto it before the tracks
                            // are added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);

                            expander.author = currentPlaylist.author;
                            expander.cover = currentPlaylist.cover;
                            expander.album = currentPlaylist.album;
                            expander.genre = currentPlaylist.genre;

                            expanded = expander.addTracks(files, titles, descriptions, types).build();

                        }

                    }

                    // A cancel during addTracks or build discards the result, and the early return
                    // also skips any save.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;

                    }

                    // On success AudioService is told, the expanded playlist becomes current, and
                    // EXPANDED is broadcast before the optional save moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        final Intent expandedIntent = new Intent();

                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1609199066_2a5a009d3f_PlaylistManager.currentPlaylist = expanded;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(expandedIntent);

                        if (saveAfterExpanding) {

                            savePlaylist(expanded, fileName);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);

                    }

                } else {

                    // Expanding needs a loaded or set current playlist; without one, the error
                    // broadcast carries neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again. With no current playlist or no file name it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, so a cancel reaches a
     * loader or expander that is busy with an earlier intent. Once set, cancelled stays true for
     * the rest of this instance, so a load or expand still queued in it reports a cancel.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();

        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);

    }

}
