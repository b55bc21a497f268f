/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts and a status value kept both
 * in a field and in shared preferences. A LOAD reads a stored playlist and, if it is fresh enough,
 * makes it the static current playlist. An EXPAND rebuilds the current playlist with tracks taken
 * from string-array resources and can then save it, while a SAVE writes the current playlist to a
 * file. The static helpers let other components build a load intent, read the persisted status and
 * get or set the current playlist. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the service and marks the active loader or builder as cancelled.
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

public class Radio31710_PlaylistManager extends IntentService {
    /**
     * Also names the shared-preferences file that holds the persisted status, so writeStatus and
     * readStatus must both use it.
     */
    private static final String ACTION_BASE = "com.mivorio.dev130378.app146353.Radio31710.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * ACTION_BASE is a compile-time constant, so calling getActionPrefix during static
     * initialisation already sees its value.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it and SAVE writes it
     * out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never reset, so once it is true every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio31710_PlaylistManager() {
        super("Radio31710_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Arguments:
        //      filename                name of file to load

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31710_PlaylistManager.class);

        // Arguments:
        //      filename                name of file to load
        //      max age in ms       max age for loading a stored playlist

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
        // this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when loading succeeded and the stored copy is young enough.
     * Every other path returns null after recording why in the status, except a cancelled or
     * failed loader, which leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        // This method only gets called from within the intent service

        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            try {
                // The time is taken before loading, so load time does not count towards the age.
                // Example: with maxAgeInMs 86400000 and a timestamp 90000000 ms before now, the
                // age is above the limit, so the status becomes STALE and null is returned; a
                // timestamp later than now gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestamp;
                    // A max age of zero or less accepts a stored playlist of any age
                    if ((maxAgeInMs > 0) && (age < 0 || age > maxAgeInMs)) {
                        writeStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it as currentPlaylist and broadcasts it.
                    playlist = this.loader.getPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader that replaces this.loader; while the status is
     * SAVING, onDestroy leaves that loader alone. Success sends PLAYLIST_SAVED with the filename,
     * and an invalid argument or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // This method only gets called from within the intent service

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // The status must be written before broadcastError, which copies the current status
            // into the broadcast.
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio31710_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field for this instance and in shared preferences, where other
     * components read it through readStatus. commit writes synchronously, so the new value is
     * stored before this method returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor prefEditor = prefs.edit();
        if (prefEditor == null) return;

        prefEditor.putString("STATUS", status.name());
        prefEditor.commit();
    }

    /**
     * Any null argument is left out of the broadcast, so receivers must handle a missing filename
     * or playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio31710_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
     * written by any instance of the service, even one no longer running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                return result;
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Indicates that playlist is in process of loading or expanding

        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Indicates that playlist is in process of saving or expanding

        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Indicates that playlist is in process of expanding

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here, before any intent is handled, since every result broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write is not cut short; a builder is
        // cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            // Only cancel the loader if the playlist is not saving

            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                // The loader is cancelled by setting its state directly rather than through a
                // method.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            writeStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 86400000 ms, one day; createLoadIntent always sets 0
            // instead.
            long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeInMs);
            // A cancel that arrives during loading wins over any result, even a playlist that did
            // load.
            if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            Intent broadcastIntent = null;
            if (playlist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio31710_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
            } else {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio31710_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_STATUS, status.name());
            }
            broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_FILENAME, filename);
            if (playlist != null) {
                broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            }
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);

            // Expanding works on the current playlist, so a LOAD must have succeeded or
            // setCurrentPlaylist been called first.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String originalPlaylistId = originalPlaylist.id;
            Playlist expandedPlaylist = null;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saving is attempted and savePlaylist then
            // rejects it with ERROR_SAVING; an empty filename turns saving off.
            boolean shouldSaveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the original id and title, and the repeat mode,
                    // shuffle mode, current index and position are copied over so playback state
                    // carries into the expanded playlist.
                    this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);
                        this.expander.repeatMode = originalPlaylist.repeatMode;
                        this.expander.shuffleMode = originalPlaylist.shuffleMode;
                        this.expander.currentIndex = originalPlaylist.currentIndex;
                        this.expander.position = originalPlaylist.position;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancel that arrives while the builder runs discards the built playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                writeStatus(PlaylistStatus.EXPANDED);
                // AudioService is told with the expanded playlist before currentPlaylist is
                // switched to it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent broadcastIntent = null;
                if (expandedPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio31710_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(Radio31710_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so receivers see the expansion before
                // the save result.
                if (shouldSaveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
            writeStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Called on the main thread for every start request, before the intent is queued, so a CANCEL
     * takes effect at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // HACK
        // There should be a cancel method for IntentService, but we can fake it for our
        // purposes

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still passed on here and queued, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
