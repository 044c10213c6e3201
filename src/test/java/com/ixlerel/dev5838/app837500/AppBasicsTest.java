/*
 * Checks, under Robolectric, several app pieces. These are the content provider serving bundled
 * assets, the podcast settings screen and its play-mode choice, and a checkbox preference's title
 * wrapping. They also cover the grid layout manager's column count across screen shapes and
 * reattachment, a recycler view that drops its adapter on detach, and which receiver media
 * broadcasts resolve to. Each test builds its objects on the Robolectric application or a fresh
 * activity and shares no state with the others.
 */
package com.ixlerel.dev5838.app837500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBasicsTest {
    private static final String PHOTO = "Photogallery_1609196432_34f445b5bf/gallery_1/photo1.jpg";
    /**
     * The provider authority is followed by the asset path, so the URI names the same asset as
     * PHOTO.
     */
    private static final Uri PHOTO_URI = Uri.parse("content://com.ixlerel.dev5838.app837500.provider.FileAssetProvider/" + PHOTO);

    @Test
    public void assetProviderServesAssetsAndRefusesUnknownOnes() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The asset's length read straight from the assets, to compare with what the provider
        // reports.
        long size = RuntimeEnvironment.getApplication().getAssets().openFd(PHOTO).getLength();
        try (Cursor cursor = resolver.query(PHOTO_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(PHOTO_URI));
        try (InputStream in = resolver.openInputStream(PHOTO_URI)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, showing the stream carries the asset's
            // own bytes.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        try (AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(PHOTO_URI, "image/*", null)) {
            assertEquals(size, fd.getLength());
        }
        Uri unknown = Uri.parse("content://com.ixlerel.dev5838.app837500.provider.FileAssetProvider/none.jpg");
        try {
            resolver.openAssetFileDescriptor(unknown, "r");
            fail();
        } catch (FileNotFoundException e) {
            // An unknown asset must fail with FileNotFoundException carrying this exact message.
            assertEquals("Unable to open file " + unknown, e.getMessage());
        }
        try (Cursor cursor = resolver.query(unknown, null, null, null, null)) {
            // Querying an unknown asset still returns a cursor, but one without a SIZE column.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void podcastSettingsStoreTheChosenPlayMode() throws Exception {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // STREAM is the play mode before any choice is stored.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        assertTrue(toolbar.getNavigationIcon() != null);

        RecyclerView list = ((PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content)).getListView();
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt(0)
        // would be null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The first row opens the play-mode dialog; performItemClick with position 1 picks the
        // second entry, which must store DOWNLOAD.
        list.getChildAt(0).performClick();
        ServiceHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        ServiceHost.idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        // The preference is bound to a hand-built row whose title view starts single-line.
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        // setSingleLine left maxLines at 1, so a value above 1 shows the binding changed it.
        assertTrue(title.getMaxLines() > 1);
        // a row without a title is bound as it is
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(RuntimeEnvironment.getApplication())));
    }

    /**
     * Returns the span count the manager settles on for a requested count, after asserting that
     * detaching and reattaching the RecyclerView leaves it unchanged.
     */
    private static int spanCountFor(int spanCount) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // The span is read only after the view is attached and ServiceHost.idle has run.
        ServiceHost.idle();
        int span = layoutManager.getSpanCount();
        // attached again, the grid keeps its columns
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView);
        ServiceHost.idle();
        assertEquals(span, layoutManager.getSpanCount());
        return span;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void gridColumnsFollowAScreenWiderThanTheReference() throws Exception {
        // the reference column is 360 / 2 = 180 px wide; 640 px hold four columns of 160 px
        assertEquals(4, spanCountFor(2));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void gridColumnsStayOnAnUprightScreen() throws Exception {
        // On the upright 360dp screen the requested two columns are kept.
        assertEquals(2, spanCountFor(2));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        content.addView(recyclerView);
        // The adapter is set while the view is attached; removing the view from its parent must
        // clear it.
        recyclerView.setAdapter(new Photogallery_1609196432_34f445b5bf.PhotoAdapter(activity, 10, null));
        content.removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void mediaIntentsReachTheAudioReceiver() {
        // Both actions are resolved within this app's own package, and the first receiver found
        // must be AudioIntentReceiver.
        for (String action : new String[] {Intent.ACTION_MEDIA_BUTTON, "android.media.AUDIO_BECOMING_NOISY"}) {
            List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryBroadcastReceivers(new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0);
            assertEquals(AudioIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
        }
    }
}
