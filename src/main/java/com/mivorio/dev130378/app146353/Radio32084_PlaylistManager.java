/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each request is selected by an action string made from
 * ACTION_PREFIX and an IntentAction constant. Every phase records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static getStatus helpers can read it from other
 * components. The static currentPlaylist holds the result of the last successful load or
 * expansion. EXPAND and SAVE work from currentPlaylist, so a load or setCurrentPlaylist must come
 * first. A CANCEL intent is handled in onStartCommand on the main thread, so it takes effect while
 * a queued request is still running.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio32084_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.";

    private static class IntentAction {
        private static final String LOAD = "action.LOAD";
        private static final String EXPAND = "action.EXPAND";
        private static final String SAVE = "action.SAVE";
        private static final String CANCEL = "action.CANCEL";
    }

    private static class BroadcastAction {
        private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
        private static final String ERROR = "broadcast.ERROR";
    }

    /**
     * The preference file name is ACTION_PREFIX without its trailing dot, for example
     * "...Radio32084.PlaylistManager." becomes "...Radio32084.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the value outlives each service instance and is shared with callers of the static
     * accessors; broadcastPlaylistLoaded and broadcastPlaylistExpanded overwrite it.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + IntentAction.LOAD,
                null, context, Radio32084_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** The playlist loader used by this service for loading and saving playlists. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist builder used by this service when expanding a playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Cancellation flag. Set to true when a cancel intent arrives, so that a phase that has not started yet
     * is not carried out.
     */
    private volatile boolean cancelled;

    public Radio32084_PlaylistManager() {
        super("Radio32084_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a file is left alone on destroy, so an in-progress save is not
        // flagged as cancelled; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent joins the IntentService queue, so the flags
            // set here are visible to the request the worker is handling now. The intent is still
            // passed to super and later reaches the empty CANCEL branch of onHandleIntent.
            if ((ACTION_PREFIX + IntentAction.CANCEL).equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + IntentAction.LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets 86400000 ms (24 hours); createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The check also covers an expander left over from an earlier EXPAND request, so a
                // cancelled expansion makes this load report CANCELLED_LOADING as well.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    // We are being cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // playlist is always null here; receivers read the reason from
                        // EXTRA_STATUS, for example NOT_FOUND or STALE as set in loadPlaylist.
                        broadcastPlaylistNotLoaded(playlist, filename);
                    }
                }
            } else if ((ACTION_PREFIX + IntentAction.EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist sourcePlaylist = Radio32084_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // A missing resource id extra defaults to 0, which getStringArray cannot
                    // resolve to an array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the flag set still asks
                    // for a save; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // We are being cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before the tracks are added, so a cancel
                                // arriving meanwhile can reach this builder through
                                // expander.cancel().
                                expander = new Playlist.PlaylistBuilder(
                                        sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.shuffleMode = sourcePlaylist.shuffleMode;
                                    expander.title = sourcePlaylist.title;
                                    expander.repeatMode = sourcePlaylist.repeatMode;
                                    expander.description = sourcePlaylist.description;
                                    // The four arrays are passed to addTracks in this order:
                                    // files, titles, descriptions, then track types. The shuffle
                                    // mode, title, repeat mode and description are copied from the
                                    // source playlist first.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service and receivers both get the expanded playlist, which also
                            // becomes currentPlaylist through broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
                                // The save runs only after the expanded playlist has been
                                // broadcast, so receivers see PLAYLIST_EXPANDED before
                                // PLAYLIST_SAVED or an error.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + IntentAction.SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING through
                // broadcastError.
                savePlaylist(Radio32084_PlaylistManager.currentPlaylist, filename);
            } else if ((ACTION_PREFIX + IntentAction.CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        // Replaces any previous loader, so onStartCommand and onDestroy always act on the latest
        // load or save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age measures the file's timestamp
                // against the moment the request started.
                final long timestampMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    final long playlistAgeMillisecs =
                            timestampMillisecs - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example: with a max age of 1000 ms and an age of 1500 ms, the status becomes
                    // STALE and p stays null. When the loader ends cancelled or failed, no status
                    // is set here, so the status stays LOADING.
                    if (maxAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing; it also becomes the loader that
            // a CANCEL intent marks as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when there is no playlist, the filename is null or empty, or the save throws
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made right after this one
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + BroadcastAction.PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The static currentPlaylist is assigned before the broadcast is sent, so receivers can
        // read it through getCurrentPlaylist.
        this.currentPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + BroadcastAction.PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is included because this broadcast alone does not say why no playlist
        // was produced.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PREFIX + BroadcastAction.PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            this.currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + BroadcastAction.PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + BroadcastAction.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell a cancelled phase from an error phase, for
        // example CANCELLED_EXPANDING from ERROR_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so it works from any component without an instance of the
        // service.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
