/*
 * A check-box preference whose four constructors pass straight to CheckBoxPreference and whose
 * only change is to the bound title view.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    
    // Lets long titles wrap onto several lines
    @Override public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is looked up by the platform id android.R.id.title; a layout without that view
        // is left as it is.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
