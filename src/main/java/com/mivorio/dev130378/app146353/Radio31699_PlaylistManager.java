/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in memory and in
 * private SharedPreferences, so the static status helpers can check progress from any
 * ContextWrapper without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so those actions need an earlier successful
 * load or a call to setCurrentPlaylist. Cancellation arrives through onStartCommand on the calling
 * thread, which flags the loader and builder while the worker may still be busy. The worker checks
 * those flags after each long step.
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

public class Radio31699_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
	 * broadcast send its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * getter and setter. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Raised only by onStartCommand when it receives an ACTION_CANCEL intent.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.CANCEL";
	
	private static final String PREFIX = "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.";
	
	public static final String BROADCAST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	public Radio31699_PlaylistManager() {
		super("Radio31699_PlaylistManager");
	}
	
	/**
	 * Uses a max age of 0, which turns off the staleness check in loadPlaylistFile, so a saved
	 * playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio31699_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
	 * unreadable. Every null path except cancel or fail records a matching status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {

		Playlist result = null;

		// Initially, assume success loading
		PlaylistStatus loadingStatus = PlaylistStatus.FRESH;

		// Load the file
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// now is taken before load, so the time spent reading the file does not count toward
			// the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return result;
			}
			// Example: with the default 86,400,000 ms, a file stamped 25 hours ago has an age of
			// 90,000,000 ms and is STALE. A timestamp in the future gives a negative age and is
			// also stale. A max age of 0 or less skips the check.
			long loadingAge = (now - loader.timestamp);

			// If the loaded playlist is too old ...
			if ((maxAgeMillis > 0)
					&& ((loadingAge < 0) || (loadingAge > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			// Probably fresh, so create the playlist
			result = loader.getPlaylist(this);
			setStatus(loadingStatus);
			AudioService.onPlaylistLoaded(result);
			return result;

		} catch (FileNotFoundException e) {
			loadingStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			loadingStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(loadingStatus);
		return result;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something. The stored text must be the name of a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Read from shared preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Null or empty input records ERROR_SAVING and sends an error broadcast without writing
	 * anything. On success the status becomes SAVED before BROADCAST_SAVED goes out. An
	 * IOException falls through to the ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, so a CANCEL arriving meanwhile can mark it cancelled.
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the "saved" signal
			Intent msg = new Intent();
			msg.setAction(BROADCAST_SAVED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(msg);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {

		// Set in memory
		status = value;

		// Persist
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String useMePlaylistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (useMePlaylistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, useMePlaylistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. A pending or running load is marked CANCELLED,
		// and a pending or running build is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Set loading in progress
			setStatus(PlaylistStatus.LOADING);

			// Retrieve inputs
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist
			// Retrieve the result
			Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
			// Checked before the result, so a CANCEL raised during the load overrides even a
			// successfully loaded playlist.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Broadcast the playlist back to the user
				if (playlist != null) {
					Intent msg = new Intent();
					msg.setAction(BROADCAST_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					msg.putExtra(EXTRA_FILENAME, filename);
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(msg);
				}
			} else {
				// Broadcast the failure
				Intent msg = new Intent();
				msg.setAction(BROADCAST_NOT_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_STATUS, status.name());
				msg.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(msg);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			// Set into expanding mode
			setStatus(PlaylistStatus.EXPANDING);

			// Expand the current playlist with the provided resource IDs
			// Retrieve inputs
			Playlist playlist = null;
			// Works on the playlist last stored by LOAD, an earlier EXPAND or setCurrentPlaylist.
			// Without one it reports ERROR_EXPANDING with neither filename nor id.
			Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = original.id;
			int entriesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs both the flag and a filename other than the empty string. A null filename
			// passes this test, and savePlaylist then records ERROR_SAVING.
			boolean saveAfter = ((!"".equals(filename)) && (intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

			// Create playlist builder
			if (!cancelled) {
				if (original != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(original.id,
								original.folder);
						if (expander != null) {

							// Retrieve playlist resources
							String[] entries = res.getStringArray(entriesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res
									.getStringArray(descsId);
							String[] trackTypes = res
									.getStringArray(trackTypesId);

							// Copy the playlist settings into the builder
							expander.path = original.folder;
							expander.title = original.title;
							expander.description = original.description;
							expander.author = original.author;

							// Set the entries and build the playlist
							playlist = expander.addTracks(entries, titles, descriptions,
									trackTypes).build();
						}
					}
				}
			} else {
				// Cancelled before building; returns without running the checks below
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Reached only when not cancelled before building; a cancel during the build returns
			// here.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {

				// Replace the current playlist with the expanded version
				setStatus(PlaylistStatus.EXPANDED);
				// The listener is notified with the expanded playlist, before currentPlaylist is
				// replaced below.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast the playlist back to the user
				if (playlist != null) {
					Intent msg = new Intent();
					msg.setAction(BROADCAST_EXPANDED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(msg);
				}

				// Save if requested
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			} else {
				// Broadcast failure to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {

			// Set into saving mode
			setStatus(PlaylistStatus.SAVING);

			// Save the current playlist as given by the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Raise cancellation flag immediately, so that service can be stopped immediately
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels whatever is still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
