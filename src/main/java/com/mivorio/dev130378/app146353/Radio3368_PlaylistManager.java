/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts named with the
 * action prefix. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so activities can poll it through readStatus and the is...Expanding helpers
 * without binding to the service. Load and expand results are kept in the static currentPlaylist,
 * and later expand or save intents work on it, so a load or a setCurrentPlaylist call must come
 * first. A cancel intent is handled on the main thread in onStartCommand and flags the running
 * loader or builder.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3368_PlaylistManager extends IntentService 
{
	/**
	 * Shared prefix for every action and broadcast name below; the extra keys use their own,
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED           = getActionPrefix() + "broadcast.PLAYLIST_LOADED";   
	private static final String BROADCAST_PLAYLIST_NOT_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";   
	private static final String BROADCAST_PLAYLIST_EXPANDED         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";   
	private static final String BROADCAST_PLAYLIST_SAVED            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";   
	
	private static final String BROADCAST_ERROR                     = getActionPrefix() + "broadcast.ERROR";   

	private static final String EXTRA_FILENAME            = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS              = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev130378.app146353.Radio3368.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Loader and builder for the intent now being handled; volatile because onStartCommand and
	 * onDestroy read and cancel them on the main thread while onHandleIntent uses them on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Last status set by updateStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance; set by a successful load or expansion and read
	 * by expand and save intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Created in onCreate; broadcasts sent through it reach only receivers registered in this
	 * app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio3368_PlaylistManager()
	{
		super("Radio3368_PlaylistManager");
	}

    /**
     * Creates an intent that loads the given playlist file without checking its age.
     */
	static Intent createLoadIntent(final Context context, final String file) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio3368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// An explicit zero overrides the default max age that onHandleIntent uses when this extra
		// is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns the playlist and sets FRESH only when the file's timestamp is recent enough, also
	 * passing it to AudioService. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged if the loader reports itself cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist returnPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return returnPlaylist;
		}
		try 
		{
			// Age is measured from the moment loading starts, so time spent reading the file does
			// not count against the limit.
			long loadStartMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return returnPlaylist;
			}
			long fileDate = loader.timestamp;
			long ageMillis = loadStartMillis - fileDate;
			// Worked case: start 10,000 and file timestamp 4,000 give an age of 6,000; with a max
			// of 5,000 the file is STALE, with 0 or 6,000 it is FRESH. A timestamp after the start
			// gives a negative age, which is STALE unless the max is zero or less.
			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
				returnPlaylist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(returnPlaylist);
			} else {
				updateStatus(PlaylistStatus.STALE);
			}
		} 
		catch (java.io.FileNotFoundException exFileNotFound) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (java.io.IOException ex) {
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return returnPlaylist;
	}
	
	/**
	 * Get last stored status
	 * @param wrapper typically the activity
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = null;
		// Reads the value written by updateStatus; the value stays stored after the service stops,
		// until another step overwrites it.
		sharedPrefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS)) {
				String statusString = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string is always a PlaylistStatus name written by updateStatus, so
				// valueOf maps it back to the constant.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * Call from a Context wrapper such as the activity to determine if there is a playlist expanding.
	 * @param wrapper typically the activity
	 * @return true => expanding
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Call from a Context wrapper such as the activity to determine if there is a playlist either being loaded or expanded.
	 * @param wrapper typically the activity
	 * @return true => an active load or expansion
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		boolean active = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	}

	/**
	 * Call from a Context wrapper such as the activity to determine if there is a playlist either being saved or expanded.
	 * @param wrapper typically the activity
	 * @return true => an active save or expansion
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		boolean active = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Lets callers supply the playlist that an expand or save intent will use without loading
		// a file first.
		currentPlaylist = playlist;
	}
	
	/**
	 * Current playlist, as set by the last load or expand broadcast or by setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Writes the playlist through a loader built from it. Success sets SAVED and sends
	 * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
	 * IOException sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		boolean saved = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			try {
				updateStatus(PlaylistStatus.SAVING);
				// Stored in the shared field so onStartCommand can reach it; onDestroy leaves it
				// alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				saved = true;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (saved) {
			this.updateStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			// The status must be set first because broadcastError copies the current status into
			// the broadcast.
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so the new value is
	 * stored before any broadcast that follows.
	 */
	private void updateStatus(final PlaylistStatus status) 
	{
		this.status = status;
		SharedPreferences sharedPrefs = null;
		sharedPrefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * them as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
    public void onCreate() 
	{
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; a pending or running load is marked
		// cancelled, and so is a pending or running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already in progress instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and later reaches onHandleIntent, where it matches
		// no branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) 
		{
			updateStatus(PlaylistStatus.LOADING);
			final String file = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file whose timestamp is 90,000,000 ms before the load start
			// exceeds 86,400,000 and comes back STALE.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			Playlist playlist;
			// A null or empty filename ends at once with ERROR_LOADING and an error broadcast,
			// without creating a loader.
			if (file != null && ! "".equals(file)) {
				playlist = loadPlaylist(file, maxAgeMillis);
			} else {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			}
			
			// Cancellation is checked after loading, so a cancelled request reports
			// CANCELLED_LOADING even when a playlist was returned.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// Send broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
					// sees the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, file);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
				// if the loader failed without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, file);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) 
		{
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist playlist;
			String playlistId = null;
			// Expansion builds on the static current playlist; if none is set, it ends with
			// ERROR_EXPANDING.
			final Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist != null) {
				playlistId = inputPlaylist.id;
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// All four array ids are needed; a missing extra reads as 0, which is not a valid
			// resource id for getStringArray.
			final int files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypes_res_id   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// Saving happens only when the extra asks for it; a null filename passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			if (! "".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// A cancelled expansion returns here, before the checks below
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				playlist = null;
				return;
			}
			else if (inputPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					Playlist inputPlaylistCopy = inputPlaylist;
					// The builder keeps the input playlist's id and folder and copies its title,
					// description, author and image URL, while tracks are added from the four
					// resource arrays.
					expander = new Playlist.PlaylistBuilder(inputPlaylistCopy.id, inputPlaylistCopy.folder);
					if (expander != null) {
						String[] files        = resources.getStringArray(files_res_id);
						String[] titles       = resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] trackTypes   = resources.getStringArray(trackTypes_res_id);
						expander.description = inputPlaylistCopy.description;
						expander.title = inputPlaylistCopy.title;
						expander.author = inputPlaylistCopy.author;
						expander.imageUrl = inputPlaylistCopy.imageUrl;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			
			// Checked after the build, so a cancel from onStartCommand during the build discards
			// the result.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed here, the same one the broadcast carries.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Send broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the current playlist before the broadcast, so a later save intent
					// writes the expanded one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// first, then PLAYLIST_SAVED or an error.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

}
