/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a full playlist from string-array resources, and SAVE writes a playlist to a
 * file. Each step records its progress through setStatus, both in the volatile field and in
 * private SharedPreferences, so the static helpers getStatus, isLoading and isBusy can read it
 * from any context. Results go out as local broadcasts and to AudioService. The current playlist
 * is kept in a static field between requests, so EXPAND needs an earlier successful LOAD, and SAVE
 * writes whatever LOAD or EXPAND stored last. CANCEL is acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks.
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

public class Radio3366_PlaylistManager extends IntentService {

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    static final String STATUS	= "STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager localBroadcastManager;

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age, one day in milliseconds, used when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DAY_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.ERROR";
             
    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio3366_PlaylistManager() {
        super("Radio3366_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylistFile treats as no limit, so this intent accepts the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio3366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load the playlist stored under the specified filename, unless it is
     * older than maxAgeMillis. The playlist items' titles & descriptions
     * are added when the playlist is expanded.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {

        Playlist result = null;

        // A new loader is stored in the field on every call, so a cancel from the main thread
        // reaches the load that is running now.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancelled or failed without throwing, the result stays
                // null and the status left by the caller (LOADING) is not changed.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = time - loader.timestamp;
                    // A max age of 0 or less accepts any timestamp. Otherwise the age must lie in
                    // [0, maxAgeMillis]. For example, with a one-day limit an age of 3600000 is
                    // FRESH, while an age of 90000000 or a negative age (timestamp in the future)
                    // is STALE and returns null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }  

    /** Get the status of the PlaylistManager. */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN until setStatus has written the key. PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /** Prefix shared by this service's action and broadcast names. */
    public static String getNamePrefix() {
        return "com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.";
    }

    /**
     * The playlist is static, so it is shared by every instance of the service in the process and
     * outlives a single request.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
        // that carries the filename as given (it may be null).
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced here too. onDestroy skips cancelling the loader while the
            // status is SAVING, so a save runs to its end.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    /** Tell any interested components that we've saved the new playlist. */
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after setStatus returns sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for EXPANDING as well as LOADING, so an expand counts as loading for callers.
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * SAVING or EXPANDING counts as busy. LOADING does not.
     */
    static boolean isBusy(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast path
        // uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. Otherwise a pending or running loader is marked
        // cancelled, and a pending or running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                /** Loading a playlist:
                 * load the file list into memory, unless it is older than the maximum age. */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. createLoadIntent always sets 0,
                // meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);

                    // The cancellation check comes before the result check, so a load that
                    // finished after a cancel is still reported as CANCELLED_LOADING. The
                    // cancelled flag is not cleared anywhere shown, and a builder from an earlier
                    // cancelled expand also satisfies this test.
                    if (cancelled
                      || (loader != null && loader.isCancelled())
                      || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {

                            /** Tell any interested components that the new playlist has been loaded. */
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored for the EXPAND and SAVE requests that follow.
                            setLoadedPlaylist(loadedPlaylist);
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            localBroadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        // Covers a stale or missing file, a load error, and a loader that reported
                        // cancel or failure without throwing. The status extra tells which of
                        // these happened.
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) { 
                setStatus(PlaylistStatus.EXPANDING);

                /** Expand the loaded file list into a full playlist,
                 * using the string-array resources named in the intent. */

                final Playlist loadedPlaylist = getLoadedPlaylist();
                // EXPAND depends on a playlist stored earlier by LOAD or by a previous expand.
                // Without one, it reports ERROR_EXPANDING with no filename or playlist id.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String newPlaylistId = loadedPlaylist.id;

                /** These identify the String-Arrays that contain the playlist. */

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving requires the extra to be true and the filename not to be empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder reuses the loaded playlist's id and folder. Its header
                        // fields are copied next, and the tracks come from the four parallel
                        // resource arrays.
                        builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
                        if (builder != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            builder.title = loadedPlaylist.title;
                            builder.description = loadedPlaylist.description;
                            builder.author = loadedPlaylist.author;
                            builder.imageUrl = loadedPlaylist.imageUrl;
                            expandedPlaylist = builder.addTracks(files, titles,
                                                descriptions, trackTypes)
                                            .build(); // Can return null.
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel of the builder wins over a successful build, so the stored playlist is
                // not replaced in that case.
                if ((builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                } else if (expandedPlaylist != null) {
                    // Order: the status becomes EXPANDED, AudioService is told, the broadcast is
                    // sent, the static playlist is replaced, and then the optional save runs. The
                    // save therefore writes the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service receives the expanded result.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    /** Tell any interested components that the new playlist has been expanded. */
                    if (expandedPlaylist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(bintent);
                    }
                
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when build() returns null, or when resources or the builder were not
                    // available.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                }
                
                
            } else if (ACTION_SAVE.equals(action)) { 

                // savePlaylist sets SAVING again, or ERROR_SAVING for bad input, so this first
                // call only marks the request as started.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here before the intent is queued, because a queued intent would
            // wait behind the request that is running. The intent still goes to super, where
            // onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lives as long as the process, not one service instance, so it carries a playlist from one
     * request to the next.
     */
    private static Playlist loadedPlaylist;

}
