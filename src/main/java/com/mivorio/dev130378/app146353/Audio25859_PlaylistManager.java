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

/**
 * This service runs some background tasks for playlists:
 * - Load playlists, expand them and save them.
 */
public class Audio25859_PlaylistManager extends IntentService {
    static final String PREFS_KEY = "com.mivorio.dev130378.app146353.Audio25859"
            + ".PlaylistManager";

    static final String KEY_STATUS = "STATUS";

    private static final String KEY_ACTION = "com.mivorio.dev130378.app146353.Audio25859"
            + ".PlaylistManager";

    // Intent extras use a prefix without the audio component's name.
    private static final String KEY_EXTRA = "com.mivorio.dev130378.app146353"
            + ".PlaylistManager";

    /*
     * Intent actions
     */
    // Load a playlist from a file, but don't expand it.
    public static final String ACTION_LOAD = KEY_ACTION + ".action.LOAD";

    // Expand the current loaded playlist, using the specified arrays of resource IDs. The
    // result can optionally be saved to disk.
    static final String ACTION_EXPAND = KEY_ACTION + ".action.EXPAND";

    // Save the currently loaded playlist to the specified file
    static final String ACTION_SAVE = KEY_ACTION + ".action.SAVE";

    // Cancel any running operation
    static final String ACTION_CANCEL = KEY_ACTION + ".action.CANCEL";

    /*
     * Intent extras
     */
    // Maximum age before a loaded playlist counts as stale; 0 disables the check.
    static final String EXTRA_MAX_AGE_MILLISECS = KEY_EXTRA + ".extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILENAME = KEY_EXTRA + ".extra.FILENAME";

    // The int holding the resource ID for the string array with the list of files
    static final String EXTRA_FILES_RES_ID = KEY_EXTRA + ".extra.FILES_RES_ID";

    // The int holding the resource ID for the string array with the list of titles
    static final String EXTRA_TITLES_RES_ID = KEY_EXTRA + ".extra.TITLES_RES_ID";

    // The int holding the resource ID for the string array with the list of
    // descriptions
    static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_EXTRA + ".extra.DESCRIPTIONS_RES_ID";

    // The int holding the resource ID for the string array with the list of track types
    static final String EXTRA_TRACK_TYPES_RES_ID = KEY_EXTRA + ".extra.TRACK_TYPES_RES_ID";

    // Whether or not the playlist should be saved immediately after expanding it.
    static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_EXTRA + ".extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = KEY_EXTRA + ".extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = KEY_EXTRA + ".extra.PLAYLIST_ID";

    /*
     * Broadcast actions
     */
    static final String BROADCAST_ACTION_BASE = KEY_ACTION + ".broadcast";

    /**
     * Sent when a playlist has been loaded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE
            + ".PLAYLIST_LOADED";
    /**
     * Send when a playlist could not be loaded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE
            + ".PLAYLIST_NOT_LOADED";

    /**
     * Sent when a track list has finished expanding.
     */
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE
            + ".PLAYLIST_EXPANDED";

    /**
     * Sent when a list has been saved.
     */
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE
            + ".PLAYLIST_SAVED";

    /**
     * Sent when an error occurred while saving or loading a playlist
     */
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + ".ERROR";

    /**
     * Volatile fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static so the playlist outlives a single service instance, since IntentService stops
     * itself when its queue is empty. It is shared by all callers in the process.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 means the loaded playlist is never considered stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio25859_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the file specified by the filename. The playlist is considered
     * "stale" if it is older than the given number of milliseconds (only checked if
     * max_age_millisecs is > 0). Returns null if it is stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, long max_age_millisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        // Load the file, but don't expand it.
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // began, not from when a slow load finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                else {
                    // A negative age means the saved timestamp lies in the future. The check below
                    // treats that as stale too.
                    long age_millisecs = now - loader.timestamp;
                    // If it's stale, stop here.
                    if (max_age_millisecs > 0
                            && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        // A stale playlist returns null with status STALE, so the caller sends
                        // PLAYLIST_NOT_LOADED carrying that status.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told about the playlist before the broadcast goes out,
                    // because this runs inside loadPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Shared static methods.
     */

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // If nothing has been stored yet, UNKNOWN is returned. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * EXPANDING counts as busy here as well as in isBusySaving, because an expansion may go on to
     * save.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * The prefix of all property keys from Audio25859_PlaylistManager that might be used by
     * other classes (components, etc.)
     */
    public static String getPrefsKeyPrefix() {
        // Other classes build their own preference keys from this prefix, so changing PREFS_KEY
        // moves their keys too.
        return PREFS_KEY + '.';
    }

    static void setCurrentPlaylist(Playlist current) {
        Audio25859_PlaylistManager.currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Instantiates a new Audio25859 PlaylistManager service.
     */
    public Audio25859_PlaylistManager() {
        super("Audio25859_PlaylistManager");
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop the loader if it is still running - unless we know
        // it's still writing to disk!
        if (PlaylistStatus.SAVING != status) {
            if (null != loader) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handle an intent request.
     *
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename;

        if (intent == null) {
            return;
        }

        action = intent.getAction();
        // If it's any kind of load action, load the file
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale.
            // createLoadIntent always passes 0 to turn the check off.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist temp = loadPlaylist(filename, max_age_millisecs);

            // Only continue if the task was not cancelled.
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (temp != null) {
                // Inform the main process that the Playlist
                // has been loaded.
                Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // Set the newly-loaded playlist.
                Audio25859_PlaylistManager.setCurrentPlaylist(temp);
                broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, temp.id);
                broadcastManager.sendBroadcast(broadcastMessage);
            }
            else {
                // Send the failure message
                Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                // loader was cancelled or had an error.
                broadcastMessage.putExtra(EXTRA_STATUS, status.name());
                broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastMessage);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            int filesResId, titlesResId, descriptionsResId, typesResId;
            String outputFilename;
            boolean saveAfterExpanding = false;

            Playlist current = Audio25859_PlaylistManager.currentPlaylist;
            String playlistId = null;
            // Expanding works on the playlist from a previous load, so it needs a prior
            // ACTION_LOAD in this process.
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = current.id;

            // Get the resource IDs so we can get the string arrays.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // An empty name turns saving off. A null name is left as is, and savePlaylist then
            // reports ERROR_SAVING.
            if ("".equals(outputFilename)) {
                saveAfterExpanding = false;
            }

            // Skip expanding if we've been cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            }
            // Expand the tracks from the resource arrays into the Playlist.
            else if (null != current)
            {
                Resources res = getResources();
                if (null != res)
                {
                    // Create a PlaylistBuilder that uses the same ID
                    expander = new Playlist.PlaylistBuilder(current.id, current.folder);
                    if (null != expander)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);

                        expander.title = current.title;
                        expander.author = current.author;
                        expander.description = current.description;
                        expander.imageUrl = current.imageUrl;

                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // See if it's still valid
            boolean isCancelled = false;
            if (expander != null && expander.isCancelled()) {
                isCancelled = true;
            }
            if (isCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // Inform the main process that the Playlist has been expanded

                Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // Set the newly-expanded playlist.
                Audio25859_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastMessage);
            }

            if (saveAfterExpanding) {
                // This only runs after a successful expansion, because every failure or cancel
                // path above has already returned.
                savePlaylist(playlist, outputFilename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before the save starts, so onDestroy leaves the loader alone while it
            // writes.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio25859_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // We've already set the cancelled flag, so just return.
            return;
        }
    }

    /**
     * Any null or empty argument, or an IOException while writing, ends in ERROR_SAVING plus an
     * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        // Save the Playlist to the given file; broadcast an error if that fails.
        if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here, so a later cancel or onDestroy targets this save,
            // not the earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastMessage = new Intent();
                    broadcastMessage.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMessage.putExtra(EXTRA_FILENAME, outputFilename);
                    broadcastManager.sendBroadcast(broadcastMessage);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Got here? Then there was an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus with the
     * failure reason before this. Filename and playlist ID extras are only added when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_ACTION_ERROR);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * The status is kept both in the field and in SharedPreferences. The static readStatus helpers
     * have no service instance, so they rely on the stored copy.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes synchronously, so a reader checking right after this call
                // already sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before IntentService queues it. A
     * cancel therefore takes effect while the worker thread is still busy with an earlier intent,
     * instead of waiting its turn behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before any running work is signalled, so onHandleIntent sees the flag once
                // loadPlaylist or the expansion returns.
                cancelled = true;
                // Signal any running loader or builder to stop.
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // The intent is still handed to super below, so ACTION_CANCEL also reaches
                // onHandleIntent, which just returns.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
