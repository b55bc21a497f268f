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
 * Runs one load, expand or save request at a time on a worker thread, except cancel, which acts in
 * onStartCommand on the main thread. The status is written to shared preferences on every change,
 * so other components can query progress through readStatus.
 */
public class Radio31708_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so that the playlist loaded or expanded by one request can be expanded or saved by a
	 * later request.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private static final String PREFIX = "com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String PREFS_FILE_NAME = "com.mivorio.dev130378.app146353.Radio31708.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public Radio31708_PlaylistManager() {
		super("Radio31708_PlaylistManager");
	}

	// Creates the intent to fire in order to load a playlist.
	// context must not be null.
	// filename must not be null or empty.
	static Intent createLoadIntent(final Context context, final String filename) {
		// The intent's own max age of 0 turns off the age check in loadPlaylist. The 24 hour
		// fallback in onHandleIntent only applies when the extra is missing.
		Intent expandIntent = new Intent(ACTION_LOAD, null, context, Radio31708_PlaylistManager.class);
		// Copy the path to the file to load.
		expandIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// We default the max age as 0 which will accept any playlist file.
		expandIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return expandIntent;
	}

	// Loads the playlist described by file, checking the age of the file is not
	// older than maxAgeMillis
	private Playlist loadPlaylist(final String file, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before the read, so a slow read does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, file);
			if (loader.isCancelled() || loader.isFailed()) {
				// The results of this load have been abandoned.
				return null;
			}
			// A negative age means the file is dated in the future, and it is treated as stale
			// just like an old one. Example: maxAgeMillis 86400000 rejects a file modified
			// 86400001 ms before the read.
			long timeSinceLastModifiedMillis = now - loader.timestamp;
			if (maxAgeMillis > 0) {
				if (timeSinceLastModifiedMillis < 0 || timeSinceLastModifiedMillis > maxAgeMillis) {
					// The file is too old to use.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is notified before the caller publishes the playlist as current and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			// Note: we don't return here.
		}
		// Null here covers not found, stale, cancelled and IO error. The caller tells these apart
		// through status.
		return playlist;
	}

	// context must not be null.
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the value that setStatus commits, so this works from any component, not only the
		// running service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String savedStatus = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(savedStatus);
		}

		return status;
	}

	// Prefix of the actions and broadcasts of the playlist manager.
	public static String getPrefix() {
		return PREFIX;
	}

	// Sets the playlist that a save request writes to a file.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_PREFIX
						+ "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(loadedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both when the arguments are invalid and when writeFile throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the status as detailed as possible.
		errorIntent.putExtra(EXTRA_PREFIX
				+ "extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PREFIX
					+ "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX
					+ "extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns true if the playlist is being expanded.
	// context must not be null.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns true if the playlist is being loaded or expanded.
	// context must not be null.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns true if the playlist is being saved or expanded.
	// context must not be null.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are saving then don't attempt to cancel the loader.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation so that isLoadingOrExpanding reports true
				// right away.
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_PREFIX
						+ "extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
						24L * 60L * 60L * 1000L);
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
				Playlist playlist = loadPlaylist(file, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load broadcasts an
				// error even if it produced a playlist.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", file);
						loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status carries the reason from loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", file);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Pick up the current playlist.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept because the cancel and error broadcasts below report the playlist
				// that was being expanded.
				final String origPlaylistId = currentPlaylist.id;

				// Unpack all the strings needed to expand the playlist.
				// Then create a PlaylistExpander with the strings.
				final int filesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.FILES_RES_ID",
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.TITLES_RES_ID",
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
						0);
				final String filename = intent.getStringExtra(
						EXTRA_PREFIX + "extra.FILENAME");
				boolean saveAfterExpanding = false;
				// If there is a filename then we can try to write the playlist
				// to file again.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							false);
				}
				final Playlist newPlaylist;
				// Check if we have been cancelled before we start to expand
				// the playlist. If not, then set up the expander and start to expand
				// the playlist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					newPlaylist = null;
					return;
				} else if (currentPlaylist == null) {
					newPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						newPlaylist = null;
					} else {
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.folder);
						if (expander == null) {
							newPlaylist = null;
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] tracktypes = resources.getStringArray(trackTypesResId);
							// Set up the details of the current playlist in the expander.
							expander.description = currentPlaylist.description;
							expander.title = currentPlaylist.title;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							newPlaylist = expander.addTracks(files, titles,
									descriptions, tracktypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel that arrives during expansion discards
				// the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is passed the expanded playlist, newPlaylist.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Hold onto the playlist so that we can save it if requested.
						Radio31708_PlaylistManager.currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PREFIX
								+ "extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel does nothing. See onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than queued, because onHandleIntent would only reach
			// it after the current request finished. The flags set here are what the worker thread
			// polls.
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
