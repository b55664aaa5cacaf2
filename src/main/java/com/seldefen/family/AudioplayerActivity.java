/*
 * Shared base of the audio player screens. onCreate asks the subclass's playlist manager to load
 * the saved playlist, and a local broadcast then either shows it or, when nothing was loaded,
 * starts an expansion from four string arrays. Tapping a track cancels any earlier info request
 * and fetches the file through the DownloadProvider. The subclass's listener hands the result back
 * to readTrackInfo, which reads tags on a worker thread and returns to the main thread.
 * trackInfoRequest is the token that lets only the newest request's result through.
 */
package com.seldefen.family;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the four audio player screens share: the playlist shown in a column grid, loaded by the
 * screen's own playlist manager or expanded from its arrays, and a track's info, read from the
 * tags of its file once the audio cache has it. Dialog 3 shows while the info is fetched, dialog 2
 * shows the info.
 */
public abstract class AudioplayerActivity extends Activity {

    /**
     * Base name for the cache and playlist files, plus the prefixes of the playlist manager's
     * broadcast actions and extras.
     */
    private final String playlistId;
    private final String actionPrefix;
    private final String extraPrefix;
    private final int titleId;
    /**
     * Four resource ids in a fixed order: files, titles, descriptions, track types; expandPlaylist
     * reads indexes 0 to 3.
     */
    private final int[] arrayIds;

    private DownloadProvider downloadProvider;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * The track info request under way; a result of any other is dropped.
     */
    private Object trackInfoRequest;

    /**
     * Dialog 2's text, put there by setTrackInfo.
     */
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Loaded and expanded playlists are shown the same way, read back from the
                // subclass's current playlist rather than from the intent.
                showPlaylist(getCurrentPlaylist());
            } else if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // There is no saved playlist, so one is built from the resource arrays.
                expandPlaylist();
            }
        }
    };

    /**
     * @param arrayIds the string arrays of the tracks' files, titles, descriptions and types
     */
    AudioplayerActivity(String playlistId, String actionPrefix, String extraPrefix, int titleId, int... arrayIds) {
        this.playlistId = playlistId;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.titleId = titleId;
        this.arrayIds = arrayIds;
    }

    /**
     * The screen's playlist manager's calls.
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The screen's listener for the download of a track's file.
     */
    abstract DownloadProvider.DownloadListener createDownloadListener(AudioItem item);

    /**
     * Whether the screen's callbacks have filled dialog 2's fields.
     */
    abstract boolean hasTrackInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        trackList.setAdapter(adapter);
        // The cache file is named after the playlist id, e.g. 1609228736_d203e7efa3.cache for that
        // screen.
        downloadProvider = new DownloadProvider(this, playlistId + ".cache");

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a result broadcast cannot arrive
        // before anything listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Loads playlistId.playlist; the outcome comes back as one of the three broadcasts
        // registered above.
        startService(createLoadIntent(playlistId + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Dropping the token first makes a tag read that is still running find its result stale;
        // then the provider is released.
        cancelTrackInfoRequest(this);
        downloadProvider.release();
        super.onDestroy();
    }

    /**
     * Makes a new playlist current and asks the playlist manager to expand it from the arrays,
     * then to save it.
     */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(playlistId, getString(titleId)));
        Intent intent = createLoadIntent(playlistId + ".playlist");
        intent.setAction(actionPrefix + "action.EXPAND");
        intent.putExtra(extraPrefix + "extra.FILES_RES_ID", arrayIds[0]);
        intent.putExtra(extraPrefix + "extra.TITLES_RES_ID", arrayIds[1]);
        intent.putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", arrayIds[2]);
        intent.putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", arrayIds[3]);
        intent.putExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        setTitle(playlist.title);
        // The tracks are copied into the screen's own list, so later changes to the playlist's
        // list do not show until the next broadcast.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a track's info: dialog 3 while its file comes through the audio cache.
     */
    void showTrackInfo(AudioItem item) {
        // Cancelling first means a result from the previous tap is ignored.
        cancelTrackInfoRequest(this);
        showDialog(3);
        // The listener comes from the subclass, which clears its recorded message first; the
        // listener's onResult leads back to readTrackInfo.
        downloadProvider.request(item.path, createDownloadListener(item));
    }

    /**
     * Reads the tags of a downloaded file off the main thread, then hands them to the listener on
     * the main thread, or runs noTags when there are none; runs failed when the download failed,
     * and shows the message that was recorded for it.
     */
    void readTrackInfo(final DownloadResult result, String message, final TrackInfoListener listener,
            final Runnable noTags, Runnable failed) {
        // A failed download never sets a token, so nothing stale can follow it; the message, if
        // any, shows after failed has run.
        if (!result.success) {
            failed.run();
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // A new object each call, compared by identity, is the token; a later request or
        // cancelTrackInfoRequest replaces it and silences this one.
        final Object request = new Object();
        trackInfoRequest = request;
        new Thread() {
            @Override
            public void run() {
                // Reading tags opens the file, so it stays off the main thread; only the handling
                // of the result goes back there.
                final TrackInfo trackInfo = readTags(result.path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both this check and the token writes happen on the main thread, so no
                        // lock is needed.
                        if (request != trackInfoRequest) {
                            return;
                        }
                        if (trackInfo != null) {
                            listener.onTrackInfo(trackInfo);
                        } else {
                            noTags.run();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * @return the file's tags, or null when it has none that can be read
     */
    private static TrackInfo readTags(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file counts as tagged when any one of title, artist, album, genre or year is
            // present; when all five are null, null is returned.
            boolean hasTags = trackInfo.title != null || trackInfo.artist != null || trackInfo.album != null
                    || trackInfo.genre != null || trackInfo.year != null;
            return hasTags ? trackInfo : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the track info request under way.
     */
    static void cancelTrackInfoRequest(AudioplayerActivity screen) {
        // Nulling the token makes any pending tag-read result stale; downloadProvider.cancel stops
        // the download side.
        screen.trackInfoRequest = null;
        screen.downloadProvider.cancel();
    }

    /**
     * Drops the old dialog 2, so that the next one shows the new fields.
     */
    static void resetTrackInfoDialog(AudioplayerActivity screen) {
        // The Activity keeps a dialog once it has been created for an id, so without this a second
        // showDialog(2) would show the first text again.
        screen.removeDialog(2);
    }

    /**
     * Puts the fields into dialog 2, as lines of a label's string id and the field's value.
     */
    void setTrackInfo(Object... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        // Arguments come in label/value pairs and need an even count, each label an Integer string
        // id. For example, (R.string.track_title, "Song", R.string.track_artist, null) gives two
        // lines, the second with an empty value.
        for (int index = 0; index < labelsAndValues.length; index += 2) {
            Object value = labelsAndValues[index + 1];
            text.append(getString((Integer) labelsAndValues[index])).append(": ")
                    .append(value != null ? value : "").append('\n');
        }
        // trim drops the newline after the last line.
        trackInfoText = text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        // Dialog 2 is built only once the subclass reports its fields filled; otherwise the
        // Activity's default handles the id.
        if (id == 2 && hasTrackInfo()) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // The listener is set on every bind because a recycled row may have shown another
            // track.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
