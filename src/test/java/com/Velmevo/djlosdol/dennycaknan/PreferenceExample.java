package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of the library control CustomCheckboxPreference: mvn -B test -Dtest=PreferenceExample.
 * It binds the preference with a long title into its real layout and prints whether the title wraps.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExample {

    @Test
    public void bindLongTitle() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download new tracks of every playlist automatically while on Wi-Fi");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        System.out.println("Title: " + title.getText());
        System.out.println("Title wraps: " + (title.getMaxLines() > 1));
    }
}
