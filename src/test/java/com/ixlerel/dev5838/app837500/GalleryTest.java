/*
 * Robolectric tests for the photo grid activity and its pager activity. They cover tapping a
 * thumbnail to open the pager at that index, toggling captions on every page and across
 * recreation, setting a wallpaper once storage permission is granted, sharing a photo, and going
 * up from the pager to the grid. Expected bytes always come from the gallery assets through
 * asset() and read(), and shared streams and the wallpaper copy are compared with them. Before
 * each test, setUpMediaStore installs a fresh MediaStoreHost, so the wallpaper flow's insert lands
 * in a list that assertSetsWallpaper can inspect.
 */
package com.ixlerel.dev5838.app837500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder prefix; asset() appends a photo file name such as "photo2.jpg" to it.
     */
    private static final String GALLERY = "Photogallery_1609196432_34f445b5bf/gallery_1/";

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it; an empty stream
     * gives an empty array.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Only the n bytes actually read are written, so a short final read adds no stale
            // buffer bytes.
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] asset(String name) throws Exception {
        return read(RuntimeEnvironment.getApplication().getAssets().open(GALLERY + name));
    }

    /** The stream of the chooser's intent opens to the photo's bytes. */
    private static void assertSharesPhoto(Intent chooser, String name) throws Exception {
        // The chooser must wrap a SEND intent whose EXTRA_STREAM is opened through the app's
        // content resolver, so this check holds for whichever provider serves the Uri: the asset
        // provider in the grid, the file provider in the pager.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(asset(name), read(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)));
    }

    private MediaStoreHost mediaStore;

    @Before
    public void setUpMediaStore() {
        // Registering under MediaStore.AUTHORITY sends the app's media store calls to this
        // instance, and a new one per test keeps its paths list empty at the start.
        mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** The chooser's ATTACH_DATA intent carries the MediaStore URI of the copy in Pictures. */
    private void assertSetsWallpaper(Activity activity, String name) throws Exception {
        // Reads the next started activity, which the wallpaper flow must have started as a
        // chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The copy must land at wallpaper.jpg inside the app's folder under the public Pictures
        // directory.
        File copy = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "HATIK - La Meilleure (Music Offline)"), "wallpaper.jpg");
        // MediaStoreHost.insert returns the list size as the id, so the first insert into a fresh
        // store gets id 1 and its path sits at index 0.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), attach.getData());
        assertEquals(copy.getAbsolutePath(), mediaStore.paths.get(0));
        assertArrayEquals(asset(name), read(new FileInputStream(copy)));
    }

    private static Photogallery_1609196432_34f445b5bf startGrid() throws Exception {
        // setup() takes the activity through create, start and resume, and ServiceHost.idle() is
        // then called before any view is checked.
        Photogallery_1609196432_34f445b5bf grid = Robolectric.buildActivity(Photogallery_1609196432_34f445b5bf.class).setup().get();
        ServiceHost.idle();
        return grid;
    }

    @Test
    public void gridShowsThumbnailsAndOpensThePagerAtTheTappedPhoto() throws Exception {
        Photogallery_1609196432_34f445b5bf grid = startGrid();
        assertEquals("Photo Gallery", grid.getTitle().toString());
        assertNull(grid.getSupportActionBar().getCustomView());
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        // The grid is expected to lay out exactly four thumbnails, each with a loaded drawable.
        assertEquals(4, recycler.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
        }
        // Tapping the third child must start the pager with "index_position" 2, so the index is
        // zero-based.
        recycler.getChildAt(2).performClick();
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(Photogallery_1609196432_34f445b5bf_Content.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("index_position", -1));

        // The pager is built from the captured intent so it starts just as the tap would start it.
        Photogallery_1609196432_34f445b5bf_Content pager = Robolectric.buildActivity(Photogallery_1609196432_34f445b5bf_Content.class, detail).setup().get();
        ServiceHost.idle();
        assertEquals(2, pager.pager.getCurrentItem());
        // instantiateItem returns the fragment for position 2, whose view holds the title, caption
        // and photo of the third photo.
        View page = ((PhotoViewerFragment) pager.adapter.instantiateItem(pager.pager, 2)).getView();
        assertEquals("Blue", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A blue placeholder photo", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
    }

    private static int captionVisibility(Photogallery_1609196432_34f445b5bf_Content pager, int position) {
        // Gets the page's fragment from the adapter and reads the visibility of its caption panel.
        return ((PhotoViewerFragment) pager.adapter.instantiateItem(pager.pager, position)).getView().findViewById(R.id.caption_panel).getVisibility();
    }

    @Test
    public void pagerCaptionsToggleOnEveryPageAndSurviveRecreation() throws Exception {
        // Built with no intent, so the page at position 0 is checked.
        ActivityController<Photogallery_1609196432_34f445b5bf_Content> controller = Robolectric.buildActivity(Photogallery_1609196432_34f445b5bf_Content.class).setup();
        assertEquals(View.VISIBLE, captionVisibility(controller.get(), 0));
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.captions));
        ServiceHost.idle();
        // Runs main-looper tasks posted with delays of up to one second before the visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, captionVisibility(controller.get(), 0));
        // Page 1 is hidden too, so the toggle applies to every page, not only the one shown.
        assertEquals(View.GONE, captionVisibility(controller.get(), 1));

        // recreate() goes through save and restore; the hidden state must come back, and a second
        // toggle makes the captions visible again.
        controller.recreate();
        ServiceHost.idle();
        assertEquals(View.GONE, captionVisibility(controller.get(), 0));
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.captions));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, captionVisibility(controller.get(), 0));
    }

    @Test
    public void gridSetsWallpaperAfterThePermissionIsGranted() throws Exception {
        Photogallery_1609196432_34f445b5bf grid = startGrid();
        RoboMenu menu = new RoboMenu(grid);
        // With item id 1 the expected wallpaper is photo2.jpg, and with item id 0 the share is
        // photo1.jpg, so in these tests the item id picks the photo and the group id picks the
        // action.
        assertTrue(grid.onContextItemSelected(menu.add(1, 1, 0, "wallpaper")));
        // Without the permission, the grid must first request WRITE_EXTERNAL_STORAGE.
        String[] requested = shadowOf(grid).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);

        // The permission is granted on the application before the result callback is called, with
        // request code 2, the code the pager test sees in the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grid.onRequestPermissionsResult(2, requested, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetsWallpaper(grid, "photo2.jpg");
    }

    @Test
    public void pagerAsksWithItsRationaleThenSetsWallpaper() throws Exception {
        // Position 3 is the fourth photo, so photo4.jpg is expected as the wallpaper.
        Photogallery_1609196432_34f445b5bf_Content pager = Robolectric.buildActivity(Photogallery_1609196432_34f445b5bf_Content.class,
                new Intent().putExtra("index_position", 3)).setup().get();
        // With the rationale flag set, the pager must show its dialog first and request the
        // permission only after the positive button is pressed.
        shadowOf(pager.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        assertEquals(2, shadowOf(pager).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pager.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetsWallpaper(pager, "photo4.jpg");
    }

    @Test
    public void gridSharesThroughTheAssetProvider() throws Exception {
        Photogallery_1609196432_34f445b5bf grid = startGrid();
        // Group 3 with item 0 is expected to share the first photo, photo1.jpg, straight from the
        // assets.
        assertTrue(grid.onContextItemSelected(new RoboMenu(grid).add(3, 0, 0, "share")));
        assertSharesPhoto(shadowOf(grid).getNextStartedActivity(), "photo1.jpg");
    }

    @Test
    public void pagerSharesACopyThroughTheFileProvider() throws Exception {
        // Position 1 is the second photo, so photo2.jpg is expected.
        Photogallery_1609196432_34f445b5bf_Content pager = Robolectric.buildActivity(Photogallery_1609196432_34f445b5bf_Content.class,
                new Intent().putExtra("index_position", 1)).setup().get();
        assertTrue(shadowOf(pager).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // An authority of the package name plus ".provider" shows the pager shares a copied file
        // rather than the asset itself.
        assertEquals(pager.getPackageName() + ".provider", stream.getAuthority());
        assertSharesPhoto(chooser, "photo2.jpg");

        // with no folder to copy into, there is nothing to share
        File files = pager.getFilesDir();
        // Empties the files directory, then replaces it with a plain file at the same path, so the
        // copy has no folder to go into.
        for (File file : files.listFiles()) {
            file.delete();
        }
        assertTrue(files.delete() && files.createNewFile());
        assertTrue(shadowOf(pager).clickMenuItem(R.id.share));
        // With the copy impossible, no chooser may be started.
        assertNull(shadowOf(pager).getNextStartedActivity());
    }

    @Test
    public void pagerGoesUpToTheGrid() throws Exception {
        Photogallery_1609196432_34f445b5bf grid = startGrid();
        // The grid has no parent to go up to; the pager does.
        assertFalse(grid.isParentReachable());
        Photogallery_1609196432_34f445b5bf_Content pager = Robolectric.buildActivity(Photogallery_1609196432_34f445b5bf_Content.class).setup().get();
        assertTrue(pager.isParentReachable());
        // Pressing home must start the grid and finish the pager.
        assertTrue(shadowOf(pager).clickMenuItem(android.R.id.home));
        assertEquals(Photogallery_1609196432_34f445b5bf.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pager.isFinishing());
    }
}
