/*
 * Shows a swipeable full-screen gallery of photos bundled as assets, with one page fragment built
 * from the same index of three parallel string arrays, and lets the user toggle captions, share
 * the current photo or set it as wallpaper. The pager adapter keeps weak references to the pages
 * it has instantiated, so a caption toggle can reach pages that are still alive, and the
 * page-change callbacks reapply captionState to pages as they come into view. Wallpaper requests
 * first pass a storage permission check. Below Gingerbread, unless the chooser is forced, the
 * asset is written straight to WallpaperManager. Otherwise it is copied to the public pictures
 * folder, registered with MediaStore and handed to a "set as" chooser. Sharing copies the asset
 * into private files storage and sends it through a FileProvider URI, while a wallpaper-change
 * receiver, registered in onCreate and unregistered in onDestroy, uses wallpaperPending to decide
 * whether to show a success toast.
 */
package com.ixlerel.dev5838.app837500;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixlerel.dev5838.app837500.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1609196432_34f445b5bf_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one instance is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    PhotoViewPager pager;
    PhotoPagerAdapter adapter = null;
    int lastIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra
     * instead of page 0.
     */
    private boolean restorePosition = true;
    /**
     * Evaluated once per instance. When false, the wallpaper menu items are never offered, and
     * setAsWallpaper and openSetAsChooser return without doing anything.
     */
    private boolean wallpaperEnabled = !DeviceCompat.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and reset by an
     * IOException or by the receiver after it shows its toast. Wallpaper-change broadcasts that
     * arrive while it is false show nothing.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility applied to every page. It is saved and restored under the "CaptionState"
     * key and starts from captionsEnabled when there is no saved state.
     */
    private boolean captionState = captionsEnabled;
    /**
     * Passed to every fragment that getItem creates. onCreate assigns it before it attaches the
     * adapter.
     */
    private CaptionHelper captionHelper = null;
    /**
     * Set to 2 by ensureStoragePermission. The rationale dialog's retry reuses it, so that result
     * also arrives in the code-2 branch of onRequestPermissionsResult.
     */
    private int storagePermissionRequestCode;

    /**
     * Listens for ACTION_WALLPAPER_CHANGED. It only toasts and clears the flag when a wallpaper
     * set started by this activity is still pending.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Photogallery_1609196432_34f445b5bf_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Photogallery_1609196432_34f445b5bf_Content.this.wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen pages and keep only their saved state.
     * fragmentCache lets the activity reach live pages without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a position to the last fragment instantiated there. destroyItem clears the
         * reference but keeps the key, so get() on an entry may return null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentCache = new HashMap<>();
        }

        /**
         * Builds the page at position from the same index in the files, titles and captions arrays. Titles and
         * captions must be at least as long as files, or indexing throws
         * ArrayIndexOutOfBoundsException. New pages take the current captionState, so pages
         * created after a toggle already match. Returns null if resources or an array are
         * unavailable.
         */
        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment photoViewerFragment = null;
            Resources resources = Photogallery_1609196432_34f445b5bf_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Photogallery_1609196432_34f445b5bf_photo_files);
                String[] titles = resources.getStringArray(R.array.Photogallery_1609196432_34f445b5bf_photo_titles);
                String[] captions = resources.getStringArray(R.array.Photogallery_1609196432_34f445b5bf_photo_captions);
                if (!(files == null || titles == null || captions == null)) {
                    // The asset path is the gallery folder prefix plus the file name. getPhotoPath
                    // builds the same string, so pages and share/wallpaper actions open the same
                    // asset.
                    photoViewerFragment = PhotoViewerFragment.newInstance("Photogallery_1609196432_34f445b5bf/gallery_1/" + files[position], titles[position], captions[position], Photogallery_1609196432_34f445b5bf_Content.this.captionState, Photogallery_1609196432_34f445b5bf_Content.this.captionHelper);
                }
            }
            return photoViewerFragment;
        }

        @Override
        public final int getCount() {
            // Reads the resource array on every call. The page count is the length of the files
            // array, so the titles and captions arrays must be at least that long.
            return Photogallery_1609196432_34f445b5bf_Content.this.getResources().getStringArray(R.array.Photogallery_1609196432_34f445b5bf_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            // Super returns the fragment already attached at this position or creates one through
            // getItem. The cast relies on getItem returning only PhotoViewerFragment.
            Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
                if (weakReference != null) {
                    // Clears the previous reference for this position before it is replaced, so a
                    // stale fragment is no longer reachable from the cache.
                    weakReference.clear();
                }
                this.fragmentCache.put(position, new WeakReference<>(photoViewerFragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            // The entry stays in the map but is emptied. The caption loop in onOptionsItemSelected
            // then skips this position until it is instantiated again.
            WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps the two unpinned detail styles for their pinned counterparts and returns any other
        // style unchanged. For example, DetailOverrides_UnpinnedNoImage becomes
        // DetailOverrides_PinnedNoImage.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // onCreate also loads the content ad into the same layout, so this call loads it again
        // once the delayed load fires.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Photogallery_1609196432_34f445b5bf_activity_title);
        // A saved bundle wins over the configured default, and a bundle without the key gives
        // true.
        this.captionState = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsEnabled;
        this.captionHelper = CaptionHelper.create(this);
        // This registration must stay paired with the unregisterReceiver in onDestroy.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(this.wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages. For example, a density of 2.0 gives
        // 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        int position = -1;
        if (this.restorePosition) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing extra and a missing extras bundle both leave -1, which means stay on
                // the first page. For example, an index_position of 3 jumps straight to the fourth
                // page without a scroll animation.
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            this.captionState = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // The group id picks the action in onContextItemSelected: 1 for wallpaper, 3 for
            // share. Both items use item id 0.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        // Nothing is handled when there is no current page, and the selection goes to the
        // superclass.
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    ensureStoragePermission();
                    return true;
                }
                break;
            case 2:
                // Group 2 has no item added in onCreateContextMenu. If it occurs, it is consumed
                // without action by the final return true.
                break;
            case 3:
                if (this.shareEnabled) {
                    Intent shareChooser = createShareChooser(currentItem);
                    if (shareChooser != null) {
                        startActivity(shareChooser);
                    }
                    return true;
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 is handled here. An empty result or a first entry other than
        // PERMISSION_GRANTED does nothing. The wallpaper uses the page current when the result arrives, which may differ
        // from the page shown when permission was asked.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    /**
     * Takes one of three paths. If the permission is already granted, the wallpaper is set at
     * once. If no rationale is needed, the system dialog is requested. Otherwise the explanation
     * dialog is shown first. Requests from either of the last two paths return through
     * onRequestPermissionsResult with code 2.
     */
    private void ensureStoragePermission() {
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.pager.getCurrentItem());
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // The same listener is attached to both dialog buttons. Only BUTTON_POSITIVE
                    // re-issues the request; any other value just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Photogallery_1609196432_34f445b5bf_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Photogallery_1609196432_34f445b5bf_Content.this.storagePermissionRequestCode);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must run once for each registration made in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is inflated first, and then items are removed to match the feature
        // flags.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // Added in code with the R.id.share id that onOptionsItemSelected matches, and always
            // shown in the action bar.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // Toggles the state first, so pages that getItem creates later start with the new
                // value.
                this.captionState = !this.captionState;
                int currentItem = this.pager.getCurrentItem();
                // Only the page on screen animates its caption change.
                refreshFragment(currentItem, this.captionState, true);
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Pages without a cache entry, or whose reference was cleared, are skipped
                    // here. They pick up captionState when they are created or when a page
                    // callback calls refreshFragment.
                    WeakReference<Fragment> weakReference = this.adapter.fragmentCache.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(this.captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Read back under this key by both onCreate and onRestoreInstanceState.
            bundle.putBoolean("CaptionState", this.captionState);
        }
    }

    /**
     * Out-of-range positions are ignored, so callers may pass position + 1 past the last page.
     * instantiateItem returns the existing fragment or creates one, and refreshes the cache either
     * way.
     */
    private void refreshFragment(int position, boolean visible, boolean animate) {
        PhotoViewerFragment photoViewerFragment;
        // The fragment is obtained only after the range check passes, because instantiateItem with
        // an out-of-range position would ask getItem to index past the arrays.
        if (position >= 0 && position < this.adapter.getCount() && (photoViewerFragment = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, position)) != null) {
            photoViewerFragment.setCaptionsVisible(visible, animate);
        }
    }

    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Photogallery_1609196432_34f445b5bf_photo_files);
        // Returns "" for an index outside the files array, and callers test for "" before opening
        // an asset. For example, if files[0] is "a.jpg", position 0 gives the gallery prefix
        // followed by "a.jpg".
        if (position >= 0 && position < files.length && files[position] != "") {
            return "Photogallery_1609196432_34f445b5bf/gallery_1/" + files[position];
        }
        return "";
    }

    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // The direct WallpaperManager path is taken only below Gingerbread when the chooser is
            // not forced. Every other case goes through openSetAsChooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isChooserForced()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before setStream, so the change broadcast that setStream causes
                        // finds the flag set and shows the toast.
                        this.wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            // Closed in a finally block, so the asset stream is released even when
                            // setStream throws.
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            openSetAsChooser(position);
        }
    }

    /**
     * Copies the photo to shared storage, then looks up or creates its MediaStore row, and offers
     * ACTION_ATTACH_DATA with that content URI. It stops without feedback if the copy fails or no
     * MediaStore URI comes back.
     */
    private void openSetAsChooser(int position) {
        if (this.wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                Uri copyUri = saveToPictures(position, this.wallpaperEnabled);
                if (copyUri == null) {
                    return;
                }
                // copyUri is a file: URI, and getPath strips the scheme to give the absolute path
                // that MediaStore's DATA column stores.
                Uri mediaUri = findOrInsertMediaUri(this, new File(copyUri.getPath()));
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants access to the MediaStore URI for the app the user picks.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // A registered fallback takes priority over setting the wallpaper
                        // directly.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                            return;
                        }
                        // No app handles "set as": apply the wallpaper directly
                        try {
                            if (photoPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream stream = getResources().getAssets().open(photoPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    } finally {
                                        stream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e3) {
                        }
                    }
                }
            }
        }
    }

    private Intent createShareIntent(int position) {
        if (!this.shareEnabled) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        String photoPath = getPhotoPath(position);
        if (photoPath == "") {
            return null;
        }
        // Keeps everything from the last dot on. For example, ".../gallery_1/a.png" gives ".png".
        String extension = photoPath.substring(photoPath.lastIndexOf("."));
        // A millisecond timestamp followed by that extension, such as "12345.png", so repeated
        // shares get different file names in private storage.
        String fileName = System.currentTimeMillis() + extension;
        File file = new File(getFilesDir(), fileName);
        InputStream in = null;
        FileOutputStream fileOutputStream = null;
        try {
            in = getAssets().open(photoPath);
            byte[] buffer = new byte[1024];
            fileOutputStream = new FileOutputStream(file);
            while (true) {
                // Reads up to 1024 bytes at a time, and a read of 0 or -1 ends the copy.
                int read = in.read(buffer, 0, 1024);
                if (read <= 0) {
                    fileOutputStream.close();
                    in.close();
                    // getUriForFile needs a FileProvider registered under the package name plus
                    // ".provider" whose paths cover the files directory. Otherwise it throws
                    // IllegalArgumentException, which the catch below turns into a null result.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    return intent;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A failed copy still closes the streams it opened.
            try {if (in != null) in.close();} catch (IOException e2) { e2.printStackTrace(); }
            try {if (fileOutputStream != null) fileOutputStream.close();} catch (IOException e2) { e2.printStackTrace(); }
            return null;
        }
    }

    private Intent createShareChooser(int position) {
        Intent shareIntent;
        if (this.shareEnabled && (shareIntent = createShareIntent(position)) != null) {
            // Wraps the share intent in a chooser. A null from createShareIntent, for example
            // after a failed copy, gives null, and callers then start nothing.
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    // Copies the photo asset to a uniquely named file in the public pictures folder
    private Uri saveToPictures(int position, boolean forWallpaper) {
        // A wallpaper copy is always named "wallpaper" with the asset's extension; other copies
        // keep the asset's file name. The name is made unique in the folder, so an existing file
        // is never overwritten. Returns the file: URI of the copy, or null for an unknown index or
        // a failed copy.
        String photoPath = getPhotoPath(position);
        File file = null;
        if (photoPath != "") {
            // Only the last path segment of the parsed asset path is used. It is the file name
            // that supplies the name and extension below.
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String lastPathSegment = uri.getLastPathSegment();
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                if (forWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    extension = ".jpg";
                    lastPathSegment = "image";
                }
                File folder;
                // From Froyo on, the folder sits under the public Pictures directory. Older builds
                // assemble the same path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "HATIK - La Meilleure (Music Offline)");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "HATIK - La Meilleure (Music Offline)");
                }
                if (!folder.exists()) {
                    // The folder is created along with any missing parents before a unique name is
                    // chosen inside it.
                    folder.mkdirs();
                }
                String filePath = folder.getAbsolutePath();
                if (filePath != null) {
                    filePath = uniqueFileName(filePath, lastPathSegment, extension);
                }
                Uri copyUri;
                if (filePath != null) {
                    copyUri = Uri.parse(filePath);
                    if (copyUri != null) {
                        file = new File(copyUri.getPath());
                    }
                } else {
                    copyUri = null;
                }
                if (file != null) {
                    try {
                        // Reads through openFd, so this needs an asset that can be opened as a
                        // file descriptor.
                        copyAsset(getResources().getAssets().openFd(photoPath), file);
                        // Asks the media scanner to index the new file so gallery apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy returns null, and openSetAsChooser then stops.
                        copyUri = null;
                    }
                }
                return copyUri;
            }
        }
        return null;
    }

    // Appends a counter to the name until no file with that name exists
    private static String uniqueFileName(String directory, String baseName, String extension) {
        // For example, if wallpaper.jpg and wallpaper1.jpg already exist, the loop tries
        // wallpaper1.jpg and then settles on wallpaper2.jpg.
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path. It returns
     * EXTERNAL_CONTENT_URI with that _ID appended, for example "/42". If no row matches and the
     * file exists, a new row is inserted with only DATA set, and the insert's URI is returned.
     * Otherwise it returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            // The cursor is closed on both the match path and the no-match path.
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DATA, absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        return null;
    }

    /**
     * Copies in 8 KB chunks through buffered streams until read returns -1. Any IOException is
     * printed and rethrown, so saveToPictures can report the failure as a null URI.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs whether or not the copy succeeded. Closing the buffered output also flushes its
            // last partial buffer into the file.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        // The same listener serves OK and Cancel, and it tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the toolbar title in onCreate.
        return getString(R.string.Photogallery_1609196432_34f445b5bf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Clears pager.activeView, then applies captionState to the page at position without
     * animation.
     */
    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        // A newly selected page gets the current caption state without animation, because it may
        // have been created before the last toggle.
        refreshFragment(position, this.captionState, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, the page at position and the one to its right are both visible, so both
        // get the current state. refreshFragment ignores position + 1 when it is past the last
        // page.
        refreshFragment(position, this.captionState, false);
        refreshFragment(position + 1, this.captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
