/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. A load reads
 * a playlist file through Playlist.PlaylistLoader and rejects it if it is older than a maximum
 * age. An expand rebuilds the held playlist from four string-array resources through
 * Playlist.PlaylistBuilder, and a save writes the held playlist to a file. A cancel is handled on
 * the main thread in onStartCommand, by setting flags that the worker checks after each step.
 * Every step persists a PlaylistStatus name in shared preferences, which the static is* helpers
 * read, and announces its result through LocalBroadcastManager. The static loadedPlaylist is set
 * by a successful load or expand and is the input of expand and save, so those need a prior load
 * or setLoadedPlaylist.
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

/**
* An {@link IntentService} subclass that loads, expands and saves {@link com.mivorio.dev130378.app146353.Playlist}
* objects on a background thread. Keeps the last successfully loaded Playlist object and records the
* current status in shared preferences.
*/
public class Radio31705_PlaylistManager extends IntentService {
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch it while
     * onHandleIntent runs on the worker thread; savePlaylist also replaces it, so a cancel acts on
     * whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it to decide whether to cancel
     * the loader, and broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load and
     * before building an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and can be read with getLoadedPlaylist
     * after the service stops; it is written on the worker thread.
     */
    private static Playlist loadedPlaylist;
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Lets another component supply the playlist that a later expand or save intent works on,
     * without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, so any component
     * with a context can query them, and they report the last written status even after the
     * service is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the preferences or the key are missing; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name. The literal
     * "STATUS" must stay equal to KEY_STATUS, which setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private LocalBroadcastManager broadcaster;

    static final String SHARED_PREFS = "com.mivorio.dev130378.app146353.Radio31705.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    /**
     * The broadcast actions are built from this same prefix, e.g. BROADCAST_PREFIX +
     * ".PLAYLIST_LOADED", so receivers must build their filters from these constants.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Carries a long. Zero or a negative value disables the age check, and if the extra is absent
     * onHandleIntent defaults to 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio31705_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Radio31705_PlaylistManager");
    }
    
    /**
     * Builds an Intent to load a playlist file without any age limit.
     * 
     * @param assetFilename Name of the playlist file.
     */
    static Intent buildLoadIntent(Context context, String assetFilename) {
        // The explicit 0 is needed because leaving the extra out would make onHandleIntent apply
        // its 24 hour default.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio31705_PlaylistManager.class);
        intent.putExtra(Radio31705_PlaylistManager.EXTRA_FILENAME, assetFilename);
        intent.putExtra(Radio31705_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long)0);
        return intent;
    }
    
    /**
     * Returns the playlist only when the load succeeds and is fresh; returns null on cancel,
     * loader failure, staleness, a missing file or an IOException. On cancel or failure it leaves
     * the status as the caller set it (LOADING), and the caller's cancellation check decides what
     * is reported.
     */
    private Playlist loadPlaylist(String assetFilename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus playListStatus = PlaylistStatus.UNKNOWN;
        try {
            // Taken before load, so age is measured from the start of loading. Example: timestamp
            // 1,000, now 5,000, max 3,000 gives age 4,000 > 3,000, so STALE; a timestamp later
            // than now (negative age) is also STALE.
            long now = System.currentTimeMillis();
            loader.load(this, assetFilename);
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            } else {
                long age = now - loader.timestamp;
                if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                    playListStatus = PlaylistStatus.STALE;
                    setStatus(playListStatus);
                    return null;
                } else {
                    playlist = loader.getPlaylist(this);
                    playListStatus = PlaylistStatus.FRESH;
                    setStatus(playListStatus);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in loadedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
        } catch (FileNotFoundException e) {
            playListStatus = PlaylistStatus.NOT_FOUND;
            setStatus(playListStatus);
        } catch (IOException e) {
            e.printStackTrace();
            playListStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(playListStatus);
        }
        // Reached only after one of the exceptions, so it returns null.
        return playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also uses the loader field, so skipping this while SAVING keeps a write in
        // progress from being marked cancelled. The state is only set here; the running thread is
        // not interrupted.
        if (status != PlaylistStatus.SAVING) {
            // request soft cancellation of playlist loading IF not saving
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {   
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus playListStatus = PlaylistStatus.LOADING;
                // Written first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(playListStatus);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; the product is computed in
                // int arithmetic and fits well below Integer.MAX_VALUE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null filename is left out of the error broadcast, while an empty one is sent
                // as "".
                if (filename == null || "".equals(filename)) {
                    playListStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(playListStatus);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // check for cancellation
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    playListStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(playListStatus);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) { // raise result event
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PREFIX
                                + ".PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getLoadedPlaylist sees
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            BROADCAST_PREFIX
                            + ".PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart; a loader that reports failure without an exception leaves it at
                    // LOADING.
                    broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                PlaylistStatus playListStatus = PlaylistStatus.EXPANDING;
                setStatus(playListStatus);
                // Copied to a local, so a setLoadedPlaylist call during the expansion does not
                // change its input.
                final Playlist compactPlaylist = loadedPlaylist;
                String sourcePlaylistId = null;
                if (compactPlaylist != null) {
                    sourcePlaylistId = compactPlaylist.id;
                    // All four ids must be supplied: the default 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(Radio31705_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Radio31705_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Radio31705_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Radio31705_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    // EXTRA_FILENAME is reused as the save target. A missing extra still passes
                    // the check below, because "".equals(null) is false, and savePlaylist then
                    // rejects the null with ERROR_SAVING.
                    final String alternateExtension = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;
                    if (!("".equals(alternateExtension)) && intent.getBooleanExtra(Radio31705_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveExpandedPlaylist = true;
                    }
                    
                    // rebuild the playlist data from resources
                    Playlist extendedPlaylist = null;
                    
                    // check for cancellation
                    if (cancelled) {
                        playListStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playListStatus);
                        broadcastError(null, compactPlaylist.id);
                        extendedPlaylist = null;
                        return;
                    } else if (compactPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Seeded with the compact playlist's id and folder, and given its
                            // description, image URL, subtitle and author, so the expanded
                            // playlist keeps the same identity and metadata.
                            expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.folder);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResourceId);
                                String [] titles = resources.getStringArray(titlesResourceId);
                                String [] descriptions = resources.getStringArray(descriptionsResourceId);
                                String [] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = compactPlaylist.description;
                                expander.imageUrl = compactPlaylist.imageUrl;
                                expander.subtitle = compactPlaylist.subtitle;
                                expander.author = compactPlaylist.author;
                                extendedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // check for cancellation
                    if (expander != null && expander.isCancelled()) {
                        playListStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playListStatus);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (extendedPlaylist != null) {
                            // Order: status EXPANDED, AudioService notified, loadedPlaylist
                            // replaced, broadcast, then the optional save, which moves the status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            playListStatus = PlaylistStatus.EXPANDED;
                            setStatus(playListStatus);
                            AudioService.onPlaylistExpanded(extendedPlaylist);
                            if (extendedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        BROADCAST_PREFIX
                                        + ".PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = extendedPlaylist;
                                broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        extendedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveExpandedPlaylist) {
                                savePlaylist(extendedPlaylist, alternateExtension);
                            }
                        } else {
                            playListStatus = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(playListStatus);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // Reached when nothing has been loaded; the error broadcast carries neither a
                    // filename nor an id.
                    playListStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(playListStatus);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                PlaylistStatus playListStatus = PlaylistStatus.SAVING;
                // SAVING is set before the write, so onDestroy leaves the loader alone; the save
                // writes whatever loadedPlaylist holds at this moment.
                setStatus(playListStatus);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the shared loader field with one wrapping the playlist, then writes it. Success
     * sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException sets ERROR_SAVING
     * and broadcasts an error with the filename.
     */
    private void savePlaylist(Playlist playlist, String assetFilename) {
        PlaylistStatus playListStatus;
        if (playlist == null || assetFilename == null || "".equals(assetFilename)) {
            playListStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(playListStatus);
            broadcastError(assetFilename, null);
            return;
        }
        // Repeated here because the expand path calls this method while the status is still
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, assetFilename);
            playListStatus = PlaylistStatus.SAVED;
            setStatus(playListStatus);

            // raise result event
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    BROADCAST_PREFIX
                    + ".PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_FILENAME, assetFilename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException ee) {
            ee.printStackTrace();
            playListStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(playListStatus);
            broadcastError(assetFilename, null);
        }
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel playlist loading or expansion
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Super is still called so that IntentService queues every intent, the cancel included.
        return super.onStartCommand(intent, flags, startId);
    }
    

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * readStatus on any thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first. Filename and id are added
     * only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PREFIX
                + ".ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            broadcastIntent.putExtra(Radio31705_PlaylistManager.EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The value is a PlaylistStatus name, readable with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A boolean that defaults to false; saving after expanding also needs EXTRA_FILENAME as the
     * target.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
