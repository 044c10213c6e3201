/*
 * Adds only the public activeView field to ViewPager. Both constructors pass straight through; the
 * two-argument one is used when the pager is inflated from XML.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo pager. activeView is the page view being handled now; it is cleared when another
 * page is selected.
 */
public class PhotoViewPager extends ViewPager {
    public View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
