/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept both in the volatile status field
 * and in a SharedPreferences entry, so the static is/readStatus helpers can answer from any
 * component without a service instance. The loaded or expanded playlist is held in a static field
 * shared with the rest of the package, and both expanding and saving from an intent read it, so a
 * load must have succeeded first. Cancel requests are caught in onStartCommand on the main thread,
 * before they join the queue, and stop work through shared flags.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev130378.app146353.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app146353.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3363_PlaylistManager extends IntentService {
	
	// Playlist manager action constants
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.";
	/**
	 * Action strings are the Intent actions that onHandleIntent and onStartCommand dispatch on;
	 * all share ACTION_PREFIX, which getActionPrefix exposes.
	 */
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Playlist manager broadcast constants
	private static final String BROADCAST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Results go out through LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED and ERROR
	 * carry the status name in EXTRA_STATUS so receivers can tell which failure occurred.
	 */
	private static final String BROADCAST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR          = ACTION_PREFIX + "broadcast.ERROR";

	// Name of the shared preferences holding the current status
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio3363.PlaylistManager";

	// Parameters for playlist manager actions
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions, so senders need these constants rather
	 * than the action prefix.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Zero or negative means no age limit; when the extra is absent, a load request defaults to
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Resource ids of four string arrays used to expand the playlist; each defaults to 0 when
	 * absent, so an expand request needs all four set.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set in onCreate; every broadcast goes through it, so it exists before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile fields are written on the worker thread in onHandleIntent and read or changed on
	 * the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives this service instance; it is replaced only after a load or
	 * expand that was not cancelled, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request; load and expand check it and report cancellation instead of
	 * success.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any context and
	 * reflect the last committed value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Missing preferences or a missing STATUS key give UNKNOWN; a stored name is turned back into
	 * the enum constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
	    if (settings != null) {
	    	String statusName = null;
	    	if (settings.contains("STATUS")) {
	    		statusName = settings.getString("STATUS",PlaylistStatus.UNKNOWN.name());
	    	}
	    	if (statusName != null) {
	    		retStatus = PlaylistStatus.valueOf(statusName);
	    	}
	    }
	    return retStatus;
	}
	
	/**
	 * Updates the in-memory field and commits synchronously to preferences, so readStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
	    if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
	    }
	}

	public Radio3363_PlaylistManager() {
		super("Radio3363_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
	 * file is accepted however old its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio3363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled; a running or pending loader or builder otherwise is stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) { 
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status at the moment of failure; filename and playlist id extras are added
		// only when known.
		intent.putExtra(EXTRA_STATUS,status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME,fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist only when loading neither failed nor was cancelled and its timestamp is
	 * fresh enough; otherwise returns null with the reason left in status. Example: with
	 * MAX_AGE_MILLISECS 86,400,000 and a timestamp 3,600,000 ms before now, timeElapsed is
	 * 3,600,000 and the result is FRESH; a timestamp 90,000,000 ms old gives STALE, as does one
	 * later than now, where timeElapsed is negative.
	 */
	private Playlist loadPlaylist(String filePath, final long MAX_AGE_MILLISECS) {
		Playlist retPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when this request started.
				long nowMsecs = System.currentTimeMillis();
				loader.load(this, filePath);
				// A cancelled or failed load sets no status here, so status keeps the LOADING
				// value set in onHandleIntent.
				if ((loader.isCancelled() == false) && (loader.isFailed() == false)) {
					long timeElapsed = nowMsecs - loader.timestamp;
					if ((MAX_AGE_MILLISECS <= 0) || ((timeElapsed >= 0) && (timeElapsed <= MAX_AGE_MILLISECS))) {
						retPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller runs its cancellation check and
						// broadcast.
						AudioService.onPlaylistLoaded(retPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(retPlaylist);
	}
	
	/**
	 * Sets ERROR_SAVING and sends an error broadcast unless the save completes; a null playlist, a
	 * null or empty path, or an IOException all end there. On success it sends BROADCAST_SAVED
	 * with the path.
	 */
	private void savePlaylist(final Playlist playlist, final String filePath) {
		boolean error = true;
		if ((playlist != null) && (filePath != null) && ("".equals(filePath) == false)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME,filePath);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath,null);
		}
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a load queued before an
	 * expand finishes first and sets currentPlaylist for it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filePath = intent.getStringExtra(EXTRA_FILENAME);
			long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
			if ((filePath == null) || ("".equals(filePath))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath,null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filePath, MAX_AGE_MILLISECS);
				// Any cancellation, by the flag, the loader or a builder left from an earlier
				// expand, turns the result into CANCELLED_LOADING, even when loadPlaylist already
				// set FRESH.
				if ((cancelled == false) && (loader == null || loader.isCancelled() == false) &&
											(expander == null || expander.isCancelled() == false)) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only when no cancellation was seen.
							currentPlaylist = loadedPlaylist;
							intent2.putExtra(EXTRA_FILENAME,filePath);
							intent2.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
					} else {
						// A null result without cancellation leaves status at NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING for a failed or cancelled loader.
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS,status.name());
						intent2.putExtra(EXTRA_FILENAME,filePath);
						broadcaster.sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath,null);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Build the expanded playlist
			Playlist expandedPlaylist = null;
			// Copied to a local so a later change to the static field does not affect this
			// expansion.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist != null) {
				String originalPlaylistId = originalPlaylist.id;
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// "".equals(null) is false, so a missing path with the flag set still requests a
				// save, which savePlaylist then rejects as ERROR_SAVING.
				if (("".equals(filePath) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)) {
					saveAfterExpanding = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new builder keeps the original id and folder and copies author,
						// title, description and image, so only the tracks differ.
						expander = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.author  = originalPlaylist.author;
							expander.title = originalPlaylist.title;
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				
				// A builder cancelled during the build outranks any result it produced.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,originalPlaylistId);			
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expansion before the broadcast, and a requested
					// save happens after both.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
						broadcaster.sendBroadcast(intent2);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,originalPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// No current playlist, so there is no id to report.
				broadcastError(null,(String) null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none loaded the request ends as
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {	
			// Cancellation is handled in onStartCommand
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker. The cancel intent is still passed on to the
     * queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stopping the service leads to onDestroy, which repeats the cancellation for any
    			// loader or builder still running.
    			stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
