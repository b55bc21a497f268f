/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist or savePlaylist, or builds an expanded playlist from four string-array resources.
 * Each step records a PlaylistStatus through setStatus, which copies it into shared preferences so
 * readStatus and the isLoading, isExpanding and isSaving helpers can query it from other
 * components. The static currentPlaylist carries the last loaded or expanded playlist between
 * requests, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. Cancel
 * requests are caught in onStartCommand on the main thread and passed to the worker through
 * volatile fields.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * <p>
 * The status of the manager is persisted so that it can be queried from other components.
 */
public class Radio31698_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio31698.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.";
    /**
     * Shared-preferences file holding the single "STATUS" key that setStatus writes and readStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app146353.Radio31698.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILE_URLS_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String NOTIFICATION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String NOTIFICATION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String NOTIFICATION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String NOTIFICATION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Loader for the load or save in progress; volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by an ACTION_CANCEL in onStartCommand; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;


    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a stored
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileUrl) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist stored at fileUrl, or null when the load was cancelled or failed, the
     * copy is too old, or an I/O error occurred. Only the stale, fresh, not-found and I/O-error
     * paths set a status, so a cancelled or failed load leaves the LOADING status set by the
     * caller.
     */
    private Playlist loadPlaylist(String fileUrl, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Captured before loading, so the age is measured from when this request started.
                long t = System.currentTimeMillis();

                playlistStore.load(this, fileUrl);

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    return null;
                }

                long age = t - playlistStore.timestamp;

                // The age test runs only for a positive limit, and a negative age, meaning the
                // stored timestamp is ahead of the clock, also counts as stale. For example, with
                // the one-day default of 86,400,000 ms, a copy saved 90,000,000 ms earlier gives
                // age 90,000,000 and is rejected.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none is stored;
     * valueOf accepts the stored text only if it is a PlaylistStatus name, as setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileUrl through a new loader. It broadcasts PLAYLIST_SAVED on
     * success, and an error carrying ERROR_SAVING when an input is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileUrl) {
        if (playlist == null || fileUrl == null || "".equals(fileUrl)) {
            // Avoid NPE
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileUrl, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Because this loader goes into the playlistStore field, onDestroy sees this save, and the
        // SAVING status set just above keeps onDestroy from cancelling it.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this, fileUrl);
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileUrl, null);
            return;
        }

        // Broadcast an intent to signal the saved list
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field first, then commits synchronously to preferences, so another component
     * calling readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Cache the status in shared preferences so that it can be retrieved by the client.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileUrl, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileUrl != null) intent.putExtra(EXTRA_FILENAME, fileUrl);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts an expansion as loading too, so callers waiting for a playlist also wait while one is
     * being expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Radio31698_PlaylistManager() {
        super("Radio31698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent from onHandleIntent and savePlaylist uses this manager, which
        // delivers only within the app's own process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load in progress, but only if we're not trying to save; cancel any expansion in progress.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time. Each branch first sets
     * an in-progress status, so readers see LOADING, EXPANDING or SAVING while it works.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileUrl = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day; createLoadIntent passes 0 to turn
                // the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileUrl == null || "".equals(fileUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUrl, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileUrl, maxAgeMillis);

                // Cancellation is checked before the result, since onStartCommand can flag it
                // while loadPlaylist is running.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileUrl, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(NOTIFICATION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileUrl);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers tell stale, not-found and error cases apart by this status name;
                    // after a failed load it is still LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileUrl);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfter = false;
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; when there is
                // none, the branch reports ERROR_EXPANDING with no filename or id.
                Playlist current = currentPlaylist;
                String playlistId = null;
                String fileUrl = null;
                Playlist expanded = null;

                if (current != null) {
                    playlistId = current.id;

                    // Each extra names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    int fileUrlsResId = intent.getIntExtra(EXTRA_FILE_URLS_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileUrl = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfter = !"".equals(fileUrl)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expanded = null;
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder takes the current id and title, and the lines below copy
                            // the description, author, image and link, so those fields carry over
                            // while the four arrays supply the tracks added.
                            playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] fileUrls = resources.getStringArray(fileUrlsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.imageUrl = current.imageUrl;
                                playlistExpander.link = current.link;

                                expanded = playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread during the build, so this
                    // check comes before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so any PLAYLIST_SAVED
                        // broadcast follows it.
                        if (saveAfter) {
                            savePlaylist(expanded, fileUrl);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileUrl = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileUrl);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests right away, before they reach the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel takes effect while
        // the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on to the worker queue, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
