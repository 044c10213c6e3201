/*
 * A check-box preference whose title can wrap over several lines: after the standard binding it
 * finds the title view and turns off single-line mode. The four constructors pass their arguments
 * straight to CheckBoxPreference, so it can be built in code or inflated from XML with a style.
 */
package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference( Context context ) {
        super(context);
    }
    public CustomCheckboxPreference( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }
    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
    }
    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder( PreferenceViewHolder holder ) {
        super.onBindViewHolder(holder);
        // The title view is looked up by the platform ID. The null check skips layouts that have
        // no such view.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if( titleView != null ) {
            titleView.setSingleLine(false);
        }
    }

}
