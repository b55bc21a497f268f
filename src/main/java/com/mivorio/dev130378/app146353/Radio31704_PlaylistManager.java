/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status in a volatile field and in
 * shared preferences, so the static helpers can read it from any context. Loading fills the static
 * currentPlaylist, expanding rebuilds it with extra tracks from string-array resources and may
 * save it, and saving writes it to a named file. Cancel requests are caught in onStartCommand on
 * the main thread, which sets flags the worker checks after loading or building. AudioService is
 * told about each playlist that loads or expands.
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

public class Radio31704_PlaylistManager extends IntentService {
    /**
     * Actions, broadcasts and the name of the preferences file holding the status all share this
     * prefix; extras use the separate EXTRA_PREFIX.
     */
    private final static String INTENT_PREFIX = "com.mivorio.dev130378.app146353.Radio31704.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager";
    public final static String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = INTENT_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = INTENT_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = INTENT_PREFIX + ".action.SAVE";
    public final static String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_SAVED = INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = INTENT_PREFIX + ".broadcast.ERROR";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Key in the INTENT_PREFIX preferences file under which setStatus stores the status enum's
     * name.
     */
    private final static String STATUS_PREFERENCE = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: it is set by a successful load or expand
     * and by setCurrentPlaylist, and read by save and expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, while an intent that lacks the extra
     * gets the 86400000 ms default in onHandleIntent.
     */
    static Intent newLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio31704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio31704_PlaylistManager() {
        super("Radio31704_PlaylistManager");
    }

    /**
     * Returns a playlist only when it ends FRESH; otherwise it returns null. If the loader ends
     * cancelled or failed without throwing, the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // Despite the name this is the current clock time, so the age is the time elapsed
                // from the loader's timestamp to now.
                final long fileLastModified = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long age = fileLastModified - this.loader.timestamp;

                    // a positive maximum age rejects files that are too old
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives an
                        // age of 90000000 > maxAge, so STALE and null is returned; a timestamp in
                        // the future gives a negative age and is also STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            // errorStatus stays UNKNOWN on the non-exception paths, so STALE or FRESH set above is
            // not overwritten.
            if (errorStatus != PlaylistStatus.UNKNOWN)
                setStatus(errorStatus);
        }

        return loadedPlaylist;
    }

    /**
     * Reads the committed preference rather than the instance field, so it works without the
     * service instance; UNKNOWN when nothing is stored, otherwise valueOf parses the name
     * setStatus wrote.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = ctx.getSharedPreferences(INTENT_PREFIX, 0);

        if (sp != null && sp.contains(STATUS_PREFERENCE))
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Same prefix with a trailing dot, for callers matching names that start with it.
     */
    public static String getPrefix() {
        return INTENT_PREFIX + '.';
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING through the error
     * broadcast. Otherwise the playlist is wrapped in a new loader that replaces this.loader;
     * onDestroy does not cancel that loader while the status is SAVING. The file is then written
     * and BROADCAST_SAVED is sent with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                // Status is set before broadcastError because the broadcast copies the current
                // status into its extra.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus, isLoading or isBusy call made right after sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = getSharedPreferences(INTENT_PREFIX, 0);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus first; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here, while isBusy below counts SAVING and EXPANDING but not
        // LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a rejected request
                // passes through this status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that loaded before
                    // a cancel is dropped and reported as CANCELLED_LOADING. A cancelled builder
                    // left from an earlier expansion in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra says why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(intent2);
                    } else if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(Radio31704_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                    // Local snapshot of the static field, used for the whole expansion even if
                    // setCurrentPlaylist changes the field meanwhile.
                    final Playlist currentPlaylist = Radio31704_PlaylistManager.currentPlaylist;

                    if (currentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        final String currentPlaylistId = currentPlaylist.id;

                        // Each resource id defaults to 0 when its extra is absent.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                        // for it.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // The flag set by onStartCommand is checked before any building starts.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        } else {
                            if (currentPlaylist != null) {
                                final Resources res = getResources();

                                if (res != null) {
                                    // The builder takes the current playlist's id and folder, so
                                    // the expanded playlist is broadcast under the same id.
                                    this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);

                                    if (this.expander != null) {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descsResId);
                                        final String[] trackTypes = res.getStringArray(typesResId);

                                        // carry the playlist's details over to the expanded playlist
                                        this.expander.author = currentPlaylist.author;
                                        this.expander.imageUrl = currentPlaylist.imageUrl;
                                        this.expander.description = currentPlaylist.description;
                                        this.expander.title = currentPlaylist.title;

                                        // The four arrays are passed together in this order,
                                        // matched by position into tracks.
                                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }

                        // Checked before the null test, so a cancelled build is reported as
                        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Passes the expanded playlist; the static field is swapped to it
                            // just below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio31704_PlaylistManager.currentPlaylist = playlist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }

                            // Saving runs after the expanded broadcast, so its SAVED or error
                            // broadcast always follows BROADCAST_PLAYLIST_EXPANDED.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                    }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and on invalid input replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy. The cancelled flag stays true for this instance. super still
        // queues the cancel intent, which onHandleIntent then ignores.
        final String action = intent == null ? null : intent.getAction();
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
