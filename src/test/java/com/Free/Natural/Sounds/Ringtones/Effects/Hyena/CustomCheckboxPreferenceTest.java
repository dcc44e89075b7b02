/*
 * Binds a checkbox preference to a row inflated from its own layouts and checks that a long title
 * may span more than one line. The test inflates the row and widget by hand, as the preference
 * framework would, and then binds it through a test view holder.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import static com.Free.Natural.Sounds.Ringtones.Effects.Hyena.TestSupport.app;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        // The support preference layouts take their styles from this theme overlay.
        ContextThemeWrapper context = new ContextThemeWrapper(app(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download sounds over mobile data as well as over Wi-Fi");
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(preference.getLayoutResource(), null);
        // The checkbox widget goes into `widget_frame`, the place where the preference framework
        // puts it.
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) row.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        TextView title = row.findViewById(android.R.id.title);
        // A maximum of more than one line lets the long title wrap instead of being cut.
        assertTrue(title.getMaxLines() > 1);
    }
}
