/*
 * A CheckBoxPreference whose title may wrap across several lines instead of being cut to one. All
 * four constructors pass straight to the superclass, so it can be inflated from preference XML
 * with any style.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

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
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // super binds first, so the single-line change below overrides whatever the standard
        // binding set.
        super.onBindViewHolder(holder);
        // The lookup returns null if the preference layout has no view with the title id, hence
        // the check.
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        if (title != null) {
            // Let long titles wrap onto several lines.
            title.setSingleLine(false);
        }
    }
}
