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
 * An audio player: lists the tracks of its playlist, plays the one tapped and shows a track's
 * info. Its playlist manager loads the saved playlist; where there is none, the playlist is
 * expanded from the screen's arrays and saved.
 */
public class Audioplayer_1609199066_2a5a009d3f extends AppCompatActivity {
    static final String PLAYLIST_FILE = "Audioplayer_1609199066_2a5a009d3f.playlist";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    String failedTrackUri;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean showTrackInfo;

    private final Handler handler = new Handler();
    private Runnable trackInfoTimeout;
    private String trackInfoText = "";
    private AlertDialog trackInfoDialog;
    private List<AudioItem> tracks = new ArrayList<>();
    private AudioItem currentItem;
    private ArrayAdapter<String> adapter;
    private TextView nowPlaying;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1609199066_2a5a009d3f_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        nowPlaying = (TextView) findViewById(R.id.now_playing);
        ListView trackList = (ListView) findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(adapter);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playTrack(tracks.get(position));
            }
        });
        registerForContextMenu(trackList);

        String prefix = Audioplayer_1609199066_2a5a009d3f_PlaylistManager.getIntentPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1609199066_2a5a009d3f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Seeds the current playlist and has the manager fill it from the screen's arrays and save it.
     */
    private void expandPlaylist() {
        Audioplayer_1609199066_2a5a009d3f_PlaylistManager.setCurrentPlaylist(
                new Playlist("Audioplayer_1609199066_2a5a009d3f", getString(R.string.Audioplayer_1609199066_2a5a009d3f_activity_title)));
        Intent intent = new Intent(Audioplayer_1609199066_2a5a009d3f_PlaylistManager.getIntentPrefix() + "action.EXPAND", null,
                this, Audioplayer_1609199066_2a5a009d3f_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1609199066_2a5a009d3f_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1609199066_2a5a009d3f_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1609199066_2a5a009d3f_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1609199066_2a5a009d3f_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist != null) {
            tracks = playlist.tracks;
            adapter.clear();
            for (AudioItem item : tracks) {
                adapter.add(item.title);
            }
        }
    }

    private void playTrack(AudioItem item) {
        currentItem = item;
        failedTrackUri = null;
        supportInvalidateOptionsMenu();
        new TrackLoader(this, item.location, new Audioplayer_1609199066_2a5a009d3f_ItemTrackCallback(this, item)) {
            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                super.onPostExecute(trackInfo);
                if (failedTrackUri != null) {
                    nowPlaying.setText(getString(R.string.unable_to_play, failedTrackUri));
                }
            }
        }.execute();
    }

    /**
     * Plays the loaded track and shows what plays.
     */
    static void access$3300(Audioplayer_1609199066_2a5a009d3f activity, AudioItem item, TrackInfo trackInfo) {
        try {
            AudioService.play(trackInfo);
            activity.nowPlaying.setText(activity.getString(R.string.now_playing, item.title));
        } catch (IOException e) {
            e.printStackTrace();
            activity.failedTrackUri = item.location;
        }
    }

    /**
     * Shows the progress dialog and reads the track's metadata, which fills dialog 2.
     */
    private void requestTrackInfo(AudioItem item) {
        showTrackInfo = false;
        showDialog(3);
        trackInfoTimeout = new Audioplayer_1609199066_2a5a009d3f_UnableToGetInfoTask(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        TrackLoader.loadMetadata(handler, this, item.location, new Audioplayer_1609199066_2a5a009d3f_MetadataCallback(this, item),
                new Audioplayer_1609199066_2a5a009d3f_ShowTrackInfoTask(this, item), trackInfoTimeout);
    }

    /**
     * Puts the info fields into the text of dialog 2.
     */
    static void access$5100(Audioplayer_1609199066_2a5a009d3f activity) {
        activity.trackInfoText = activity.getString(R.string.Audioplayer_1609199066_2a5a009d3f_track_info, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoLocation);
        if (activity.trackInfoDialog != null) {
            activity.trackInfoDialog.setMessage(activity.trackInfoText);
        }
    }

    /**
     * Stops the pending time-out of the track info.
     */
    static void access$5300(Audioplayer_1609199066_2a5a009d3f activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * Refreshes the menu.
     */
    static void access$5500(Audioplayer_1609199066_2a5a009d3f activity) {
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(showTrackInfo ? trackInfoText : "");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
            requestTrackInfo(tracks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position));
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
