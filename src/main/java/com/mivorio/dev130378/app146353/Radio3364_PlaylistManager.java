package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results through local broadcasts.
 */
public class Radio3364_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is built from this prefix, so changing it changes the
	 * intents that senders and receivers must agree on.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.";

	/**
	 * The status is mirrored into this preferences file so other components can read it through
	 * readStatus() without a reference to the running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio3364.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Static so the playlist outlives each service instance; a load or expand replaces it and
	 * later expand or save intents read it.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set from onStartCommand() on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand() and onDestroy() cancel these from the main thread while
	 * onHandleIntent() is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	public Radio3364_PlaylistManager() {
		super("Radio3364_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Builds a new intent to load the specified file.
	 * 
	 * @param context The context to create the intent for.
	 * @param fileName The full path of the file to load.
	 * 
	 * @return The newly-created intent.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio3364_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns the staleness check off in loadPlaylist(), so a file loaded this
		// way is accepted however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because the single worker
			// thread stays busy until the current intent finishes; cancelling in onHandleIntent()
			// would come too late.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(fileName, maxAge);
			// The loader, the builder or the cancelled flag may each have been set by a cancel, so
			// all three are checked before reporting success.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (newPlaylist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The new playlist is stored before the broadcast goes out, so a receiver calling
				// getCurrentPlaylist() sees it.
				setCurrentPlaylist(newPlaylist);
				loadedIntent.putExtra(EXTRA_FILENAME, fileName);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
				return;
			}
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name tells receivers why loading failed, for example NOT_FOUND or STALE
			// as set in loadPlaylist().
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			}
			// A resource ID of 0 is never valid, so getStringArray() throws
			// Resources.NotFoundException if an ID extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is skipped for an empty filename; a null filename still gets through here and
			// savePlaylist() reports it as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				// Returns here, so the checks below do not report the outcome a second time.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
					if (builder != null) {
						String[] loadedTrackNames = res.getStringArray(filesResId);
						String[] loadedTrackTitles = res.getStringArray(titlesResId);
						String[] loadedTrackDescriptions = res.getStringArray(descrsResId);
						String[] loadedTrackTypes = res.getStringArray(typesResId);
						builder.author = playlist.author;
						builder.title = playlist.title;
						builder.imageUrl = playlist.imageUrl;
						builder.category = playlist.category;
						expandedPlaylist = builder.addTracks(loadedTrackNames, loadedTrackTitles, loadedTrackDescriptions, loadedTrackTypes).build();
					}
				}
			}
			// The builder may have been cancelled from the main thread while addTracks() ran, so
			// cancellation is checked again before the result is reported.
			playlistId = playlist.id;
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The AudioService receives the expanded playlist, which also becomes the
				// current playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, saveFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// See if there is already a PlaylistManager SharedPreferences object we can use, and create one
		// if not (for example, if it's never been created before).
		SharedPreferences pmPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (pmPrefs != null) {
			editor = pmPrefs.edit();
			if (editor != null) {
				// Update the preference related to the playlist status.
				editor.putString(PREF_STATUS, newStatus.name());
				// Commit the edits
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error; in each case
	 * except cancel or failure, status records the cause.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before loading, so a slow load does not add to the measured age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			long age = now - loader.timestamp;
			// A negative age means the file's timestamp is in the future; it is treated as stale
			// too. For example, with maxAge 86400000 (one day), a file written 25 hours ago is
			// stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist); // Let the AudioService know about it.
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String file) {
		if (playlist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later cancel or onDestroy() acts on the save loader
		// instead of an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, file);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, file);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here, so a save in progress can finish even if
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @param contextWrapper
	 *            The context wrapper to obtain the preferences from.
	 * @return The playlist status recorded in the PlaylistManager preferences
	 *         object, or <code>UNKNOWN</code> if no status has been recorded.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defValue = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defValue;
		SharedPreferences pmPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pmPrefs != null && pmPrefs.contains(PREF_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(pmPrefs.getString(PREF_STATUS, defValue.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio3364_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcasts an intent indicating that an error occurred when attempting
	 * to load, expand or save a playlist. The intent carries the current
	 * status name so receivers can find out which error occurred.
	 * 
	 * @param fileName
	 *            The full path of the file involved, if any, or
	 *            <code>null</code>.
	 * @param playlistId
	 *            The unique ID of the playlist, if one exists.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status at the moment of the call, so setStatus() must run before
		// broadcastError() for the right cause to be sent.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns <code>true</code> if the playlist manager is currently
	 * expanding a playlist, or <code>false</code> otherwise. This reads the
	 * current status from the preferences so it does not rely on a reference to
	 * a <code>Radio3364_PlaylistManager</code> being available.
	 * 
	 * @param contextWrapper
	 *            The context wrapper into which the
	 *            <code>Radio3364_PlaylistManager</code> is running.
	 * @return <code>true</code> if the <code>Radio3364_PlaylistManager</code>
	 *         indicated via its status that it was in the process
	 *         expanding a playlist. If it is independently known the
	 *         <code>Radio3364_PlaylistManager</code> has finished
	 *         expanding a playlist, this method still may return
	 *         <code>true</code> since it relies on the status recorded
	 *         in the shared preferences.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if the playlist manager is loading or expanding
	 * a playlist.
	 * 
	 * @param contextWrapper
	 *            The context wrapper into which the
	 *            <code>Radio3364_PlaylistManager</code> is running.
	 * @return <code>true</code> if the <code>Radio3364_PlaylistManager</code>
	 *         indicated via its status that it was loading or expanding
	 *         a playlist. If it is independently known the
	 *         <code>Radio3364_PlaylistManager</code> has finished
	 *         loading or expanding a playlist, this method still may
	 *         return <code>true</code> since it relies on the status
	 *         recorded in the shared preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if the playlist manager is currently saving or
	 * expanding a playlist, or <code>false</code> otherwise. This reads the
	 * current status from the preferences so it does not rely on a reference to
	 * a <code>Radio3364_PlaylistManager</code> being available.
	 * 
	 * @param contextWrapper
	 *            The context wrapper into which the
	 *            <code>Radio3364_PlaylistManager</code> is running.
	 * @return <code>true</code> if the <code>Radio3364_PlaylistManager</code>
	 *         indicated via its status that it was in the process
	 *         saving or expanding a playlist. If it is independently
	 *         known that <code>Radio3364_PlaylistManager</code> has
	 *         finished saving or expanding a playlist, this method still
	 *         may return <code>true</code> since it relies on the status
	 *         recorded in the shared preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
