/*
 * Holds a playlist's details, tracks and playback place, and moves it to and from a private app
 * file or builds it from resource arrays. PlaylistLoader reads a file in two steps, readHeader
 * then readPlaylist, over one input stream kept open between them, and writes through a .part file
 * renamed into place. PlaylistExpander is a Playlist whose details are set first, then filled by
 * addTracks and copied out by build. Both helpers keep started and finished flags so another
 * thread can ask whether the work is pending or running, and both can be cancelled.
 */
package com.seldefen.family;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details, its tracks and where playback stands in it.
 */
public class Playlist {

    /**
     * First value of a playlist file.
     */
    private static final int FILE_FORMAT = 0x504c5331;

    public String id;
    public String title;
    public String author = "";
    public String artwork = "";
    public String description = "";
    public String genre = "";
    public String album = "";
    public int currentTrackIndex;
    public long currentPosition;
    public boolean shuffle;
    public boolean repeat;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from a private file of the app, header first, or writes one there with the
     * time of writing. Setting cancelMode to CANCEL stops a read or write under way.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCEL }

        /**
         * volatile so a cancel set on another thread is seen by the reading or writing thread.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * Time the file was saved, in ms, once readHeader has read it.
         */
        public long savedAt;

        private final Playlist playlist;
        private DataInputStream input;
        private volatile boolean started;
        private volatile boolean finished;
        /**
         * True when the first int of the file is not FILE_FORMAT; readHeader has then already
         * closed the stream.
         */
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads the time it was saved; a file that is not a playlist fails.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void readHeader(Context context, String filename) throws IOException {
            started = true;
            // After a good header the stream stays open; readPlaylist reads on from it and closes
            // it.
            input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                failed = input.readInt() != FILE_FORMAT;
                if (!failed) {
                    // Written by write as System.currentTimeMillis() just after the format value.
                    savedAt = input.readLong();
                    return;
                }
            } catch (IOException e) {
                // A file too short for the header, for example, ends here with an EOFException
                // after the stream is closed.
                close();
                throw e;
            }
            // Reached only on a format mismatch: the stream is closed, so readPlaylist must not be
            // called when isFailed is true.
            close();
        }

        /**
         * Reads the rest of the file that readHeader opened.
         *
         * @return the playlist, or null when cancelled
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Fields are read in exactly the order write writes them: id, title, five more
                // strings, index, position, two booleans, the track count, then four strings per
                // track. Changing one side means changing the other.
                Playlist result = new Playlist(input.readUTF(), input.readUTF());
                result.author = input.readUTF();
                result.artwork = input.readUTF();
                result.description = input.readUTF();
                result.genre = input.readUTF();
                result.album = input.readUTF();
                result.currentTrackIndex = input.readInt();
                result.currentPosition = input.readLong();
                result.shuffle = input.readBoolean();
                result.repeat = input.readBoolean();
                // The count read drives the loop: a count of 3 adds three tracks, and a count of 0
                // or less adds none.
                for (int count = input.readInt(); count > 0; --count) {
                    // Checked before each track, so a cancel is never seen for an empty list; a
                    // cancelled read returns null and the finally still closes the stream.
                    if (isCancelled()) {
                        return null;
                    }
                    // The four strings are path, title, description and track type, in the order
                    // write puts them.
                    result.tracks.add(new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
                }
                return result;
            } finally {
                close();
            }
        }

        /**
         * Writes the playlist with the time of writing; a cancelled write leaves the file as it was.
         */
        public void write(Context context, String filename) throws IOException {
            started = true;
            File file = context.getFileStreamPath(filename);
            // Written under a .part name next to the target, so the real file is replaced only by
            // a complete write.
            File partFile = new File(file.getPath() + ".part");
            try {
                // openFileOutput takes a bare name, so only the part file's name is passed; it
                // lands in the same private directory getFileStreamPath points at.
                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partFile.getName(), Context.MODE_PRIVATE)));
                try {
                    output.writeInt(FILE_FORMAT);
                    // This time becomes savedAt when readHeader reads the file back.
                    output.writeLong(System.currentTimeMillis());
                    output.writeUTF(playlist.id);
                    output.writeUTF(playlist.title);
                    output.writeUTF(playlist.author);
                    output.writeUTF(playlist.artwork);
                    output.writeUTF(playlist.description);
                    output.writeUTF(playlist.genre);
                    output.writeUTF(playlist.album);
                    output.writeInt(playlist.currentTrackIndex);
                    output.writeLong(playlist.currentPosition);
                    output.writeBoolean(playlist.shuffle);
                    output.writeBoolean(playlist.repeat);
                    output.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        output.writeUTF(track.path);
                        output.writeUTF(track.title);
                        output.writeUTF(track.description);
                        output.writeUTF(track.trackType);
                    }
                } finally {
                    output.close();
                }
                // Cancellation is looked at only after the whole file is written; a cancel stops
                // the rename, so the old file stays.
                if (isCancelled()) {
                    throw new InterruptedIOException("Cancelled writing " + filename);
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + filename);
                }
            } finally {
                // After a good rename no part file is left to delete; after a failure or cancel
                // this removes the partial copy. finished is set either way.
                partFile.delete();
                finished = true;
            }
        }

        private void close() throws IOException {
            // Marked finished before closing, so isRunning is false even if close throws.
            finished = true;
            input.close();
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        /**
         * True until readHeader or write is called; isRunning then stays true until the stream is
         * closed or the write ends.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Builds a playlist from the details given to it and tracks made from resource arrays.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * started is set by addTracks and finished by build; a build without addTracks leaves
         * isPending true.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one track for each file, with the title, description and track type at its index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // A cancel stops the loop before the next track; the tracks already added remain.
            for (int index = 0; index < files.length && !cancelled; ++index) {
                // titles, descriptions and trackTypes must be at least as long as files: with 3
                // files and 2 titles, index 2 throws ArrayIndexOutOfBoundsException.
                tracks.add(new AudioItem(files[index], titles[index], descriptions[index], trackTypes[index]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.genre = genre;
            playlist.album = album;
            playlist.currentTrackIndex = currentTrackIndex;
            playlist.currentPosition = currentPosition;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            // The new playlist gets its own list holding the same AudioItem objects, so later
            // changes to this list do not reach it.
            playlist.tracks.addAll(tracks);
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }
}
