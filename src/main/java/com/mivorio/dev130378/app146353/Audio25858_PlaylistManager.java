/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. A load reads a saved playlist,
 * rejects it as STALE when it is older than the requested age, and otherwise keeps it in the
 * static loadedPlaylist. An expand builds a new playlist from that kept one plus string-array
 * resources, so it needs an earlier successful load, and it can chain a save. Each step records
 * its PlaylistStatus both in a volatile field and in shared preferences, which the static checks
 * read from other components.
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

public class Audio25858_PlaylistManager extends IntentService {

	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is also acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the local broadcasts sent back to receivers; the error and not-loaded broadcasts
	 * also carry the status name under EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.ERROR";
	/**
	 * Intent extra keys shared by requests and broadcasts; the resource-id extras name the string
	 * arrays read during an expand.
	 */
	private static final String EXTRA_FILENAME
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file where setStatus commits the STATUS key, so the status outlives the service
	 * instance and can be read without one.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev130378.app146353.Audio25858.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Static so the playlist outlives each short-lived service instance; a successful load or
	 * expand sets it, and it is the base for the next expand and for SAVE.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public static String getPrefixName() {
		return PREFS_NAME + ".";
	}

	public Audio25858_PlaylistManager() {
		super("Audio25858_PlaylistManager");
	}

	/**
	 * Builds a LOAD request to pass to startService; the result arrives as a PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio25858_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		long millsPerDay = 24L * 60L * 60L * 1000L;
		// 0 times 86,400,000 ms per day is 0, and loadPlaylist treats a max age of zero or less as
		// accepting a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L * millsPerDay);
		return intent;
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when the key is absent;
	 * Enum.valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These static checks let callers ask whether the service is busy without an instance; they
	 * see whatever status was last committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader field holds the writer made in savePlaylist, so only
	 * outside a save is a pending or running loader marked cancelled; a pending or running
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load ends without cancel or failure and passes the age
	 * check; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when
	 * the loader reports cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from when the request
				// began.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAgeMillis 86,400,000 and a timestamp two days old give ageMillis
					// 172,800,000, over the limit, so STALE and null; a timestamp in the future
					// gives a negative age, also STALE.
					long ageMillis = nowMillis - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING with no write; otherwise the
	 * playlist is written through a loader wrapping it, and PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, /* playlistId*/ null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent notificationIntent = new Intent();
					notificationIntent.setAction(ACTION_PLAYLIST_SAVED);
					notificationIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notificationIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, /* playlistId */ null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the static status checks see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(ACTION_ERROR);
		notificationIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			notificationIntent.putExtra(
					EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			notificationIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notificationIntent);
	}

	/**
	 * Runs on the worker thread, one intent at a time; each branch first sets its in-progress
	 * status so the static checks report busy during the work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets this extra, so the one-day default of 86,400,000 ms
				// applies only to LOAD intents built elsewhere.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over a result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent notificationIntent = new Intent();
								notificationIntent.setAction(
										ACTION_PLAYLIST_LOADED);
								notificationIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// loadedPlaylist is set before the broadcast goes out, so a
								// receiver calling getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								notificationIntent.putExtra(
										EXTRA_FILENAME, fileName);
								notificationIntent.putExtra(
										EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(notificationIntent);
							}
						} else {
							// With no playlist and no cancel, the status extra tells receivers
							// why, such as STALE or NOT_FOUND.
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(
									ACTION_PLAYLIST_NOT_LOADED);
							notificationIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							notificationIntent.putExtra(EXTRA_STATUS,
									status.name());
							notificationIntent.putExtra(
									EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					}
				} else {
					// A null or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist kept by an earlier load or expand; without one the
				// request ends in ERROR_EXPANDING.
				Playlist preferencesPlaylist = loadedPlaylist;
				if (preferencesPlaylist != null) {
					String playlistId = preferencesPlaylist.id;
					Playlist playlist = null;
					// These ids select the parallel string arrays passed together to addTracks; a
					// missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							/* defaultValue */ 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							/* defaultValue */ 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							/* defaultValue */ 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, /* defaultValue */ 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is read unless the name is exactly empty; a null name still
					// passes, and savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,	false);
					}
					// A cancel flagged in onStartCommand before this point ends the request before
					// anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preferencesPlaylist.id);
						return;
					} else if (preferencesPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the loaded playlist's id and folder, and below its
							// description, author, image URL and link, so only the tracks come
							// from resources.
							expander = new Playlist.PlaylistBuilder(
									preferencesPlaylist.id,
									preferencesPlaylist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titleStrings = res.getStringArray(
										titlesResId);
								String[] descStrings = res.getStringArray(
										descriptionsResId);
								String[] trackTypes = res.getStringArray(
										trackTypesResId);
								expander.description =
										preferencesPlaylist.description;
								expander.author =
										preferencesPlaylist.author;
								expander.imageUrl =
										preferencesPlaylist.imageUrl;
								expander.link =
										preferencesPlaylist.link;
								playlist = expander.addTracks(files,
										titleStrings,
										descStrings,
										trackTypes)
										.build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks or build
					// throws away the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Passes the expanded playlist, the same one the broadcast and
							// loadedPlaylist use.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent notificationIntent = new Intent();
								notificationIntent.setAction(
										ACTION_PLAYLIST_EXPANDED);
								notificationIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								notificationIntent.putExtra(
										EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(notificationIntent);
							}
							// The chained save runs on the same worker thread, so status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no loaded
				// playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while another request is still in onHandleIntent; super still queues it, and there
	 * onHandleIntent ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

}
