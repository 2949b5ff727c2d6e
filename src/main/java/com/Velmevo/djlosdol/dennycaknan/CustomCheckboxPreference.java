/*
 * A checkbox preference whose only change is letting its title wrap onto several lines instead of
 * being kept to one.
 */
package com.Velmevo.djlosdol.dennycaknan;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Runs after super has bound the row, so this setting is applied once the standard binding has
     * filled in the title. The null check covers layouts with no android.R.id.title view.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set whether the title text can wrap onto more then one line or not
        TextView titleText = (TextView) holder.findViewById(android.R.id.title);
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }

}
