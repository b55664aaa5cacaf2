/*
 * Every check runs over all four screen classes, each with a fresh AndroidHost. launch builds and
 * resumes the activity, then host.run lets the services it started finish. rows lays out the
 * RecyclerView at a fixed 1080 by 1920 so that its children exist to be read. tap writes a
 * three-track playlist before the launch, so the screen loads it rather than expanding from
 * resources. It also registers fake tags with Robolectric's metadata retriever for the tagged
 * file's cache path. LoopbackServer serves the tracks locally and is closed after each test.
 */
package com.seldefen.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The four audio player screens, launched as Android launches them: the playlist expanded from
 * the arrays and saved on the first launch and loaded on the next, and a tapped track's info from
 * the tags of its file downloaded from a loopback server, from the track itself when the file has
 * none, and a toast when the download fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {

    /**
     * Every test iterates over this list, so only screens listed here are covered.
     */
    static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1609228736_d203e7efa3.class, Audioplayer_1609228743_522c80a025.class,
            Audioplayer_1609228743_87fb52ad4c.class, Audioplayer_1609228743_b7ce90f7ed.class);

    /**
     * A new server for each test, closed in tearDown.
     */
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    static String playlistFile(Class<?> screen) {
        // Example: Audioplayer_1609228743_522c80a025 gives 1609228743_522c80a025.playlist, the
        // name the screen's playlist is saved under.
        return screen.getSimpleName().substring("Audioplayer_".length()) + ".playlist";
    }

    /**
     * The list's rows, laid out, as "title: description".
     */
    static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        // A RecyclerView creates children only when it is measured and laid out, so each call lays
        // it out first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<String>();
        // Only children that were laid out are counted, so a list taller than 1920 px gives fewer
        // rows than it has tracks.
        for (int index = 0; index < list.getChildCount(); ++index) {
            View row = list.getChildAt(index);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /**
     * Launches a screen as Android does and runs what it starts.
     */
    static Activity launch(AndroidHost host, Class<? extends Activity> screen) throws Exception {
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // Then finishes the work the screen started, such as loading or expanding its playlist.
        host.run();
        return controller.get();
    }

    @Test
    public void expandsSavesAndLaterLoadsThePlaylist() throws Exception {
        // A fresh host per screen, shared by both of its launches, so the second launch finds the
        // file that the first one saved.
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AndroidHost host = new AndroidHost();
            Activity first = launch(host, screen);
            // The titles array and the title string are both looked up by the screen's class name
            // in lower case.
            String[] titles = first.getResources().getStringArray(first.getResources().getIdentifier(
                    screen.getSimpleName().toLowerCase() + "_titles", "array", first.getPackageName()));
            assertEquals(first.getString(first.getResources().getIdentifier(screen.getSimpleName().toLowerCase(),
                    "string", first.getPackageName())), first.getTitle());
            // The first launch has no saved playlist, so there is one row per title in the
            // resource array.
            assertEquals(titles.length, rows(first).size());
            assertTrue(rows(first).get(0).startsWith(titles[0] + ": "));
            assertTrue(host.application.getFileStreamPath(playlistFile(screen)).exists());

            // Registered before the second launch, on the host's current broadcast manager.
            AndroidHost.Broadcasts loaded = new AndroidHost.Broadcasts(actionPrefix(screen) + "broadcast.PLAYLIST_LOADED");
            Activity later = launch(host, screen);
            assertNotNull(screen.getSimpleName(), loaded.last(actionPrefix(screen) + "broadcast.PLAYLIST_LOADED"));
            // The loaded rows must match the expanded ones exactly.
            assertEquals(rows(first), rows(later));
        }
    }

    private static String actionPrefix(Class<?> screen) throws Exception {
        // Each screen has a class named after it with _PlaylistManager appended, whose static
        // getActionPrefix is called through reflection because the class differs per screen.
        return (String) Class.forName(screen.getName() + "_PlaylistManager").getMethod("getActionPrefix").invoke(null);
    }

    /**
     * Launches a screen whose saved playlist holds a tagged file, a file with no tags and a
     * broken one, then taps a track.
     *
     * @return the screen, with the progress dialog shown
     */
    private Activity tap(AndroidHost host, Class<? extends Activity> screen, int track) throws Exception {
        String name = screen.getSimpleName();
        // Saved under the screen's playlist file before the launch, so the launch loads these
        // three tracks rather than the resource arrays.
        Playlist playlist = new Playlist(name, "Loopback");
        // Every file gets the same bytes; tags come only from the metadata registered below.
        byte[] audio = "audio".getBytes();
        playlist.tracks.add(new AudioItem(server.serve("/" + name + "-tagged.mp3", 200, "audio/mpeg", audio, false),
                "Tagged track", "A file with tags", "audio"));
        playlist.tracks.add(new AudioItem(server.serve("/" + name + "-plain.mp3", 200, "audio/mpeg", audio, false),
                "Plain track", "A file without tags", "audio"));
        // Status 500 makes the download fail, and the toast must later mention that code.
        playlist.tracks.add(new AudioItem(server.serve("/" + name + "-broken.mp3", 500, "text/plain", audio, false),
                "Broken track", "A file the server fails", "audio"));
        new Playlist.PlaylistLoader(playlist).write(host.application, playlistFile(screen));
        // Keyed by the path where the download lands in the cache directory, named after the URL's
        // last path part. The plain file gets no entry, so it has no tags.
        DataSource tagged = DataSource.toDataSource(new File(AudioCacheMap.directory, name + "-tagged.mp3").getPath());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Activity activity = launch(host, screen);
        // Lays the list out so that the row to be tapped exists.
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(track).performClick();
        // Dialog 3 is shown at once on the tap, before any work runs.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        // Runs the services the tap started; the screen may still be working on threads of its own
        // afterwards.
        host.run();
        return activity;
    }

    /**
     * Dialog 2's text, once it shows; the progress dialog is gone by then.
     */
    private static String trackInfo(Activity activity) throws Exception {
        // Waits, because the info may be ready only after work on the app's own threads.
        AndroidHost.waitUntil(() -> shadowOf(activity).getDialogById(2) != null);
        // Dialog 3 must be gone by the time the info shows.
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString();
    }

    @Test
    public void showsTheTagsOfATracksFile() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            String trackInfo = trackInfo(tap(new AndroidHost(), screen, 0));
            // Artist and album come from the metadata registered in tap.
            assertTrue(trackInfo, trackInfo.contains("Tagged artist") && trackInfo.contains("Tagged album"));
        }
    }

    @Test
    public void showsTheTracksOwnFieldsForAFileWithoutTags() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            String trackInfo = trackInfo(tap(new AndroidHost(), screen, 1));
            // Either of the track's own fields may appear in the message.
            assertTrue(trackInfo, trackInfo.contains("Plain track") || trackInfo.contains("A file without tags"));
            // Nothing registered for the tagged file may show up for the untagged one.
            assertFalse(trackInfo, trackInfo.contains("Tagged"));
        }
    }

    @Test
    public void saysWhyADownloadFailed() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            // ShadowToast keeps toasts across iterations, so it is reset for each screen.
            ShadowToast.reset();
            AndroidHost host = new AndroidHost();
            Activity activity = tap(host, screen, 2);
            // The failure is reported from another thread, so the test waits for the toast to
            // appear.
            AndroidHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertNull(shadowOf(activity).getDialogById(3));
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("500"));
            // No info dialog is shown when the download fails.
            assertNull(shadowOf(activity).getDialogById(2));

            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // Removes the active network; the next tap must then answer with the
            // network-unavailable toast.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(0).performClick();
            host.run();
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
            // Restored so the next screen in the loop starts with a network.
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }
}
