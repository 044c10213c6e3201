package com.ixlerel.dev5838.app837500;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference( Context paramContext ) {
        super(paramContext);
    }
    public CustomCheckboxPreference( Context paramContext, AttributeSet paramAttributeSet ) {
        super(paramContext, paramAttributeSet);
    }
    public CustomCheckboxPreference( Context paramContext, AttributeSet paramAttributeSet, int paramInt ) {
        super(paramContext, paramAttributeSet, paramInt);
    }
    public CustomCheckboxPreference( Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2 ) {
        super(paramContext, paramAttributeSet, paramInt1, paramInt2);
    }

    /**
     * Lets long titles wrap over several lines instead of being cut to one.
     */
    @Override
    public final void onBindViewHolder( PreferenceViewHolder holder ) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The bound layout may lack a title view, so a missing one is skipped.
        if( titleView != null ) {
            titleView.setSingleLine(false);
        }
    }

}
