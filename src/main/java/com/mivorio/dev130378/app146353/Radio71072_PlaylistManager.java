package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread. The status is persisted to shared preferences,
 * so other components can read it through readStatus() without binding to the service.
 */
public class Radio71072_PlaylistManager extends IntentService {

    /* constant for deriving private and broadcast actions */
    private static final String ACTION_BASE_NAME = ".Radio71072.PlaylistManager";
    /**
     * Expands to "com.mivorio.dev130378.app146353.Radio71072.PlaylistManager.", so ACTION_LOAD
     * ends in "...PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353" + ACTION_BASE_NAME + ".";

    /* constant for deriving extras */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353" + ".PlaylistManager.";

    /* Actions which this service responds to */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /* private/undocumented broadcasts which this service makes */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /* Extras used by loader and expander */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * A value of 0 or less means no age limit. createLoadIntent() passes 0, and onHandleIntent()
     * falls back to one day when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Shared preferences key under which the status is stored.
     */
    private static final String KEY_STATUS = "STATUS";


    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Used to load playlist from or save playlist to disk.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Expands playlists with (versus without) file names.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Name of the shared preferences file holding the status.
     */
    private static final String PREFS_FILE =
            "com.mivorio.dev130378.app146353" + ACTION_BASE_NAME;

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     *
     * @return Action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set to {@code true} when we need to cancel operation; otherwise {@code false}.
     */
    private volatile boolean cancelled;

    public Radio71072_PlaylistManager() {
        super("Radio71072_PlaylistManager");
    }

    /**
     * Static method to retrieve current playlist saved by service.
     *
     * @return Current playlist, {@code null} if not set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static method to set current playlist.
     *
     * @param playlist Current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent for initiating load of a playlist file.
     *
     * @param context  Top-level context injected by the system.
     * @param filename The source from which to load the playlist.
     * @return Returns the intent, e.g., for {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio71072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist(), so an explicit load accepts a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Determines whether expansion is in progress by querying the status. Current status must be
     * {@link PlaylistStatus#EXPANDING} to return {@code true}; otherwise returns {@code false}.
     *
     * @param context  Top-level context injected by the system.
     * @return {@code true} expanding is in progress; else {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works even while this service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Implicitly invoked by the system to create the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed. The
     * service should clean up all resources here. Cancel any pending long-running loads and
     * expansions.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy. Only loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

    /**
     * Implicitly invoked by the system to deliver an intent to the service, which we handle
     * asynchronously. Loads, expands, and saves playlists.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null; there is nothing to process then.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { // LOAD_ACTION
            // Persisted before any work, so isLoadingOrExpanding() reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            Playlist loadedPlaylist = null;
            // A missing or empty filename is reported as ERROR_LOADING without creating a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel can arrive through onStartCommand() while the load runs. It is checked
                // first, so a cancelled load is reported as cancelled even if a playlist came
                // back.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                } else {
                    // The status left by loadPlaylist() (e.g. STALE or NOT_FOUND) tells receivers
                    // why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist. Without one, the result is
            // ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so that later error broadcasts can name the playlist.
            String playlistId = playlist.id;
            // These ids default to 0, so callers must supply all four array resources for
            // getStringArray() to succeed.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save after expanding needs both the flag and a non-empty filename. A null filename
            // gets past this test, but savePlaylist() then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in a field so onStartCommand() and onDestroy() can cancel it while
                    // tracks are being added.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        /* carry the playlist state over to the expanded playlist */
                        builder.repeatMode = playlist.repeatMode;
                        builder.currentIndex = playlist.currentIndex;
                        builder.shuffleMode = playlist.shuffleMode;
                        builder.position = playlist.position;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during the build takes precedence over a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Runs after the expanded broadcast on the same thread, so listeners see EXPANDED
                // before SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist. savePlaylist() rejects a null playlist or
            // filename with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Handles cancel requests immediately, before any queued intents are processed.
     *
     * @param intent  The original intent passed into {@link Context#startService(Intent)}.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker
        // while it is busy. stopSelf() also leads to onDestroy(), which cancels again.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent. Without this call, no action would reach
        // onHandleIntent(); CANCEL arrives there as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads playlist from file, rejecting it if it is older than the maximum age.
     *
     * @param filename        The source from which to load the playlist.
     * @param maxAgeMilliSecs Maximum age in milliseconds; no limit if not positive.
     * @return Loaded playlist; {@code null} if not loaded.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field so that a cancel request can reach this loader.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the load, so the age is measured from the start. Example: now
                // 100,000,000 and timestamp 20,000,000 give an age of 80,000,000, which is within
                // a day (86,400,000), so the result is FRESH.
                long nowMilliSecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long ageMilliSecs = nowMilliSecs - fileLoader.timestamp;
                    // A negative age (timestamp in the future) counts as STALE unless the limit is
                    // disabled.
                    if (maxAgeMilliSecs <= 0L || (ageMilliSecs >= 0L
                            && ageMilliSecs <= maxAgeMilliSecs)) {
                        result = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Set status.
     *
     * @param s New status.
     */
    private void setStatus(PlaylistStatus s) {
        // commit() writes synchronously, so the persisted status is updated before any broadcast
        // that follows.
        status = s;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spe = sharedPreferences.edit();
            if (spe != null) {
                spe.putString(KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Broadcast error for unsuccessful or cancelled operation. You should call
     * {@link #setStatus(PlaylistStatus)} with error status before calling this method.
     *
     * @param filename   Filename under which playlist loaded/saved.
     * @param playlistId ID of the playlist concerned, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        /* Send broadcast that the operation failed or was cancelled. */
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set; callers set the error status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast playlist loaded.
     *
     * @param playlist Loaded playlist.
     * @param filename URI or name of file playlist was loaded from.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers calling getCurrentPlaylist() see this playlist.
            Radio71072_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcast playlist expanded.
     *
     * @param playlist Expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio71072_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Save playlist.
     *
     * @param currentPlaylist Current playlist.
     * @param filename        Filename or URI to which playlist should be saved.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching the disk.
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so a cancel targets this save.
            fileLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    /* Notify listeners that the playlist was saved. */
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Get status of current operation from shared preferences.
     *
     * @param context Context used to access shared preferences.
     * @return Current status; {@link PlaylistStatus#UNKNOWN} until set.
     */
    /* package */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // valueOf() requires the stored string to be a PlaylistStatus name; setStatus() only
            // writes names.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Determines whether loading or expansion is in progress, by calling
     * {@link #readStatus(ContextWrapper)} to query the status.
     *
     * @param context Top-level context injected by the system.
     * @return {@code true} status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING};
     * else {@code false}.
     */
    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether saving or expansion is in progress, by calling
     * {@link #readStatus(ContextWrapper)} to query the status.
     *
     * @param context Top-level context injected by the system.
     * @return {@code true} status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING};
     * else {@code false}.
     */
    /* package */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
