/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * reports each outcome as an in-app broadcast carrying a status name, filename or playlist id. A
 * static field holds the latest loaded or expanded playlist; expand and save work on it, and it is
 * assigned before each success broadcast. Each status change is kept in a volatile field and in a
 * private SharedPreferences file, so static helpers can report progress without a service
 * instance. Cancel intents act at once in onStartCommand by flagging the active loader and
 * builder, and handlers check those flags after the long step returns.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146353.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app146353.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app146353.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3370_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev130378.app146353.Radio3370.PlaylistManager";

    /**
     * Static, so it outlives the service instance; expand and save act on it, and each successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value that setStatus writes to SharedPreferences; broadcasts read this field for
     * EXTRA_STATUS, while other components use the static getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; a save puts its own loader here, which is why onDestroy spares it while the
     * status is SAVING.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared in this class, so afterwards every load with a
     * filename ends as CANCELLED_LOADING and every expand of an existing playlist as
     * CANCELLED_EXPANDING for this instance.
     */
    private volatile boolean cancelled;

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio3370_PlaylistManager.ACTION_LOAD, null, context, Radio3370_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private final static String ACTION_LOAD = PREFIX + ".action.LOAD";
    private final static String ACTION_SAVE = PREFIX + ".action.SAVE";
    private final static String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private final static String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.extra.";

    /**
     * intent extras
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * true if the expanded playlist will be saved to file
     * Note, any expanded playlist can be saved to file by subsequently issuing a save command
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * extras returned by broadcasts from the service
     */
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";   // values from PlaylistStatus enum
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";


    public Radio3370_PlaylistManager() {
        super("Radio3370_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled except while saving, so a save in
        // progress can finish writing; an active builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // maximum age of the stored playlist; defaults to 24 hours
                long timestamp = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, timestamp);
                } else {
                    // if there is no file specified, set the status to ERROR
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // stop if loading was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
                // left LOADING when the loader reported failure; that status name travels in the
                // NOT_LOADED broadcast.
                if (playlist != null) {
                    playlist_loaded(filename, playlist);
                } else {
                    // tell listeners the playlist could not be loaded
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so every later step uses the same playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist viewablePlaylist = currentPlaylist;
                if (viewablePlaylist != null) {
                    final String playlistId = viewablePlaylist.id;
                    // Missing id extras default to 0; all four ids go to getStringArray and must
                    // name string-array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, viewablePlaylist.id);
                        return;
                    } else if (viewablePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and title, copies its
                            // description, author, image URL and category, then takes its tracks
                            // from the four arrays.
                            expander = new PlaylistBuilder(viewablePlaylist.id, viewablePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = viewablePlaylist.description;
                                expander.author = viewablePlaylist.author;
                                expander.imageUrl = viewablePlaylist.imageUrl;
                                expander.category = viewablePlaylist.category;

                                playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // stop if expanding was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // gets the expanded playlist; the optional save runs only after this
                            // broadcast.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by super, but onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    private void playlist_loaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // set currentPlaylist before broadcasting
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * The clock t1 is read before load, lag is t1 minus the loader's stored timestamp, and with a
     * positive limit a lag below 0 or above the limit gives STALE. With the 24-hour default, data
     * stamped 2 hours before t1 gives lag 7200000 and is FRESH; stamped 25 hours before gives
     * 90000000 and returns null.
     */
    private Playlist loadPlaylist(String filename, long timestamp) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        loader  = new PlaylistLoader();
        if (loader != null) {
            try {
                // Current system time
                long t1 = System.currentTimeMillis();
                loader.load(this, filename);
                // don't build a playlist object if the loader has been cancelled
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                // age of the loaded data; a positive maximum age rejects data that is too old
                // or that appears to come from the future
                long t3 = loader.timestamp;
                long lag = t1 - t3;

                if (timestamp > 0) {
                    if (lag < 0L || lag > timestamp) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last stored state even after the
     * service stops, since onDestroy does not reset it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The field is updated first, then the name is written synchronously with commit, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist; with status SAVING onDestroy
        // leaves it alone, though a cancel intent still marks it cancelled.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            // The exception is kept so the error status and broadcast follow the try block; SAVED
            // and PLAYLIST_SAVED are sent only when save returns normally.
            IOException ex = null;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            } catch (IOException e) {
                ex = e;
                e.printStackTrace();
            }
            if (ex != null) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra is always the current status name; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }
}
