/*
 * Runs playlist work on the IntentService worker thread and reports it in two ways: a
 * PlaylistStatus stored in shared preferences, which any component can poll through getStatus and
 * the is* helpers, and local broadcasts carrying the outcome. onHandleIntent dispatches on the
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND rebuilds
 * currentPlaylist from four string-array resources through a PlaylistBuilder, and SAVE writes
 * currentPlaylist back to a file. The static currentPlaylist links the actions: a successful load
 * or expand replaces it, and expand and save read it. CANCEL is handled in onStartCommand, on the
 * calling thread and not through the queue, so it can stop the loader or builder while
 * onHandleIntent is busy with them.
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

public class Radio31702_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.CANCEL";
	/**
	 * Intents are matched with equals against these exact strings; an intent with any other action
	 * falls through onHandleIntent and does nothing.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.SAVE";
	
	// Parameters
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras are read with getIntExtra and a default of 0, so an EXPAND
     * intent needs all four of them.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Playlist current status - can be checked from anywhere in the app
    private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager";
    /**
     * The status is stored as the enum's name() string and parsed back with valueOf in getStatus.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Each result broadcast carries CATEGORY_DEFAULT and is sent through LocalBroadcastManager, so
     * only receivers in this process get it.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Intent components for broadcasting
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
    /**
     * broadcastError builds its status and playlist-id extras from literal strings equal to these
     * two keys.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";

    // For sending message to the UI
	private LocalBroadcastManager broadcastManager;

	// The loaded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; other components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel whichever loader or builder the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never reset in this class.
	 */
	private volatile boolean cancelled;

	public Radio31702_PlaylistManager() {
		// The string names the worker thread that IntentService creates.
		super("Radio31702_PlaylistManager");
	}
	
    /**
     * Creates an intent to start loading a playlist from storage.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this
        // intent is used however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist from the specified filename.
     * @param maxAge maximum allowable age of cached file in milliseconds. If greater than 0, then it will only use the file if it is younger than this. Otherwise it will return the 'stale' status and a null playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        // Stored in the field before load() runs so that a CANCEL arriving mid-load can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Do not load if cancelled or stopped
                if (loader.isCancelled() || loader.isFailed()) {
                    // Returns null without touching the status; onHandleIntent then reports either
                    // a cancellation or a NOT_LOADED broadcast.
                    return playlist;
                }

                // This is the age of the file, not a time stamp: with maxAge 60000 and a timestamp
                // 90000 ms before now, 90000 > 60000 gives STALE and a null result, and a
                // timestamp in the future gives a negative age, which is also STALE.
                long lastModified = (now - loader.timestamp);
                if (maxAge > 0
                        && ((lastModified < 0) || (lastModified > maxAge))) {
                    // File is too old - mark it as stale and do not load it
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Load the file
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores currentPlaylist and sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }                
                
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it; the null result then leads to a NOT_LOADED broadcast carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
        }
        
        return playlist;
	}    
    
    /**
     * Reads the last stored {@link PlaylistStatus} from shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet; a stored string that is not an
        // enum name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    
    /**
     * Action and broadcast names start with this prefix; broadcastError appends "broadcast.ERROR"
     * to it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared across service instances in the process and survives the
        // service being destroyed.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to disk and marks the status as {@link PlaylistStatus#SAVING}
     * before saving and {@link PlaylistStatus#SAVED} after succeeding. If there is
     * an error saving it will set the status as {@link PlaylistStatus#ERROR_SAVING}
     * and broadcast an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null, empty and missing input all give ERROR_SAVING and an error broadcast before any
        // file is touched.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so an onDestroy from this point on
        // leaves the save running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Send playlist saved broadcast
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            // Returning here keeps the error steps below for the IOException path only.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // If we get here, there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Saves {@link PlaylistStatus} to shared preferences so it is available to the entire application.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously before returning, so a getStatus call made after this
        // returns sees the new value.
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * When there is an error, this is sent out so the user interface can inform the user.
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell which step failed from the STATUS extra, which always holds the current
        // status; the filename and playlist id extras are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(Radio31702_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Only EXPANDING counts; LOADING returns false.
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here too.
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts here, next to SAVING.
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) ? true : false;

    }

    @Override
    public void onCreate() {
        // Every result path sends through broadcastManager, and onCreate runs before any intent is
        // handled, so it is set before first use.
        super.onCreate();

        // Init broadcast machinery
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * A loader is marked cancelled by setting its state directly, while a builder is cancelled
	 * through cancel(); the loader is left alone while SAVING so that a file write is not cut off.
	 */
	@Override
	public void onDestroy() {
	    
		// Do not cancel the loader while a playlist is being saved
		if (this.status != PlaylistStatus.SAVING) {		        
			if (loader != null &&
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (builder != null &&
				(builder.isPending() || builder.isRunning())) {
		    builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so the actions
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;

	    if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing; createLoadIntent always
                // sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }                
                
                playlist = loadPlaylist(filename, maxAge);
                
                // The load counts as cancelled if any of three sources says so: the flag set by
                // CANCEL, the loader's own state, or a builder left over from an earlier expand.
                if (!cancelled &&
                        ((loader == null) || !loader.isCancelled()) &&
                        ((builder == null) || !builder.isCancelled())) {
                    if (playlist != null) {
                        // Send playlist loaded broadcast
                        Intent broadcast = null;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this success path; a stale,
                            // missing or failed load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    // Cancellation takes precedence even when loadPlaylist returned a playlist,
                    // and that playlist is then thrown away.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading and isSavingOrExpanding return true for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = Radio31702_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                
                // The id of the playlist from before expansion is kept for error broadcasts.
                String sourcePlaylistId = playlist.id;
                
                // Get the resource ids and the filename from the intent
                int filesArrayid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // With the default of 0, getStringArray throws Resources.NotFoundException, so the
                // caller must supply every array id.
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The save requires the flag and a filename that is not the empty string; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Expand and merge the new expanded list with old basic list
                if (cancelled) {
                    // The CANCEL flag is checked once, before the resource arrays are read; a
                    // cancel that comes later is seen through builder.isCancelled() below.
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else {                    
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and folder and copies the
                            // title, description, author and image URL, so the expanded playlist
                            // keeps the same id, while its tracks come from the four resource
                            // arrays.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

                            if (null != builder) {
                                String[] fileArray = resources.getStringArray(filesArrayid);
                                String[] titleArray = resources.getStringArray(titlesArrayId);
                                String[] descriptionArray = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesArrayId);

                                builder.title = playlist.title;
                                builder.description = playlist.description;
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;                                
                                playlist = builder.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }
                
                // A builder cancelled during build() wins over any playlist that build() returned.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist all get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    // Send playlist expanded broadcast
                    Intent broadcast = null;
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
            
                    // The save runs inside this same intent after PLAYLIST_EXPANDED is sent, so
                    // the status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                    return;
                } else {
                    // Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                playlist = Radio31702_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    
    /**
     * This runs on the main thread as each start request arrives, so a CANCEL takes effect while
     * onHandleIntent is still working; the CANCEL intent is still passed to super, and
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the cancel command is received, mark the work as cancelled
        // and cancel any running loader or builder.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }
            
            // stopSelf takes no start id, so the service is asked to stop even if other start
            // requests have arrived since.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
