/*
 * Finds the app's launcher activities and its settings activity through the package manager,
 * builds each with Robolectric and prints its title. Launcher screens print rows from
 * AudioplayerScreensTest.rows, while the settings screen prints each preference row as a checkbox
 * mark and a title.
 */
package com.seldefen.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, with Robolectric as its host: launches each launcher screen
 * that the manifest declares and the settings screen, runs the services they start, and prints
 * what each screen shows. README's start command runs it: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static Activity launch(AndroidHost host, ResolveInfo screen, Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the intent explicit, so it starts exactly the resolved activity, and
        // setup() takes the activity through creation to resume.
        Activity activity = Robolectric.buildActivity(type, intent.setClassName(screen.activityInfo.packageName, type.getName())).setup().get();
        host.run();
        System.out.println("== " + activity.getTitle());
        return activity;
    }

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.application.getPackageName());
        for (ResolveInfo screen : host.application.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each screen gets a fresh copy of the intent, because launch changes the intent it
            // receives through setClassName.
            for (String row : AudioplayerScreensTest.rows(launch(host, screen, new Intent(launcher)))) {
                System.out.println("   " + row);
            }
        }
        Intent settings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(host.application.getPackageName());
        // The cast assumes the preferences action resolves to SettingsActivity.
        SettingsActivity activity = (SettingsActivity) launch(host, host.application.getPackageManager().resolveActivity(settings, 0), settings);
        // Idling the main looper runs queued work before the preference list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // getChildCount counts only rows that are laid out, and each row is expected to hold both
        // a checkbox view and a title view.
        for (int index = 0; index < list.getChildCount(); ++index) {
            boolean checked = ((Checkable) list.getChildAt(index).findViewById(android.R.id.checkbox)).isChecked();
            System.out.println("   [" + (checked ? "x" : " ") + "] " + ((TextView) list.getChildAt(index).findViewById(android.R.id.title)).getText());
        }
    }
}
