/*
 * Builds one photo page from its arguments bundle. The photo comes from ThumbnailCache when it is
 * already decoded; otherwise the cache starts a ThumbnailLoadTask for the image view. Caption
 * visibility is kept in the arguments so that a recreated view starts in the same state.
 * CaptionHelper does the showing and fading.
 */
package com.ixlerel.dev5838.app837500;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo pager: the photo, with its title and caption over it. Its long press
 * opens the screen's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    /**
     * Set by newInstance but lost when the system recreates the fragment, since only the arguments
     * survive; onCreateView then makes a new one.
     */
    private CaptionHelper captionHelper;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsVisible, CaptionHelper captionHelper) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.captionHelper = captionHelper;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        if (captionHelper == null) {
            captionHelper = CaptionHelper.create(getActivity());
        }
        String path = args.getString(ARG_PATH);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // The tag holds the path while a load may still be pending. It is cleared at once when a
        // cached drawable is set here.
        photo.setTag(path);
        BitmapDrawable drawable = ThumbnailCache.getInstance(getActivity()).getDrawable(path, new ThumbnailLoadTask(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        // Registering through the activity makes a long press on the photo open the activity's
        // context menu.
        getActivity().registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // No fade on creation: the panel simply starts shown or gone.
        captionHelper.setVisible(captionPanel, args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
        return view;
    }

    /**
     * Shows or hides the title and caption; kept for the page's next view too.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Writing to the arguments lets onCreateView use the new value when the view is made
        // again. Before any view exists, this write is all that happens.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionPanel != null) {
            captionHelper.setVisible(captionPanel, visible, animate);
        }
    }
}
