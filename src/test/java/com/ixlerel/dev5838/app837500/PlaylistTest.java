/*
 * Tests both playlist manager services through reflection. use() selects a manager, derives its
 * screen name and action prefix, clears the current playlist and forgets recorded broadcasts.
 * call() invokes the manager's static methods by name. A LocalBroadcastManager receiver registered
 * before each test records every manager's result broadcasts, and results() reduces them to
 * "ACTION STATUS" strings. Work runs either whole through ServiceHost.run, or through handle(),
 * which calls onHandleIntent on a built service so a CANCEL can be delivered first or a thrown
 * exception caught.
 */
package com.ixlerel.dev5838.app837500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Each test runs for both playlist managers, each with its own screen's arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The extras prefix is shared by both managers, while actions carry the screen name through
     * prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev5838.app837500.PlaylistManager.extra.";
    private static final Class<?>[] MANAGERS = {Audioplayer_1595028044_2ed01f0b99_PlaylistManager.class, Audioplayer_1609199066_2a5a009d3f_PlaylistManager.class};

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps broadcasts in arrival order, so result() reads the last one and results().get(0) the
     * first.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private Class<? extends IntentService> manager;
    private String prefix;
    private String screen;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (Class<?> type : MANAGERS) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // For a manager named X_PlaylistManager this gives
                // "com.ixlerel.dev5838.app837500.X.PlaylistManager.broadcast.ERROR", and likewise
                // for the other actions.
                filter.addAction("com.ixlerel.dev5838.app837500." + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.broadcast.") + action);
            }
        }
        // A filter with categories matches only intents whose categories it all lists, so
        // broadcasts carrying CATEGORY_DEFAULT still match; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        // Unregistering stops this test's receiver from recording later tests' broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void use(Class<?> type) {
        manager = type.asSubclass(IntentService.class);
        screen = type.getSimpleName().replace("_PlaylistManager", "");
        prefix = "com.ixlerel.dev5838.app837500." + screen + ".PlaylistManager.";
        // The current playlist is static, so it is reset here before each manager is tested.
        setCurrent(null);
        broadcasts.clear();
    }

    /**
     * Takes the first declared method with that name and invokes it with a null receiver, so it
     * works only for static methods.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void setCurrent(Playlist playlist) {
        try {
            call("setCurrentPlaylist", playlist);
        } catch (Exception e) {
            // Rethrown unchecked so use() can call it without declaring exceptions.
            throw new AssertionError(e);
        }
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /** Each broadcast's action and status, and forgets them. */
    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the action after its last '.' and appends the status if there is one, e.g.
            // "PLAYLIST_NOT_LOADED STALE"; a broadcast with no status gives just the action.
            results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return results;
    }

    private String result() {
        List<String> results = results();
        // Throws if no broadcast was recorded.
        return results.get(results.size() - 1);
    }

    private Intent intent(String action) {
        // An explicit intent to the selected manager, with the action built as prefix + "action."
        // + name.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent expand(String fileName) {
        Resources resources = app.getResources();
        // Passes the file name, the save-after-expanding flag, and the four array resource ids
        // looked up by the screen name.
        return intent("EXPAND").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", resources.getIdentifier(screen + "_track_files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", resources.getIdentifier(screen + "_track_titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resources.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", resources.getIdentifier(screen + "_track_types", "array", app.getPackageName()));
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is looked up on IntentService but dispatched to the manager's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ServiceHost.idle();
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        for (Class<?> type : MANAGERS) {
            use(type);
            // The id and author are set on the seed so the load below can show they survive the
            // expand, save and load.
            Playlist seed = new Playlist("id-" + screen, "Seed");
            seed.author = "Author";
            setCurrent(seed);
            ServiceHost.run(manager, expand(screen + ".json"));
            assertEquals("PLAYLIST_SAVED", result());
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
            assertEquals(titles.length, current().tracks.size());
            // playback is told of the expanded playlist
            Field played = AudioService.class.getDeclaredField("playlist");
            played.setAccessible(true);
            assertSame(current(), played.get(null));
            assertTrue(app.getFileStreamPath(screen + ".json").exists());

            // a fresh process
            setCurrent(null);
            ServiceHost.run(manager, (Intent) call("createLoadIntent", app, screen + ".json"));
            assertEquals("PLAYLIST_LOADED", result());
            Playlist loaded = current();
            assertEquals("id-" + screen, loaded.id);
            assertEquals("Author", loaded.author);
            assertEquals(titles[1], loaded.tracks.get(1).title);
            assertEquals("file:///android_asset/audio/tone_c.wav", loaded.tracks.get(1).location);

            // The file is at least 20 ms old, so a 5 ms maximum age must reject it as stale.
            Thread.sleep(20);
            ServiceHost.run(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", screen + ".json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
            assertEquals("PLAYLIST_NOT_LOADED STALE", result());
        }
    }

    @Test
    public void failuresEndInTheirStatus() throws Exception {
        for (Class<?> type : MANAGERS) {
            use(type);
            ServiceHost.run(manager, (Intent) call("createLoadIntent", app, "none.json"));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", result());
            // An empty file name ends in ERROR ERROR_LOADING, while a missing file gives NOT_FOUND
            // and unparseable content gives PLAYLIST_NOT_LOADED ERROR_LOADING.
            ServiceHost.run(manager, (Intent) call("createLoadIntent", app, ""));
            assertEquals("ERROR ERROR_LOADING", result());
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("{not json".getBytes("UTF-8"));
            }
            ServiceHost.run(manager, (Intent) call("createLoadIntent", app, "bad.json"));
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", result());
            // use() cleared the current playlist, so there is nothing to save and the save ends in
            // ERROR_SAVING.
            ServiceHost.run(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            assertEquals("ERROR ERROR_SAVING", result());
            // Expanding with no current playlist fails and leaves the current playlist null.
            ServiceHost.run(manager, expand("expanded.json"));
            assertEquals("ERROR ERROR_EXPANDING", result());
            assertNull(current());
        }
    }

    @Test
    public void cancelEndsTheWorkAsCancelled() throws Exception {
        for (Class<?> type : MANAGERS) {
            use(type);
            setCurrent(new Playlist("id", "Seed"));
            IntentService service = Robolectric.buildService(manager).create().get();
            // CANCEL goes through onStartCommand rather than onHandleIntent, and is expected to
            // cancel the work handled after it.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            handle(service, (Intent) call("createLoadIntent", app, "none.json"));
            assertEquals("ERROR CANCELLED_LOADING", result());
            handle(service, expand("cancelled.json"));
            // The first broadcast of the expand must be the cancellation, and no playlist file may
            // be written.
            assertEquals("ERROR CANCELLED_EXPANDING", results().get(0));
            assertFalse(app.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void statusTellsOtherComponentsOfRunningWork() throws Exception {
        for (Class<?> type : MANAGERS) {
            use(type);
            setCurrent(new Playlist("id", "Seed"));
            // an expand without its arrays fails while expanding, and the status says so
            try {
                // With no array ids the expand throws Resources.NotFoundException, wrapped by
                // reflection; fail() makes sure it really threw.
                handle(Robolectric.buildService(manager).create().get(), intent("EXPAND"));
                fail();
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof Resources.NotFoundException);
            }
            // After the thrown expand, a plain wrapper context must see all three flags set.
            ContextWrapper other = new ContextWrapper(app);
            assertTrue((Boolean) call("isExpanding", other));
            assertTrue((Boolean) call("isLoading", other));
            assertTrue((Boolean) call("isSaving", other));
            // A completed load, even one that ends in NOT_FOUND, must clear all three flags.
            ServiceHost.run(manager, (Intent) call("createLoadIntent", app, "none.json"));
            assertFalse((Boolean) call("isExpanding", other));
            assertFalse((Boolean) call("isLoading", other));
            assertFalse((Boolean) call("isSaving", other));
        }
    }
}
