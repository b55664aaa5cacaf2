/*
 * Checks, under a wide landscape configuration, how many grid columns the player screen's track
 * list gets and whether the settings screen offers and toggles the column setting. The spanCount
 * helper stores the setting, launches the screen, lets AndroidHost run, and checks the widths. It
 * then reads the GridLayoutManager span count and confirms that detaching and reattaching the list
 * leaves the count unchanged. With the setting on the tests expect 4 columns, and with it off they
 * expect 3. The settings test resolves the preferences intent, checks that the first row's title
 * wraps without ellipsis, and clicks the row to turn the setting on.
 */
package com.seldefen.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 7: the screens' track grid adapts its column count to a wide screen when the
 * "adapt_columns" setting is on, and the settings screen shows and toggles that setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h540dp-land-xhdpi")
public class ColumnGridTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The span count of a screen launched with the setting as given. */
    private int spanCount(boolean adapt) throws Exception {
        // commit() writes synchronously, so the value is stored before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adapt_columns", adapt).commit();
        AndroidHost host = new AndroidHost();
        Activity screen = Robolectric.buildActivity(Audioplayer_1609228736_d203e7efa3.class).setup().get();
        // host.run() is called after setup, so the list's size and span count are read only after
        // the host's pending work.
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        assertEquals(1080, Util.getReferenceWidth(screen));
        // 800dp at xhdpi (2x) is 1600 px, so the list fills the whole screen width.
        assertEquals(1600, list.getWidth());
        int spanCount = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        // Attached again, the list keeps its count.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the view re-attaches the list, which must not recompute a
        // different column count.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(spanCount, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        return spanCount;
    }

    @Test
    public void wideScreenGetsMoreColumnsWithSettingOn() throws Exception {
        assertEquals(4, spanCount(true));
    }

    @Test
    public void settingOffKeepsRequestedColumns() throws Exception {
        assertEquals(3, spanCount(false));
    }

    /**
     * Native graphics give real text measurement, which the line count and ellipsis checks depend
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsScreenShowsWholeTitleAndTicksSetting() {
        // The resolution is limited to this package, so it passes only if the manifest routes
        // ACTION_APPLICATION_PREFERENCES to SettingsActivity.
        ResolveInfo info = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName()), 0);
        assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper lets the preference fragment attach and lay out its rows before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        View row = list.getChildAt(0);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.adapt_columns), title.getText().toString());
        int lines = title.getLineCount();
        // More than one line with no ellipsis on the last line means the title wraps and is shown
        // in full.
        assertTrue(lines > 1);
        assertEquals(0, title.getLayout().getEllipsisCount(lines - 1));

        // The setting starts off, and one click on its row turns it on.
        assertFalse(Util.shouldAdaptColumns(app));
        row.performClick();
        assertTrue(Util.shouldAdaptColumns(app));
    }
}
