/*
 * Shows a grid of photo thumbnails that ship as app assets, and lets the user open a photo, share
 * it or set it as wallpaper. onCreate sizes square thumbnails from the display and connects a
 * RecyclerView to PhotoAdapter. Its view holders report taps through PhotoItemListener.openDetail
 * and build a long-press menu whose item ids are adapter positions. onContextItemSelected acts on
 * the menu group. Sharing sends a content URI for the asset. Wallpaper first obtains storage
 * permission, then either copies the asset into the public Pictures folder, registers it with
 * MediaStore and offers a "set as" chooser, or streams the asset straight to WallpaperManager. The
 * wallpaperPending flag is shared with a broadcast receiver, so a success toast appears only for
 * wallpaper changes this screen started.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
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

public class Photogallery_1609196432_34f445b5bf extends AndromoActivity implements PhotoItemListener {

	// *********************************************************************************
	//region: Constants

	private static boolean bSetWallpaperEnabled = !DeviceCompat.isWallpaperUnsupported();
	private static boolean bShareEnabled = true;

	//endregion

	// *********************************************************************************
	//region: Member variables

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means the category is not yet known; onCreate then asks CategoryHelper for it.
	 */
	int categoryId = -1;
	private int selectedIndex = -1;

	/**
	 * Set just before a direct WallpaperManager write and cleared when that write fails or when
	 * the wallpaper-changed broadcast arrives, so the receiver toasts only for changes made here.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; keep those two calls paired.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Set to 2 before asking for storage permission, matching the only case
	 * onRequestPermissionsResult handles itself.
	 */
	int permissionRequestCode;
	/**
	 * Adapter position of the photo whose wallpaper action waits on a permission answer;
	 * onRequestPermissionsResult reads it back once the user grants access.
	 */
	private int pendingItemId;

	/**
	 * Both stay 0 until onCreate derives them from the display size.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	// 0 = list, 1 = grid
	private int layoutMode = 1;

	//endregion

	// *********************************************************************************
	//region: Member classes

	

	public static final class PhotoAdapter extends RecyclerView.Adapter {

		private final LayoutInflater inflater;
		private ThumbnailCache imageLoader = null;
		private int thumbnailSize;
		private PhotoItemListener itemListener;
		String[] photoFiles;
		/**
		 * Names of the thumbnail files. Full-size files come from a separate array in
		 * getAssetPath, looked up by the same position.
		 */
		int fileArrayId = R.array.Photogallery_1609196432_34f445b5bf_photo_index_files;
		Resources resources;

		public PhotoAdapter(Context context, int thumbnailSize, PhotoItemListener itemListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ThumbnailCache.getInstance(context);
			resources = context.getResources();
			// Read once in the constructor; getItemCount returns the length of this array.
			photoFiles = resources.getStringArray(fileArrayId);
			this.thumbnailSize = thumbnailSize;
			this.itemListener = itemListener;
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
			if (viewHolder != null) {
				if (viewHolder.thumbnail != null) {
					// Make the asset path for loading the thumbnail
					String fixedPath = "Photogallery_1609196432_34f445b5bf/gallery_1/" + photoFiles[position];

					// try to find the image in the cache or start a new loading task
					ThumbnailLoadTask task = new ThumbnailLoadTask(viewHolder.thumbnail, fixedPath);
					// The tag holds the asset path while the image is not yet shown. A cache hit
					// displays the drawable at once and clears the tag again.
					viewHolder.thumbnail.setTag(fixedPath);
					BitmapDrawable drawable = imageLoader.getDrawable(fixedPath, task);
					// if the image is already available, show it right away
					if (drawable != null) {
						viewHolder.thumbnail.setImageDrawable(drawable);
						viewHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			// Every holder gets the square size computed in onCreate and the activity as its
			// listener.
			return new PhotoViewHolder(itemView, thumbnailSize, itemListener);
		}

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;
			private PhotoItemListener listener;

			public PhotoViewHolder(View itemView, int thumbnailSize, PhotoItemListener listener) {
				super(itemView);
				this.listener = listener;
				itemView.setOnClickListener(this);
				// The long-press menu is attached only if at least one of its two actions is
				// enabled; otherwise a long press opens nothing.
				if (bSetWallpaperEnabled || bShareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Forces a square cell of thumbnailSize on each side, and that size divides
					// the display width evenly into columns.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position is read when the click happens rather than when the view was
					// bound, so it matches the adapter's current contents.
					int position = getAdapterPosition();
					listener.openDetail(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
				// The position becomes the menu item id, and onContextItemSelected reads it back
				// to pick the photo. The group id chooses the action.
				final int position = getAdapterPosition();
				// Setup the menu header
				contextMenu.setHeaderTitle(R.string.photo_context_menu_title);

				// Add menu items (group 1 = wallpaper, group 3 = share)
				if (bSetWallpaperEnabled) {
					contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (bShareEnabled) {
					contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	
	//endregion



	// *********************************************************************************
	//region: Android lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register our broadcast receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Listens for every wallpaper change, including ones made by other apps; the receiver
		// filters them with wallpaperPending.
		registerReceiver(wallpaperReceiver,  filter);

		// And do the default thing
		if (categoryId == -1) {
			categoryId = CategoryHelper.getCategoryId(this);
		}
		setToolbarTitle(R.string.Photogallery_1609196432_34f445b5bf_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		if (recyclerView != null) {
			// Calculate the number of columns
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// One third of the shorter side. A 1080x1920 portrait display gives min(360, 640) =
			// 360; a 1920x1080 landscape display gives min(640, 360) = 360.
			thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
			columnCount = display.getWidth()/thumbnailSize;
			// Integer division floors, so a remainder adds one more column. Landscape: 1920/360 =
			// 5, but 5 < 5.33, so there are 6 columns. Portrait: 1080/360 = 3 exactly, so there
			// are 3 columns.
			if (columnCount < (display.getWidth()/(double)thumbnailSize)) {
				columnCount++;
			}
			// Shrinks the cell so the columns fill the width exactly: landscape 1920/6 = 320,
			// portrait 1080/3 = 360.
			thumbnailSize = display.getWidth()/columnCount;
			// choose the layout manager
			recyclerView.setHasFixedSize(true);
			// layoutMode starts at 1, so the grid branch is taken unless the field is changed. Any
			// unknown value falls back to a list.
			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, thumbnailSize, this);
			if (layoutMode == 1) {
				// Spacing is added only for the grid layout; a list keeps the default item
				// spacing.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
			recyclerView.setAdapter(adapter);
		}

		// Setup the entry point content ad banner
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the content-placement banner into the container from the layout set in
		// setContentView.
		AdHelper.loadAd(this, adLayout, AdPlacement.CONTENT);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Pairs with the registerReceiver call in onCreate.
	    unregisterReceiver(wallpaperReceiver);
	}

	//endregion

	// *********************************************************************************
	//region: Helper methods

	private Uri copyAssetToGallery(int index, boolean asWallpaper) {
		Uri photoUri = null;
		String assetPath = getAssetPath(index);
		// An empty asset path skips everything, so the method returns null.
		if ((assetPath != "") && (photoUri = Uri.parse(assetPath)) != null) {
			String fileNameWithoutExt = photoUri.getLastPathSegment();
			String fileExtension = fileNameWithoutExt.substring(fileNameWithoutExt.lastIndexOf("."));
			// For a wallpaper the base name becomes "wallpaper" and the original extension is
			// kept; uniqueFileName then adds a counter if that name is taken.
			if (asWallpaper) {
				if ((fileNameWithoutExt == null) || "".equals(fileNameWithoutExt)) {
					fileNameWithoutExt = "wallpaper";  //$NON-NLS-1$
					fileExtension = ".jpg";  //$NON-NLS-1$
				} else {
					fileExtension = fileNameWithoutExt.substring(fileNameWithoutExt.lastIndexOf("."));
					fileNameWithoutExt = "wallpaper"; //$NON-NLS-1$
				}
			} else {
				if ((fileNameWithoutExt == null) || "".equals(fileNameWithoutExt)) {
					fileNameWithoutExt = "image";  //$NON-NLS-1$
					fileExtension = ".jpg";  //$NON-NLS-1$
				}
			}

			File galleryFolder = null;

			// From FROYO on, the platform's public Pictures directory is used; older releases
			// build the same path by hand under external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				galleryFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "HATIK - La Meilleure (Music Offline)");  //$NON-NLS-1$
			} else {
				galleryFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "HATIK - La Meilleure (Music Offline)");   //$NON-NLS-1$
			}

			// mkdirs creates any missing parent folders too; its result is not checked, and a
			// missing folder would show up later as a copy failure.
			if (!galleryFolder.exists())
			{
			  // Create the storage directory if it does not exist
			  galleryFolder.mkdirs();
			}
			String filePath = galleryFolder.getAbsolutePath();

			if (filePath != null) {
				filePath = uniqueFileName(filePath, fileNameWithoutExt, fileExtension);
			}

			photoUri = null;
			File imageFile = null;
			if (filePath != null) {
				photoUri = Uri.parse(filePath);
				if (photoUri != null) {
					imageFile = new File(photoUri.getPath());
				}
			}
			if (imageFile != null) {
				try {
					copyAsset(getResources().getAssets().openFd(assetPath), imageFile);
					// Asks the media scanner to index the new file so gallery apps can see it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
				} catch (IOException e) {
					e.printStackTrace();
					// A failed copy gives no URI, so no broken file is offered as the wallpaper.
					photoUri = null;
				}
			}
		}
		return photoUri;
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns
	 * EXTERNAL_CONTENT_URI with that row's id appended. With no match it inserts a new row for an
	 * existing file, and returns null for a missing one.
	 */
	private static Uri getMediaStoreUri(Context context, File file) {
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			// The cursor is closed on both the found and the not-found path before returning.
			cursor.close();
			return Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null) {
			cursor.close();
		}

		if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return null;
	}

	/**
	 * Adds 1, 2, 3 and so on before the extension until no file exists. If "wallpaper.jpg" and
	 * "wallpaper1.jpg" exist, the result is "wallpaper2.jpg".
	 */
	private static String uniqueFileName(String path, String fileNameWithoutExt, String fileExtension) {
		String unique = fileNameWithoutExt + fileExtension;
		File file = new File(path, unique);
		int counter = 0;
		while (file.exists()) {
			unique = fileNameWithoutExt + ++counter + fileExtension;
			file = new File(path, unique);
		}
		return "file://" + path + File.separator + unique; //$NON-NLS-1$
	}

	/**
	 * Copies the asset in 8 KB chunks. The finally block closes both streams, and a close failure
	 * is rethrown to the caller.
	 */
	private static void copyAsset(AssetFileDescriptor aFd, File imageFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {

			in = new BufferedInputStream(aFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(imageFile));

			// Transfer bytes from in to out
			byte[] buf = new byte[1024*8];
			int len;
			// read returns -1 only at the end of the stream; a short read writes just the len
			// bytes it got.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
		    try {if (in != null) in.close();} catch (IOException e) { e.printStackTrace(); throw e; }
			try {if (out != null) out.close();} catch (IOException e) { e.printStackTrace(); throw e; }
		}
	}

	private String getAssetPath(int position) {
		String assetPath = "";
		// Uses the full-size file list, not the thumbnail list the adapter uses; both are indexed
		// by the same adapter position.
		String[] fileNames = getResources().getStringArray(R.array.Photogallery_1609196432_34f445b5bf_photo_files);
		if (fileNames[position] != "") {
			assetPath = "Photogallery_1609196432_34f445b5bf/gallery_1/" + fileNames[position];
		}
		// Callers treat the empty string as "no photo at this position".
		return assetPath;
	}

	/**
	 * Sets the standard Android wallpaper
	 */

	private void setWallpaper(int position) {
		if (bSetWallpaperEnabled) {
			// From GINGERBREAD on, or when WallpaperHelper forces it, the chooser path is used.
			// Otherwise the asset is streamed straight to WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isChooserForced()) {
				launchSetAsWallpaper(position);
			} else {
				String assetPath = getAssetPath(position);
				if (assetPath != "") {
					try {
						// Set before setStream so that the wallpaper-changed broadcast finds the
						// flag already raised.
						wallpaperPending = true;
						InputStream is = getResources().getAssets().open(assetPath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(is);
						} finally {
							is.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						// Cleared again so a later change made elsewhere does not produce a false
						// success toast.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void launchSetAsWallpaper(int position) {
		if (bSetWallpaperEnabled) {
			String assetPath = getAssetPath(position);
			if (assetPath == "") return;
			// bSetWallpaperEnabled is true inside this branch, so the copy is always named as a
			// wallpaper.
			Uri photoUri = copyAssetToGallery(position, bSetWallpaperEnabled);
			if (photoUri == null) return;
			File imageFile = new File(photoUri.getPath());
			// Swaps the file URI for a MediaStore content URI, which is what the receiving apps
			// are given.
			photoUri = getMediaStoreUri(this, imageFile);
			if (photoUri == null) return;
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(photoUri, "image/*"); //$NON-NLS-1$
			intent.putExtra("mimeType", "image/*"); //$NON-NLS-1$ //$NON-NLS-2$
			// The two flags are distinct bits, so adding them gives the same value as OR-ing them.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Intent openInChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
			// Needed because the chooser is started with the NEW_TASK flag outside the activity's
			// own task.
			openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivityTitleForAnalytics();
			try {
				startActivity(openInChooser);
			} catch (ActivityNotFoundException e) {
				// With no activity for the chooser, WallpaperHelper's fallback is tried first;
				// only if it has none is the asset written directly, as in setWallpaper.
				boolean handledByFallback = false;
				if (WallpaperHelper.hasFallback()) {
					WallpaperHelper.openFallback(this);
					handledByFallback = true;
				}
				if (!handledByFallback) {
					// no chooser available: set the wallpaper directly
					try {
						if (assetPath != "") {
							try {
								wallpaperPending = true;
								InputStream is = getResources().getAssets().open(assetPath);
								WallpaperManager wm = WallpaperManager.getInstance(this);
								try {
									wm.setStream(is);
								} finally {
									is.close();
								}
								getActivityTitleForAnalytics();
							} catch (IOException err) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					} catch (NullPointerException npe) {
						// Don't do anything
					}
				}
			}
		}
	}

	//endregion

	// *********************************************************************************
	//region: Overriding methods

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		// AndromoActivity calls this to supply the layout that holds the recycler and the ad
		// container.
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1609196432_34f445b5bf_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index"; //$NON-NLS-1$
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the up button can be shown is left to NavigationHelper for the "material" style.
		return navigationHelper.canNavigateUp(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load entry point advertisement
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Reloads the same content-placement banner into the container used in onCreate.
		AdHelper.loadAd(this, adContainer, AdPlacement.CONTENT);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of NO_POSITION comes from getAdapterPosition when the holder had none, so
		// there is no photo to act on.
		if (item.getItemId() == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		// Groups match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
		// is accepted without any action.
		switch (item.getGroupId()) {
			case 1:
				if (bSetWallpaperEnabled) {
					// The code and the position are stored so the permission callback can finish
					// the same request later.
					permissionRequestCode = 2;
					pendingItemId = item.getItemId();
					// With permission already granted, the wallpaper is set at once; otherwise the
					// action resumes only from onRequestPermissionsResult.
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {

						// Should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Show an explanation to the user *asynchronously* -- don't block
							// this thread waiting for the user's response! After the user
							// sees the explanation, try again to request the permission.
							String message = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener dialogButtonClickListener =
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Button clicked
											if (which == DialogInterface.BUTTON_POSITIVE) {
												// User clicked OK button
												ActivityCompat.requestPermissions(Photogallery_1609196432_34f445b5bf.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
											}
										}
									};

							// Both buttons share one listener, but only the positive button
							// requests permission. Cancel drops the action, and pendingItemId is
							// left untouched.
							new AlertDialog.Builder(this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, dialogButtonClickListener)
									.setNegativeButton(android.R.string.cancel, dialogButtonClickListener)
									.create()
									.show();
						} else {
							// No explanation needed, we can request the permission.
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
						}
					} else {
						setWallpaper(pendingItemId);
					}
				}
				return true;
			case 2:
				return true;
			case 3:
				if (bShareEnabled) {
					Intent shareIntent = null;
					if (bShareEnabled) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						// The MIME type is fixed at image/jpeg whatever the asset's real extension
						// is.
						shareIntent.setType("image/jpeg"); //$NON-NLS-1$
						int selection = item.getItemId();
						String assetPath = getAssetPath(selection);
						if (assetPath != "") {
							// The stream URI is the app's FileAssetProvider authority followed by
							// the asset path, so the photo is shared without being copied to
							// storage.
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ixlerel.dev5838.app837500.provider.FileAssetProvider/"+assetPath));  //$NON-NLS-1$
							shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						} else {
							shareIntent = null;
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Method called when a permission request is completed; runs on the UI thread
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] grantedPermissions, int[] grantedResults) {
		switch (requestCode) {
			case 2:
				// An interrupted request delivers empty arrays, which the length check treats as a
				// refusal.
				if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We have permission, set wallpaper directly
					setWallpaper(pendingItemId);
				}
				return;
			default:
				// Request codes other than 2 are passed on to the base class.
				super.onRequestPermissionsResult(requestCode, grantedPermissions, grantedResults);
		}
	}

	//endregion

	// *********************************************************************************
	//region: Callbacks

	@Override
	public void openDetail(int position) {
		try {
			// The detail activity is looked up by name; if that class is absent, the tap does
			// nothing.
			Class detailClass = Class.forName("com.ixlerel.dev5838.app837500.Photogallery_1609196432_34f445b5bf_Content");  //$NON-NLS-1$
			Intent detailIntent = new Intent(this, detailClass);
			// CLEAR_TOP reuses an existing detail activity in the task instead of stacking a new
			// one; the tapped position goes along as the "index_position" extra.
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("index_position", position);  //$NON-NLS-1$
			ActivityLauncher.launch(this, detailIntent);
		} catch (ClassNotFoundException e) {
			// Nothing to do here
		}
	}

	//endregion

	// *********************************************************************************
	//region: Broadcast receiver for important events

	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast fires for any wallpaper change, so only a change started here while
			// the flag is raised shows the toast, and the flag is then reset.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	//endregion
}
