/*
 * Checks how the grid layout manager picks its column count: with the "adaptive_columns"
 * preference on, it widens the count so each column has the width the given count would have on
 * the reference screen; with it off, the given count stays. Both attach orders are covered, before
 * and after the first layout, and so is detaching and reattaching the view.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import static com.Free.Natural.Sounds.Ringtones.Effects.Hyena.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out an 800 px wide grid of 2 columns on a screen whose shorter side is 320 px. */
    private static int spanCountAfterLayout(boolean adaptiveColumns, boolean attachBeforeLayout) {
        // Committed synchronously before the manager is built, so the setting is in place when the
        // manager is laid out.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("adaptive_columns", adaptiveColumns).commit();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        if (attachBeforeLayout) {
            recyclerView.setLayoutManager(manager);
        }
        FrameLayout frame = new FrameLayout(activity);
        // A fixed 800 px width makes the expected count exact: 800 / 160 = 5 columns.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(800, 400));
        activity.setContentView(frame);
        controller.start().resume().visible();
        // Idling the main looper runs the pending measure and layout passes.
        shadowOf(Looper.getMainLooper()).idle();
        // In this path the manager meets a view that already has its final width.
        if (!attachBeforeLayout) {
            recyclerView.setLayoutManager(manager);
        }
        assertEquals(800, recyclerView.getWidth());
        int spanCount = manager.getSpanCount();
        // Attaching the view again gives the same count.
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(800, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test
    public void spanCountFollowsAdaptiveColumnsSetting() {
        // The reference width is the screen's shorter side; with it at 320 px and 2 columns, each
        // reference column is 160 px.
        assertEquals(320, DisplayUtils.getReferenceWidth(app()));
        // Columns of 800 / 5 = 160 px match the reference 320 / 2.
        for (boolean attachBeforeLayout : new boolean[] {true, false}) {
            assertEquals(5, spanCountAfterLayout(true, attachBeforeLayout));
            // With the setting off, the count stays at the 2 passed to the constructor.
            assertEquals(2, spanCountAfterLayout(false, attachBeforeLayout));
        }
    }
}
