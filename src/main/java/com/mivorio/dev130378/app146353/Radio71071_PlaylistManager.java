/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * last loaded playlist with tracks taken from string-array resources, and saving it back to a
 * file. The action of each incoming Intent picks the branch in onHandleIntent, and each outcome
 * goes out as a local broadcast carrying the file name, the playlist id or the status. Progress
 * lives in the status field and is mirrored to shared preferences by setStatus, so the static
 * readStatus helpers can query it from other components. The static lastPlaylist links the steps:
 * loading sets it, expanding reads and replaces it, and saving writes it out. A cancel request
 * arrives on the main thread and sets volatile flags that the worker checks after loading and
 * before and after expanding.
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

public class Radio71071_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches the first three request actions; only onStartCommand reacts to
     * ACTION_CANCEL.
     */
    private static final String ACTION_PROCESS_CONFIG_FILE = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.CANCEL";

    /**
     * Name of the shared preferences file that holds the saved status under PREF_STATUS; getPrefix
     * appends a dot to it.
     */
    private static final String PREF_NAME = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    /**
     * Local broadcast actions sent back to listeners; ACTION_ERROR always carries EXTRA_STATUS,
     * and carries the file name or playlist id when one is known.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";

    /**
     * Static, so every instance of the service shares it. It is set after a successful load or
     * expansion, read by the expand and save actions, and exposed through getLastPlaylist and
     * setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Current loader and builder, replaced on each load, save or expansion; they are held in
     * fields so a cancel request or onDestroy can mark them cancelled while the worker is using
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and checked by the load and expand branches; this class never clears
     * it, so it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    public Radio71071_PlaylistManager() {
        super("Radio71071_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service. A max age of 0 makes loadPlaylist accept
     * the file however old it is, while an intent without that extra gets the 24-hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio71071_PlaylistManager.ACTION_PROCESS_CONFIG_FILE, null,
            context, Radio71071_PlaylistManager.class);
        intent.putExtra(Radio71071_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio71071_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads through a new PlaylistLoader, stored in the loader field first so that a cancel can
     * reach it. Returns null when the loader ends cancelled or failed (status unchanged), when the
     * file is too old (STALE), or on an exception (NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                long fileTime = loader.timestamp;
                long age = now - fileTime;
                // A non-positive max age turns the check off. Example: with maxAgeMillis
                // 86,400,000, now 100,000,000 and timestamp 20,000,000, the age is 80,000,000 and
                // passes. A timestamp later than now gives a negative age, which counts as stale
                // under a positive limit.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The file is out of date
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException fe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers set the failure status before
     * calling it; a null file name or id is simply left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio71071_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio71071_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio71071_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before any intent reaches onHandleIntent on the worker
        // thread.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel can arrive while the worker is inside a
            // load or an expansion; the flag and the loader and builder states are what the worker
            // checks afterwards. The cancel intent still goes to super, which queues it, but
            // onHandleIntent has no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = com.mivorio.dev130378.app146353.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // After stopSelf, onDestroy also cancels a loader or builder that is still pending
                // or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_CONFIG_FILE.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty name skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks the service flag and both worker objects, so a cancel that arrived
                    // during the load turns any result into CANCELLED_LOADING. If loadPlaylist
                    // returned null without changing the status, the not-loaded broadcast carries
                    // LOADING as its status.
                    if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if ((playlist != null)) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored only on success, so a later expand request works on this
                                // playlist.
                                lastPlaylist = playlist;
                                loadIntent.putExtra(Radio71071_PlaylistManager.EXTRA_FILENAME, filename);
                                loadIntent.putExtra(Radio71071_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(loadIntent);
                            }
                        } else {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(Radio71071_PlaylistManager.EXTRA_STATUS, status.name());
                            loadIntent.putExtra(Radio71071_PlaylistManager.EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist loaded earlier in this process. Without one, it
                // reports ERROR_EXPANDING with the status as the only extra.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    // Missing resource ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test. Example: with no filename
                    // extra and SAVE_AFTER_EXPANDING true, saveAfterExpanding is true, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder keeps the loaded playlist's id and folder and copies
                            // its description, author, category and image URL. It then takes the
                            // four parallel resource arrays as tracks.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                String[] file_placeholders = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.imageUrl = playlist.imageUrl;
                                // The expanded playlist replaces the loaded one only in this local
                                // variable; lastPlaylist changes only after the checks below.
                                playlist = this.expander.addTracks(file_placeholders, titles, descriptions, track_types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // If the builder was cancelled during addTracks or build, that outranks any
                    // result, and the expansion is reported as CANCELLED_EXPANDING under the
                    // original id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The audio service, the broadcast and lastPlaylist all get the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if ((playlist != null)) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = playlist;
                                expandIntent.putExtra(Radio71071_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(expandIntent);
                            }
                            // The save runs after the expanded broadcast on the same worker thread
                            // and sends its own saved or error broadcast.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, id);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Radio71071_PlaylistManager.lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, stored in the loader field, and
     * sends ACTION_PLAYLIST_SAVED on success. A null playlist, a null or empty file name, or an
     * IOException each end in ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent expandIntent = new Intent();
                expandIntent.setAction(ACTION_PLAYLIST_SAVED);
                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                expandIntent.putExtra(Radio71071_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(expandIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone, so onDestroy does not mark a running save as
        // cancelled; the builder is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = com.mivorio.dev130378.app146353.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field, then writes the name with commit, which is synchronous, so a readStatus
     * call from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise valueOf maps the stored name back,
     * and it throws IllegalArgumentException for a string that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio71071_PlaylistManager.PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio71071_PlaylistManager.PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(Radio71071_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio71071_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the stored value rather than the field, so it works from
     * any context without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio71071_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio71071_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREF_NAME + ".";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
}
