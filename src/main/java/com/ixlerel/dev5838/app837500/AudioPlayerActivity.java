/*
 * onCreate registers a local receiver for the manager's three playlist broadcasts and then starts
 * the load service. PLAYLIST_NOT_LOADED triggers expansion from the resource arrays, and the other
 * two show the manager's current playlist in the list. A tap loads the track with a TrackLoader
 * and plays it through AudioService. The menus request track info: this shows progress dialog 3,
 * starts a 15-second timeout and has TrackLoader read the metadata through the subclass's
 * callbacks. The subclass supplies the manager class, prefix, arrays and every callback.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the audio player screens share: a screen lists the tracks of its playlist, plays the one
 * tapped and shows a track's info (dialog 2, after the progress dialog 3). Its playlist manager
 * loads the saved playlist; where there is none, the playlist is expanded from the screen's
 * arrays and saved. The screen names its manager and arrays and makes its callbacks.
 */
public abstract class AudioPlayerActivity extends AppCompatActivity {
    /**
     * Prefix of the extras the manager reads in the EXPAND request.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.";
    /**
     * How long requestTrackInfo waits before the subclass's unable-to-get-info task runs.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /**
     * Package-private so subclasses can fill and read them;
     * Audioplayer_1595028044_2ed01f0b99.updateTrackInfoText formats them into the dialog text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoLocation;

    private final Class<?> playlistManager;
    private final String managerPrefix;
    private final int[] trackArrays;
    private final int titleResId;
    /**
     * Created while the activity is constructed on the main thread, so posted tasks run there.
     */
    private final Handler handler = new Handler();
    /**
     * The pending timeout of the latest info request; a new request replaces it, so
     * stopTrackInfoTimeout cancels only the newest.
     */
    private Runnable trackInfoTimeout;
    /**
     * Kept so that dialog 2, if created later, starts with the latest text.
     */
    private String trackInfoText = "";
    private AlertDialog trackInfoDialog;
    /**
     * Replaced by the playlist's own list in showPlaylist, so list positions index it directly.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    /**
     * The last track tapped; the track-info menu item is enabled only once it is set.
     */
    private AudioItem currentItem;
    private ArrayAdapter<String> adapter;
    private TextView nowPlaying;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either of the other registered actions, PLAYLIST_LOADED or PLAYLIST_EXPANDED,
            // refreshes the list from the manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    /**
     * The screen's playlist manager, the prefix of its actions and broadcasts, the screen's arrays
     * of track files, titles, descriptions and types, and its title.
     */
    AudioPlayerActivity(Class<?> playlistManager, String managerPrefix, int[] trackArrays, int titleResId) {
        // trackArrays must hold four ids in the order files, titles, descriptions, types, because
        // expandPlaylist reads them by index 0 to 3.
        this.playlistManager = playlistManager;
        this.managerPrefix = managerPrefix;
        this.trackArrays = trackArrays;
        this.titleResId = titleResId;
    }

    /** The file of the screen's saved playlist. */
    String getPlaylistFile() {
        // For example, a screen class Foo uses Foo.playlist; the name follows the runtime class,
        // so each subclass has its own file.
        return getClass().getSimpleName() + ".playlist";
    }

    abstract Intent createLoadIntent();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Playlist getCurrentPlaylist();

    abstract TrackLoader.TrackCallback createTrackCallback(AudioItem item);

    /** The track that failed to load last, or null. */
    abstract String getFailedTrack();

    abstract void clearFailedTrack();

    abstract MetadataCallback createMetadataCallback(AudioItem item);

    /** Shows the title and location of a track that has no metadata. */
    abstract Runnable createShowTrackInfoTask(AudioItem item);

    /** Tells that the track info can't be had. */
    abstract Runnable createUnableToGetInfoTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(titleResId);
        nowPlaying = (TextView) findViewById(R.id.now_playing);
        ListView trackList = (ListView) findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(adapter);
        // The position maps straight into tracks because the adapter holds the titles in the same
        // order.
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playTrack(tracks.get(position));
            }
        });
        // Long-pressing a row opens a context menu that offers that row's track info.
        registerForContextMenu(trackList);

        // The receiver is registered before the load starts, so the reply broadcast cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Unregistering and dropping pending handler tasks, a timeout among them, keeps anything
        // from running against a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Seeds the current playlist and has the manager fill it from the screen's arrays and save it.
     */
    private void expandPlaylist() {
        // A new empty playlist, named by the class and titled by the screen title, is made current
        // before the manager is asked to expand.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(titleResId)));
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, playlistManager);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile());
        // Asks the manager to write the expanded playlist to getPlaylistFile(), the same file the
        // next load request names.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the list as it was.
        if (playlist != null) {
            tracks = playlist.tracks;
            adapter.clear();
            for (AudioItem item : tracks) {
                adapter.add(item.title);
            }
        }
    }

    /**
     * Loads the track with the screen's callback, which has it played, or records its failure,
     * which is then shown.
     */
    private void playTrack(AudioItem item) {
        // Stored first so the info item can refer to it; the menu is then rebuilt so that item
        // becomes enabled.
        currentItem = item;
        // The failure mark is cleared before loading so that the previous track's failure is not
        // shown.
        clearFailedTrack();
        supportInvalidateOptionsMenu();
        new TrackLoader(this, item.location, createTrackCallback(item)) {
            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // Runs on the main thread after the load, and the failure is checked only after
                // super.onPostExecute, so anything recorded there is seen.
                super.onPostExecute(trackInfo);
                if (getFailedTrack() != null) {
                    nowPlaying.setText(getString(R.string.unable_to_play, getFailedTrack()));
                }
            }
        }.execute();
    }

    /**
     * Plays the loaded track and shows what plays; a track that can't be played is recorded as
     * failed by its location.
     */
    void play(AudioItem item, TrackInfo trackInfo) {
        try {
            AudioService.play(trackInfo);
            nowPlaying.setText(getString(R.string.now_playing, item.title));
        } catch (IOException e) {
            e.printStackTrace();
            // A playback error goes to a new callback for the item, as STATUS_UNAVAILABLE for its
            // location.
            createTrackCallback(item).onStatus(item.location, TrackLoader.STATUS_UNAVAILABLE);
        }
    }

    /**
     * Shows the progress dialog and reads the track's metadata, which fills dialog 2.
     */
    private void requestTrackInfo(AudioItem item) {
        // Dialog 3, the indeterminate progress dialog, shows while the metadata loads.
        showDialog(3);
        trackInfoTimeout = createUnableToGetInfoTask();
        // If nothing cancels it within 15 seconds, the unable-to-get-info task runs; loadMetadata
        // is given the same task.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        TrackLoader.loadMetadata(handler, this, item.location, createMetadataCallback(item), createShowTrackInfoTask(item), trackInfoTimeout);
    }

    /**
     * Puts the text of the info fields into dialog 2.
     */
    void setTrackInfoText(String text) {
        trackInfoText = text;
        // An existing dialog 2 has its message updated in place, because showDialog reuses the
        // dialog created the first time.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(text);
        }
    }

    void stopTrackInfoTimeout() {
        // Removes only the latest timeout set by requestTrackInfo.
        handler.removeCallbacks(trackInfoTimeout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused by showDialog.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.track_info_reading));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The info item stays disabled until a track has been tapped.
        menu.findItem(R.id.track_info).setEnabled(currentItem != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.track_info && currentItem != null) {
            requestTrackInfo(currentItem);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, R.id.track_info, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.track_info) {
            // The long-pressed row's position indexes tracks, the same mapping a tap uses.
            requestTrackInfo(tracks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position));
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
