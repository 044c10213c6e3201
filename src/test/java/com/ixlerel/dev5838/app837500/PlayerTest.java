/*
 * Robolectric tests run every check for both audio player screens, which open() builds and records
 * so that closeScreens can destroy them afterwards. setUpMedia makes Robolectric's DataSource name
 * every asset file descriptor by its start offset and gives every source a 1000 ms duration.
 * track() can then build the same key from an asset's offset and compare it with the player's data
 * source. Playback is checked through the shadow of AudioService.getPlayer(), and track info is
 * requested from the long-press menu or the options menu and read from the latest dialog or toast.
 */
package com.ixlerel.dev5838.app837500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Each test runs for both audio player screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Order matters: the screen at index 0 is expected to show Genre in track info and the other
     * to show Year.
     */
    private static final Class<?>[] SCREENS = {Audioplayer_1595028044_2ed01f0b99.class, Audioplayer_1609199066_2a5a009d3f.class};
    private Application app;
    private final List<ActivityController<? extends AppCompatActivity>> screens = new ArrayList<>();

    @Before
    public void setUpMedia() {
        app = RuntimeEnvironment.getApplication();
        // the tracks are assets of one file: each is told by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Duration 1000 ms and no preparation delay, so prepared tracks can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Screens left open would still hear the playlist managers of other tests. */
    @After
    public void closeScreens() {
        for (ActivityController<? extends AppCompatActivity> screen : screens) {
            screen.destroy();
        }
    }

    private DataSource track(String name) throws Exception {
        // Builds the same "asset@offset" key the transform gives, so it equals the player's data
        // source for the same asset.
        return DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/" + name).getStartOffset());
    }

    private AppCompatActivity open(Class<?> screen) throws Exception {
        // The controller is kept in screens before use so it is destroyed even if an assertion
        // fails later.
        screens.add(Robolectric.buildActivity(screen.asSubclass(AppCompatActivity.class)).setup());
        AppCompatActivity activity = screens.get(screens.size() - 1).get();
        // ServiceHost.runStartedServices() is called before the screen is returned, so checks see
        // what the started services produced.
        ServiceHost.runStartedServices();
        return activity;
    }

    private static ListView list(AppCompatActivity activity) {
        return (ListView) activity.findViewById(R.id.track_list);
    }

    private static String nowPlaying(AppCompatActivity activity) {
        return ((TextView) activity.findViewById(R.id.now_playing)).getText().toString();
    }

    private static void tap(AppCompatActivity activity, int position) throws Exception {
        // A null view is passed; the position doubles as the row id.
        list(activity).performItemClick(null, position, position);
        ServiceHost.idle();
    }

    /** Track info from the track's long-press menu, once its reading has ended. */
    private static void askTrackInfo(AppCompatActivity activity, int position) throws Exception {
        // getItemId answers track_info and every other call answers an AdapterContextMenuInfo for
        // the position, so only getItemId and getMenuInfo are meant to be used.
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? R.id.track_info
                        : new AdapterView.AdapterContextMenuInfo(null, position, position));
        assertTrue(activity.onContextItemSelected(item));
        // A ProgressDialog must show while the info is read; idling afterwards lets the result
        // dialog or toast appear.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ServiceHost.idle();
    }

    private static String trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The info text is the AlertDialog's message view.
        return ((TextView) ((AlertDialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openingListsThePlaylistAndTappingPlaysTheTrack() throws Exception {
        for (Class<?> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            // Titles come from the array named after the screen's simple name plus
            // "_track_titles".
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", app.getPackageName()));
            assertEquals(titles.length, list(activity).getAdapter().getCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], list(activity).getAdapter().getItem(i));
            }
            tap(activity, 1);
            // The row at position 1 must play tone_c.wav.
            ShadowMediaPlayer player = shadowOf(AudioService.getPlayer());
            assertEquals(track("tone_c.wav"), player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals("Playing: " + titles[1], nowPlaying(activity));
        }
    }

    @Test
    public void aTrackThatFailsIsReportedOnTheScreen() throws Exception {
        for (Class<?> screen : SCREENS) {
            // The playlist is written under the screen's simple name plus ".playlist" before the
            // screen opens, and the screen is then expected to list its two tracks.
            Playlist playlist = new Playlist("bad", "Bad");
            playlist.tracks.add(new AudioItem("Missing", "file:///android_asset/audio/none.wav", null, null));
            playlist.tracks.add(new AudioItem("Elsewhere", "ftp://example/a.wav", null, null));
            new Playlist.PlaylistLoader(playlist).writePlaylist(app, screen.getSimpleName() + ".playlist");
            AppCompatActivity activity = open(screen);
            // A missing asset and an unsupported scheme both end in "Unable to play" followed by
            // the track's location.
            tap(activity, 0);
            assertEquals("Unable to play file:///android_asset/audio/none.wav", nowPlaying(activity));
            tap(activity, 1);
            assertEquals("Unable to play ftp://example/a.wav", nowPlaying(activity));
        }
    }

    @Test
    public void trackInfoShowsMetadataOrTitleAndLocationOrAFailure() throws Exception {
        // tone_a, the first row, gets artist, genre and year; tone_e, the third row, makes the
        // metadata read throw.
        ShadowMediaMetadataRetriever.addMetadata(track("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(track("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addException(track("tone_e.wav"), new IllegalArgumentException("unreadable"));
        for (Class<?> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", app.getPackageName()));
            askTrackInfo(activity, 0);
            String info = trackInfo();
            assertTrue(info, info.startsWith("Title: " + titles[0] + "\nArtist: The Artist\n"));
            // Screen 0 shows the genre and screen 1 the year, matching the order of SCREENS.
            assertTrue(info, info.contains(screen == SCREENS[0] ? "Genre: Tones" : "Year: 2020"));

            // no metadata: title and location, from the options menu of the track that plays
            tap(activity, 1);
            // The options menu gives info on the playing track, tone_c, which has no metadata, so
            // each field is empty and the location ends the text.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.track_info));
            ServiceHost.idle();
            assertEquals("Title: " + titles[1] + "\nArtist: \nAlbum: \n" + (screen == SCREENS[0] ? "Genre" : "Year")
                    + ": \nComment: \nLocation: file:///android_asset/audio/tone_c.wav", trackInfo());

            // The read error on tone_e ends in a toast rather than a dialog.
            askTrackInfo(activity, 2);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
