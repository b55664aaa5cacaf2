/*
 * Drives four generated playlist managers through start intents, in the same way as the screens,
 * and compares the STATUS-tagged broadcasts they answer with. It also checks playlist state read
 * back from disk. Each Manager reaches its class by reflection, from the id, and supplies the
 * extras, file name, load and action intents, and the current-playlist accessors. setUp registers
 * one recorder for every manager's answer broadcasts. start clears the record, starts the intents,
 * runs the host once, and turns each answer into "NAME STATUS". The last two tests use
 * Playlist.PlaylistLoader and PlaylistExpander directly to check failure on a non-playlist file
 * and how cancellation behaves.
 */
package com.seldefen.family;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four audio players' playlist managers, started with intents as the screens start them: LOAD
 * (saved, stale, missing, no filename), EXPAND from the string arrays and save, SAVE then LOAD,
 * CANCEL, and the static status calls. Then the rules of Playlist.PlaylistLoader and
 * PlaylistExpander they rely on: a file that is not a playlist fails; a cancel stops reading,
 * writing and adding tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The managers differ in their extra prefix, in which playlist field their expansion keeps,
     * and in the names of their status, loading and saving methods, so each test loops over all
     * four.
     */
    private static final Manager[] MANAGERS = {
        new Manager("1609228736_d203e7efa3", "com.seldefen.family", playlist -> playlist.currentTrackIndex,
                "readStatus", "isLoading", "isSaving"),
        new Manager("1609228743_522c80a025", "com.seldefen.family", playlist -> playlist.genre,
                "getStatus", "isLoading", "isSaving"),
        new Manager("1609228743_87fb52ad4c", "com.example.family", playlist -> playlist.album,
                "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"),
        new Manager("1609228743_b7ce90f7ed", "com.seldefen.family", playlist -> playlist.genre,
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder and cleared at the start of each start call, so it holds only the
     * answers to the last batch of intents.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        // The action prefix is read from each manager class, so the filter covers the five answers
        // of all four managers.
        for (Manager manager : MANAGERS) {
            for (String broadcast : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
                filter.addAction(manager.call("getActionPrefix") + "broadcast." + broadcast);
            }
        }
        // The filter carries CATEGORY_DEFAULT so that answers carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's recorder from collecting broadcasts after the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void loadAnswersWithTheSavedPlaylistOrWhyThereIsNone() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist saved = playlist(manager);
            new Playlist.PlaylistLoader(saved).write(app, manager.file);
            // The current playlist is cleared so that the later check sees a playlist that LOAD
            // read from the file.
            manager.makeCurrent(null);
            assertEquals(asList("PLAYLIST_LOADED"), start(manager, manager.load(manager.file)));
            assertEquals(contents(saved), contents(manager.current()));

            // A maximum age of 1 ms, followed by a 5 ms sleep, makes the saved file older than
            // allowed, so the answer is STALE.
            Intent withMaxAge = manager.load(manager.file).putExtra(manager.extra("MAX_AGE_MILLISECS"), 1L);
            Thread.sleep(5);
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), start(manager, withMaxAge));
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), start(manager, manager.load("missing.playlist")));
            // An empty filename answers with an ERROR broadcast, while a missing file answers
            // PLAYLIST_NOT_LOADED.
            assertEquals(asList("ERROR ERROR_LOADING"), start(manager, manager.load("")));
        }
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist source = playlist(manager);
            manager.makeCurrent(source);
            // The expansion answers first, then the save that SAVE_AFTER_EXPANDING asked for.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), start(manager, expand(manager)));
            Playlist expanded = manager.current();
            // The manager's current playlist must be the same object as AudioService.playlist.
            assertSame(expanded, AudioService.playlist);
            // The id, title and the manager's copied field come from the source playlist; the
            // tracks come from the resource arrays.
            assertEquals(source.id + " " + source.title, expanded.id + " " + expanded.title);
            assertEquals(manager.copiedDetail.apply(source), manager.copiedDetail.apply(expanded));
            String[] files = app.getResources().getStringArray(arrayId(manager, "files"));
            String[] titles = app.getResources().getStringArray(arrayId(manager, "titles"));
            assertEquals(files.length, expanded.tracks.size());
            for (int index = 0; index < files.length; index++) {
                // Track i takes its path and title from index i of the files and titles arrays.
                AudioItem track = expanded.tracks.get(index);
                assertEquals(files[index] + " " + titles[index], track.path + " " + track.title);
            }
            assertEquals(contents(expanded), contents(read(manager.file)));

            manager.makeCurrent(null);
            // With no current playlist to expand into, EXPAND fails with ERROR_EXPANDING.
            assertEquals(asList("ERROR ERROR_EXPANDING"), start(manager, expand(manager)));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistForALaterLoad() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist playlist = playlist(manager);
            manager.makeCurrent(playlist);
            // SAVE reuses the load intent's extras, with only the action changed.
            assertEquals(asList("PLAYLIST_SAVED"), start(manager, manager.action("SAVE", manager.file)));
            manager.makeCurrent(null);
            assertEquals(asList("PLAYLIST_LOADED"), start(manager, manager.load(manager.file)));
            assertEquals(contents(playlist), contents(manager.current()));
        }
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        for (Manager manager : MANAGERS) {
            new Playlist.PlaylistLoader(playlist(manager)).write(app, manager.file);
            manager.makeCurrent(null);
            Intent cancel = manager.action("CANCEL", manager.file);
            // CANCEL is started before LOAD in the same batch, so the load answers
            // CANCELLED_LOADING and leaves the current playlist null.
            assertEquals(asList("ERROR CANCELLED_LOADING"), start(manager, cancel, manager.load(manager.file)));
            assertNull(manager.current());

            Playlist source = playlist(manager);
            manager.makeCurrent(source);
            // Only the first answer is checked exactly; it must be the cancel, no
            // PLAYLIST_EXPANDED may follow, and the current playlist stays the same object.
            List<String> answers = start(manager, cancel, expand(manager));
            assertEquals("ERROR CANCELLED_EXPANDING", answers.get(0));
            assertFalse(answers.contains("PLAYLIST_EXPANDED"));
            assertSame(source, manager.current());
        }
    }

    @Test
    public void statusCallsAnswerFromTheStatusTheServiceStored() throws Exception {
        for (Manager manager : MANAGERS) {
            // Before anything runs the status is UNKNOWN; statusCalls holds the status, loading
            // and saving methods in that order.
            assertEquals(PlaylistStatus.UNKNOWN, manager.call(manager.statusCalls[0], app));
            new Playlist.PlaylistLoader(playlist(manager)).write(app, manager.file);
            start(manager, manager.load(manager.file));
            assertEquals(PlaylistStatus.FRESH, manager.call(manager.statusCalls[0], app));
            // After a load the status is FRESH and loading is false; after an expansion with a
            // save it is SAVED, with saving and expanding false.
            assertEquals(false, manager.call(manager.statusCalls[1], app));

            manager.makeCurrent(playlist(manager));
            start(manager, expand(manager));
            assertEquals(PlaylistStatus.SAVED, manager.call(manager.statusCalls[0], app));
            assertEquals(false, manager.call(manager.statusCalls[2], app));
            assertEquals(false, manager.call("isExpanding", app));
        }
    }

    @Test
    public void fileThatIsNotAPlaylistFailsTheLoad() throws Exception {
        // getFileStreamPath points into the app's files directory, where the loaders read by name.
        Files.write(app.getFileStreamPath("text.playlist").toPath(), "not a playlist at all".getBytes("UTF-8"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(app, "text.playlist");
        assertTrue(loader.isFailed());
        for (Manager manager : MANAGERS) {
            // A file that cannot be read as a playlist answers PLAYLIST_NOT_LOADED with
            // ERROR_LOADING, not an ERROR broadcast.
            assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), start(manager, manager.load("text.playlist")));
        }
    }

    @Test
    public void cancelStopsReadingWritingAndAddingTracks() throws Exception {
        Playlist old = playlist(MANAGERS[0]);
        new Playlist.PlaylistLoader(old).write(app, "old.playlist");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.readHeader(app, "old.playlist");
        // The cancel is set after the header has been read, so readPlaylist stops and returns
        // null.
        reader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        assertNull(reader.readPlaylist(app));

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(new Playlist("new", "New"));
        writer.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        // A cancelled write throws and must leave the old file's contents unchanged, with no
        // "old.playlist.part" file left behind.
        assertThrows(IOException.class, () -> writer.write(app, "old.playlist"));
        assertEquals(contents(old), contents(read("old.playlist")));
        assertFalse(app.getFileStreamPath("old.playlist.part").exists());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.cancel();
        String[] one = { "one" };
        // The four one-element arrays are files, titles, descriptions and track types; a cancelled
        // expander adds none of them.
        assertTrue(expander.addTracks(one, one, one, one).build().tracks.isEmpty());
    }

    /**
     * Starts the intents as a screen would and returns the broadcasts that answered: name and STATUS.
     */
    private List<String> start(Manager manager, Intent... intents) throws Exception {
        // All the intents are started before the single host.run, and the answers are read in the
        // order they arrived.
        received.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
        List<String> answers = new ArrayList<String>();
        for (Intent answer : received) {
            String status = answer.getStringExtra(manager.extra("STATUS"));
            // The greedy pattern removes everything up to the last dot, so
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "PLAYLIST_NOT_LOADED
            // STALE".
            String name = answer.getAction().replaceAll(".*\\.", "");
            answers.add(status == null ? name : name + " " + status);
        }
        return answers;
    }

    /** An EXPAND intent from the manager's arrays that saves to its file, as the screens make it. */
    private Intent expand(Manager manager) throws Exception {
        Intent intent = manager.action("EXPAND", manager.file);
        for (String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // TRACK_TYPES becomes the extra TRACK_TYPES_RES_ID and the array name
            // "audioplayer_<id>_track_types".
            intent.putExtra(manager.extra(kind + "_RES_ID"), arrayId(manager, kind.toLowerCase()));
        }
        return intent.putExtra(manager.extra("SAVE_AFTER_EXPANDING"), true);
    }

    private int arrayId(Manager manager, String kind) {
        String name = "audioplayer_" + manager.id + "_" + kind;
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * Every field has a distinct value and the current index is 1, not 0, so contents shows any
     * field lost in a round trip.
     */
    private static Playlist playlist(Manager manager) {
        Playlist playlist = new Playlist(manager.id, "Title " + manager.id);
        playlist.author = "Author";
        playlist.genre = "Genre";
        playlist.album = "Album";
        playlist.currentTrackIndex = 1;
        playlist.tracks.add(new AudioItem("https://audio.example.com/a.mp3", "A", "First", "audio"));
        playlist.tracks.add(new AudioItem("https://audio.example.com/b.mp3", "B", "Second", "audio"));
        return playlist;
    }

    private Playlist read(String filename) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // readHeader must come before readPlaylist on the same loader.
        loader.readHeader(app, filename);
        return loader.readPlaylist(app);
    }

    /**
     * The fields and tracks are joined in a fixed order, so two playlists compare equal only if
     * every field and the order of the tracks match.
     */
    private static String contents(Playlist playlist) {
        String contents = playlist.id + "|" + playlist.title + "|" + playlist.author + "|" + playlist.genre + "|"
                + playlist.album + "|" + playlist.currentTrackIndex;
        for (AudioItem track : playlist.tracks) {
            contents += "|" + track.path + "," + track.title + "," + track.description + "," + track.trackType;
        }
        return contents;
    }

    /**
     * One playlist manager: the prefix of its extras, a detail of the playlist that its expansion
     * copies, and its static status calls.
     */
    private static final class Manager {
        final String id;
        final String extraPrefix;
        final Function<Playlist, Object> copiedDetail;
        /** Its static calls for the status, for "loading" and for "saving". */
        final String[] statusCalls;
        final String file;

        Manager(String id, String extraPrefix, Function<Playlist, Object> copiedDetail, String... statusCalls) {
            this.id = id;
            this.extraPrefix = extraPrefix;
            this.copiedDetail = copiedDetail;
            this.statusCalls = statusCalls;
            // For example, "1609228736_d203e7efa3.playlist"; LOAD, SAVE and EXPAND in the tests
            // use this name.
            this.file = id + ".playlist";
        }

        /**
         * Calls one of the manager's static methods.
         */
        Object call(String name, Object... arguments) throws Exception {
            Class<?> type = Class.forName("com.seldefen.family.Audioplayer_" + id + "_PlaylistManager");
            // The method is matched by name only, so the arguments must fit the first declared
            // method of that name; the null receiver means it must be static.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, arguments);
                }
            }
            // Thrown when the class declares no method of that name.
            throw new NoSuchMethodException(name);
        }

        String extra(String name) {
            // For example, with prefix "com.example.family", STATUS becomes
            // "com.example.family.PlaylistManager.extra.STATUS".
            return extraPrefix + ".PlaylistManager.extra." + name;
        }

        Intent load(String filename) throws Exception {
            return (Intent) call("createLoadIntent", RuntimeEnvironment.getApplication(), filename);
        }

        Intent action(String action, String filename) throws Exception {
            // Every action intent starts as a load intent, so it carries the same filename extra;
            // only the action suffix changes.
            return load(filename).setAction(call("getActionPrefix") + "action." + action);
        }

        Playlist current() throws Exception {
            return (Playlist) call("getCurrentPlaylist");
        }

        void makeCurrent(Playlist playlist) throws Exception {
            call("setCurrentPlaylist", playlist);
        }
    }
}
