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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio31703_PlaylistManager extends IntentService {
	private static final String ACTION_BASE =
			"com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.";

	/**
	 * The prefs file name is ACTION_BASE without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	
	private static final String SHAREDPREFS_PREFIX = "com.mivorio.dev130378.app146353."; 

	private static final String EXTRA_BASE = SHAREDPREFS_PREFIX + "PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	// Messages received
	
	/**
	 * Load a playlist.
	 */
	private static final String ACTION_LOAD =
			ACTION_BASE + "action.LOAD";
	
	/**
	 * Expand the current playlist with the tracks from the resource arrays.
	 */
	private static final String ACTION_EXPAND =
			ACTION_BASE + "action.EXPAND";
	
	/**
	 * Save the current playlist to file.
	 */
	private static final String ACTION_SAVE =
			ACTION_BASE + "action.SAVE";
	
	/**
	 * Stop load, save or expand operation.
	 */
	private static final String ACTION_CANCEL =
			ACTION_BASE + "action.CANCEL";

	// Extras received

	/**
	 * Name of the playlist file to load or save.
	 */
	public static final String EXTRA_FILENAME =
			EXTRA_BASE + "extra.FILENAME";
	
	/**
	 * Maximum age of a playlist that is used without refresh.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ID of the string array that defines the contents of the
	 * playlist.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_BASE + "extra.FILES_RES_ID";

	/**
	 * Resource ID of the string array that defines the titles of the
	 * playlist.
	 */	
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_BASE + "extra.TITLES_RES_ID";

	/**
	 * Resource ID of the string array that defines the descriptions of the
	 * playlist.
	 */	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource ID of the string array that defines the track types of the
	 * playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether the playlist should be saved to a file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

	// Intents broadcast
	
	/**
	 * A playlist was loaded.
	 * 
	 * Extras: {@link EXTRA_FILENAME}, {@link EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A playlist could not be loaded.
	 * 
	 * Extras: {@link EXTRA_FILENAME}, {@link EXTRA_STATUS}
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * An error has occurred.
	 * 
	 * Extras: {@link EXTRA_FILENAME}, {@link EXTRA_STATUS},
	 * {@link EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ERROR =
			ACTION_BASE + "broadcast.ERROR";

	/**
	 * A playlist has been expanded.
	 * 
	 * Extras: {@link EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A playlist has been saved.
	 * 
	 * Extras: {@link EXTRA_FILENAME}
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	
	// Extras sent
	
	/**
	 * One of the PlaylistManager statuses.
	 */
	public static final String EXTRA_STATUS =
			EXTRA_BASE + "extra.STATUS";
	
	/**
	 * The ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_BASE + "extra.PLAYLIST_ID";
	
	/**
	 * Static so the loaded playlist survives this service being destroyed between intents;
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrored to shared preferences by setStatus so other components can read it through
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Radio31703_PlaylistManager() {
		super("Radio31703_PlaylistManager");
	}
	
	/**
	 * Builds an Intent that loads the given playlist regardless of its age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31703_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(Radio31703_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Leaves a running save alone so the file is not left half written, but stops any load or
	 * expand.
	 */
	@Override
	public void onDestroy() {
		// cancel the loader unless it is saving
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel the expander
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a playlist older than one day, 86,400,000 ms, is treated as
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);    // default: 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is still discarded.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(Radio31703_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						// Reached when the file is stale, missing or unreadable; EXTRA_STATUS
						// carries which of these loadPlaylist set.
						Intent newIntent = new Intent();
						newIntent.setAction(Radio31703_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Radio31703_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(savePlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// The flag is only set by a cancel intent and never reset within this
					// instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistBuilder(
										currentPlaylist.id,   // ID
										currentPlaylist.folder);   // file
								if (playlistExpander != null) {
									// set properties from currentPlaylist
									playlistExpander.title = currentPlaylist.title;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									// Each resource ID defaults to 0 when absent; getStringArray
									// throws for an ID that does not exist.
									newPlaylist = playlistExpander.addTracks(
											res.getStringArray(filesResourceID),
											res.getStringArray(titlesResourceID),
											res.getStringArray(descriptionsResourceID),
											res.getStringArray(trackTypesResourceID)).build();
								}
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before it replaces
						// the current one.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(Radio31703_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio31703_PlaylistManager.setCurrentPlaylist(newPlaylist);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
						// Saving runs synchronously on this worker thread, so the status moves on
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, savePlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Radio31703_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Saves a playlist.
	 * 
	 * Sets statuses SAVING, SAVED or ERROR_SAVING, and broadcasts 
	 * BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR as appropriate.
	 * 
	 * @param currentPlaylist
	 * @param filename
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		// save the playlist to a file
		if (currentPlaylist != null &&
				filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction(Radio31703_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(newIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// load the playlist
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the age excludes the time spent reading.
				// Example: now 10,000, timestamp 4,000 gives an age of 6,000 ms.
				long fileTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() == false &&
						playlistFile.isFailed() == false) {
					fileTime -= playlistFile.timestamp;
					// A negative age, from a timestamp in the future, counts as stale unless the
					// age check is disabled.
					if (maxAgeMilliseconds <= 0 || (
							fileTime >= 0 &&
							fileTime <= maxAgeMilliseconds)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(Radio31703_PlaylistManager.BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcasting.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(newIntent);
	}

	/**
	 * commit writes synchronously, so readStatus from another component sees the new value right
	 * after this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Cancel is acted on here, on the main thread, because onHandleIntent only runs after the
	 * current intent finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels a running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
