/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. A load reads a file through Playlist.PlaylistLoader, rejects it if it
 * is older than a max age, and publishes it in the static currentPlaylist and to AudioService. An
 * expand builds a fuller Playlist from that currentPlaylist and four string-array resources, so a
 * load or setCurrentPlaylist must come first, and a save writes currentPlaylist to a file. A
 * cancel intent is handled on the main thread in onStartCommand and flags the running loader or
 * builder, which the worker checks after each step.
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

public class Radio3361_PlaylistManager extends IntentService {
	// actions for setting the intents used to communicate with this service
	private static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";
	private static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	/**
	 * Intercepted in onStartCommand; when the same intent later reaches onHandleIntent it matches
	 * no branch and nothing happens.
	 */
	private static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";

	// extras used in the service intents (PlaylistManager.extra.*)
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	
	// default value for EXTRA_MAX_AGE_MILLISECS
	private static final long DEFAULT_MAX_AGE = 1 * 24 * 60 * 60 * 1000; // 86400000

	// prefix used for all broadcasts from this service
	// actions in the broadcasts are "com.mivorio....PlaylistManager.broadcast.*"
	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";

	// broadcast received when a playlist is loaded from disk. The id of the
	// playlist is in EXTRA_PLAYLIST_ID in the intent
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	// broadcast received when a playlist is saved to disk.
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// broadcast received when a playlist is expanded in memory
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// broadcast received if a playlist could not be loaded from disk
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// broadcast received on an error, such as file not found, saving fails,
	// expansion fails
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// preferences to persist status
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio3361.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// reuse this manager for sending broadcasts
	private LocalBroadcastManager broadcastManager;

	// hold onto the playlist that is loaded/expanded for use in activities, as
	// we can't pass it in a broadcast
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// references to use to force cancellation
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and cancelled from the main thread; savePlaylist also reuses
	 * this field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio3361_PlaylistManager() {
		super("Radio3361_PlaylistManager");
	}

	/**
	 * Sends the status current at call time, so callers set the specific error or cancellation
	 * status first; filename and id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent sends 0 here, which turns off the staleness check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE);

			// abort if no filename given
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Null when the file is missing, unreadable, stale or the load was cancelled;
			// loadPlaylist has already set NOT_FOUND, ERROR_LOADING or STALE for the first three.
			playlist = loadPlaylist(filename, maxAge);

			// if the request has been cancelled, exit now
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// report the cancellation
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				// broadcast load failed
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status from loadPlaylist, for example STALE or NOT_FOUND, so
				// receivers can tell the causes apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending so a receiver can fetch the playlist with getCurrentPlaylist;
				// only its id travels in the intent.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// get the current playlist to expand
			Playlist playlistToExpand = currentPlaylist;

			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlistToExpand.id;

			// get the resources
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

			// and extract the other action parameters
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty filename disables saving; a missing one is null, passes this test, and if
			// the flag is set, savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expanded = null;

			// check we haven't been cancelled before we got here
			if (cancelled) {
				// report the cancellation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null)

			{
				// We're all ready to go - generate the new Playlist
				final Resources res = getResources();
				if (res != null) {
					// use builder to do this
					expander = new Playlist.PlaylistBuilder(
							playlistToExpand.id,
							playlistToExpand.folder);
					if (expander != null) {
						final String[] files = res
								.getStringArray(filesResourceId);
						final String[] titles = res
								.getStringArray(titlesResourceId);
						final String[] descriptions = res
								.getStringArray(descriptionsResourceId);
						final String[] trackTypes = res
								.getStringArray(trackTypesResourceId);
						expander.description = playlistToExpand.description;
						expander.category = 
								playlistToExpand.category;
						expander.author = playlistToExpand.author;
						expander.imageUrl = playlistToExpand.imageUrl;
						expanded = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrived during addTracks or build is caught through the builder's own
			// state, even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				// report the cancellation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}

			if (expanded != null) {
				// Order is status, AudioService, currentPlaylist, broadcast, then the optional
				// save, which moves status on to SAVING and SAVED or ERROR_SAVING and sends its
				// own broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist, which also becomes
				// currentPlaylist.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}

			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}

		}

		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds now: the expanded playlist after an EXPAND, or
			// the loaded one after a LOAD.
			final Playlist playlist = currentPlaylist;

			if (playlist != null && filename != null && !"".equals(filename)) {

				savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns the playlist only if the load neither failed nor was cancelled and the file is fresh
	 * enough; a cancelled load returns null with status still LOADING, for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		// The FileNotFoundException handler must come before the IOException one because it is a
		// subclass; otherwise a missing file would give ERROR_LOADING instead of NOT_FOUND.
		try {
			// Taken before reading, so time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();
			// load the playlist from the file
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// check if the playlist is stale, if so, return null
				final long age = now - loader.timestamp;
				// A maxAge of 0 or less skips this test. Example: with maxAge 86,400,000 and a
				// timestamp 90,000,000 ms before now, the age exceeds maxAge, so the result is
				// STALE; a timestamp after now gives a negative age, which is also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// File not found - set status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// Other read error - set status.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Held in the loader field, so a CANCEL can mark it, but onDestroy leaves it alone while
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		return;
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus currentStatus) {
		this.status = currentStatus;
		final SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, currentStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Targets this service explicitly; a max age of 0 accepts a saved playlist however old it is.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.action.LOAD",
				null, context, Radio3361_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);

		return intent;
	}

	public static String getPrefix() {
		return "com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.";
	}

	/**
	 * Works from any component without a service reference and gives UNKNOWN if nothing is stored;
	 * setStatus is the only writer here and stores enum names, so valueOf receives a valid
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = c.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading too, so isLoading and isSavingOrExpanding are both true
		// during an expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, the builder through cancel(); a
	 * loader is skipped while status is SAVING so that a write in progress is not interrupted.
	 */
	@Override
	public void onDestroy() {
		// Abort any loading/expanding
		// ensure the loader/builder is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued for the worker, so a CANCEL takes effect
	 * while an earlier request is still running; the intent is still passed to super after
	 * stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// handle cancel action directly so we don't have to wait for
			// onHandleIntent to get the intent
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
