/*
 * A RecyclerView that drops its adapter when it is detached from the window. Passing true to
 * swapAdapter also removes and recycles the current item views, so a reattached view shows nothing
 * until an adapter is set again.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release the adapter and its recycled views once the view leaves the window
        swapAdapter(null, true);
    }
}
