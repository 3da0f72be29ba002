/*
 * Checks, under Robolectric, two view controls: that ColumnGridLayoutManager picks its span count
 * from the screen it runs on and keeps it when its RecyclerView is detached and attached again,
 * and that CustomCheckboxPreference, bound to a hand-built row, fills in the title and check box
 * and lets the title wrap. Both grid tests share one helper and pick their screen through
 * Robolectric qualifiers.
 */
package com.valterio.laguindia.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The grid and preference controls, which no screen of the app uses yet.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** The span count of a 3-column grid laid out 2000 px wide, which it keeps when attached again. */
    private static int spanCountOfAWideGrid() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        final FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(2000, 100));
        activity.setContentView(root);
        // Runs the loopers so the grid is measured and laid out; the width assert then proves
        // layout ran before the span count is read.
        Host.idle();
        assertEquals(2000, grid.getWidth());
        final int spanCount = layoutManager.getSpanCount();
        // Removing the grid and adding it back at the same size runs layout again; the next assert
        // fails if that pass changes the span count.
        root.removeView(grid);
        root.addView(grid, new FrameLayout.LayoutParams(2000, 100));
        Host.idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenGridKeepsItemsAsWideAsTheScreensColumns() {
        // The manager was built with 3 columns, so 5 shows that the large-screen qualifier changes
        // the count.
        assertEquals(5, spanCountOfAWideGrid());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenGridKeepsItsColumns() {
        // Same grid width but a normal-size screen, so the count given to the constructor, 3,
        // stays.
        assertEquals(3, spanCountOfAWideGrid());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout row = new LinearLayout(activity);
        final TextView title = new TextView(activity);
        // The row uses the platform's title and checkbox ids, which is how the binding finds these
        // views.
        title.setId(android.R.id.title);
        // The title starts single-line so the assert below shows that binding is what makes it
        // wrap.
        title.setSingleLine(true);
        row.addView(title);
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setId(android.R.id.checkbox);
        row.addView(checkBox);

        final CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download every track of the tour before it starts");
        preference.setChecked(true);
        preference.onBindViewHolder(new PreferenceViewHolder(row));

        assertEquals("Download every track of the tour before it starts", title.getText().toString());
        assertFalse(title.isSingleLine());
        assertTrue(checkBox.isChecked());
    }
}
