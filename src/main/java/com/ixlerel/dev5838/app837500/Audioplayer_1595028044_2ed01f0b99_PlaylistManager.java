/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome through local broadcasts. Clients send action intents,
 * for example one built by createLoadIntent. onHandleIntent passes each request to loadPlaylist,
 * the expand branch or savePlaylist. Each step records a PlaylistStatus through setStatus, which
 * also writes it to private shared preferences so the static isLoading, isSaving and isExpanding
 * checks can read it without a service instance. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save requests use as input. A cancel intent is caught in
 * onStartCommand on the main thread, so it can stop a loader or expander that the worker thread is
 * still running.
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

public class Audioplayer_1595028044_2ed01f0b99_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, which getActionPrefix exposes so
     * other components can build or match them.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5838.app837500.Audioplayer_1595028044_2ed01f0b99.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries the name of
     * a PlaylistStatus constant.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds only the last status, stored under
     * STATUS_SETTING.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev5838.app837500.Audioplayer_1595028044_2ed01f0b99.PlaylistManager";
    private static final String STATUS_SETTING = "STATUS";

    /**
     * Written on the worker thread and read by main-thread callbacks, hence volatile; it mirrors
     * the stored preference and is the value broadcastError reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so every later load or
     * expand handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * These hold the reader or writer and the expander in use, so onStartCommand and onDestroy on
     * the main thread can stop work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate, which IntentService runs before it handles any intent, so every
     * broadcast method can rely on it.
     */
    private LocalBroadcastManager broadcaster;

    // The currently loaded, and finally expanded, playlist.
    private static Playlist currentPlaylist;

    public Audioplayer_1595028044_2ed01f0b99_PlaylistManager() {
        super("Audioplayer_1595028044_2ed01f0b99_PlaylistManager");
    }

    /**
     * Returns an intent which loads the playlist stored in the given file.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595028044_2ed01f0b99_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so the file is read
        // whatever its timestamp; without this extra, onHandleIntent applies its 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles a load intent with the given parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the header is read, so a slow open does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.readHeader(this, filename);
            // If the loader is cancelled or stopped during open, nothing is read, the status
            // becomes ERROR_LOADING, which the caller replaces for a cancel, and the method
            // returns null.
            if (!loader.isCancelled() && !loader.isStopped()) {
                long ageMillis = now - loader.timestamp;
                // A non-positive maxAgeMillis accepts any age; otherwise the age must lie between
                // 0 and the limit. With the 24-hour default of 86,400,000 ms, a file stamped 2
                // hours earlier has an age of 7,200,000 ms and is read as FRESH. A file stamped 25
                // hours earlier, or later than now, is STALE and yields null.
                if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent broadcasts
                    // the load.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, so receivers of
            // the not-loaded broadcast can tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the prefix for all actions sent to this service.
     *
     * @return the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests read; it neither changes
     * nor persists the status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handles a save intent with the given parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The writer is kept in the field so a cancel intent can mark it stopped; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from also reaching the error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated first, so a broadcastError call right after sees the new status;
        // the value is then persisted for the static checks.
        saveStatus(STATUS_SETTING, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String setting, PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the worker thread goes on.
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(setting, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure occurred from the status name, so every caller sets the
        // status before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns whether there is an expand process already running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status, so it works without a running service instance.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the last playlist which was successfully loaded or expanded by this service.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether there is a load or expand process already running.
     *
     * @return whether there is a load or expand process already running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING counts both as loading here and as saving in isSaving, since an expand may end
        // with a save.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether there is a save or expand process already running.
     *
     * @return whether there is a save or expand process already running.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the most recently recorded status.
     *
     * @return the current status.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // With no stored value the result stays UNKNOWN; otherwise valueOf turns the name that
        // saveStatus wrote back into its constant.
        if (pref != null && pref.contains(STATUS_SETTING)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader still reading or writing under
        // another status is marked cancelled, and only a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the intent carries no max age; createLoadIntent
                // always supplies 0.
                long maxAge = 24 * 60 * 60 * 1000L; // 24 hours as default
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel overrides whatever status loadPlaylist set, so receivers get
                // CANCELLED_LOADING in an error broadcast even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent notify = new Intent();
                    notify.setAction(BROADCAST_PLAYLIST_LOADED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a loaded playlist replaces the shared one; a stale, missing or failed
                    // load leaves the previous playlist in place.
                    currentPlaylist = playlist;
                    notify.putExtra(EXTRA_FILENAME, filename);
                    notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(notify);
                } else {
                    Intent notify = new Intent();
                    notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    // For a null result the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist.
                    notify.putExtra(EXTRA_STATUS, status.name());
                    notify.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notify);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // One snapshot of the static field keeps the whole expand on the same playlist
                // even if setCurrentPlaylist runs meanwhile. With no playlist, the request ends in
                // ERROR_EXPANDING with a null id.
                Playlist currentPlaylistCopy = currentPlaylist;
                String playlistId = null;
                String filename = null;
                boolean saveAfterDone = false;
                if (currentPlaylistCopy != null) {
                    playlistId = currentPlaylistCopy.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    saveAfterDone = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistCopy.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id, title and header
                            // fields, then appends tracks from four parallel string arrays.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylistCopy.id, currentPlaylistCopy.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = currentPlaylistCopy.author;
                            expander.version = currentPlaylistCopy.version;
                            expander.description = currentPlaylistCopy.description;
                            expander.created = currentPlaylistCopy.created;
                            playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }

                    // A cancel that arrives during addTracks or build is caught here, so a
                    // cancelled expand never replaces the current playlist or starts a save.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast and before
                    // any save.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent notify = new Intent();
                    notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(notify);

                    if (saveAfterDone) {
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // its SAVED or error broadcast comes second.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it stands; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents on one worker thread, so a cancel is acted on here
        // on the main thread while an earlier task may still be running. The intent is still
        // passed on and is then ignored in onHandleIntent. stopSelf then asks the service to stop.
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
        return super.onStartCommand(intent, flags, startId);
    }
}
