/*
 * Lets a support-library checkbox preference show its title on several lines: the constructors
 * only pass their arguments to the superclass, and binding lets the superclass fill the row first,
 * then turns off single-line mode on the title view.
 */
package com.privibex.populer.nolemot;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *
 * A Checkbox Preference that enables multi-line text.
 *
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        // The title is found by the platform id android.R.id.title; a row layout without that view
        // gives null, and the title is left as bound.
        TextView titleTxtView = (TextView) view.findViewById(android.R.id.title);
        if (titleTxtView != null) {
            // This must come after super.onBindViewHolder so that it overrides any single-line
            // setting the default bind applies.
            titleTxtView.setSingleLine(false);
        }
    }
}
