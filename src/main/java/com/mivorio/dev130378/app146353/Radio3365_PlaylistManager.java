/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes its progress into the
 * status field and also saves it to private shared preferences, so the static readStatus helpers
 * can query it from other components without binding. The last loaded or expanded playlist lives
 * in a static field: EXPAND and SAVE work on that field, so they need an earlier successful LOAD
 * or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3365_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance between intents; only the LOAD and EXPAND
	 * success paths write it here, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which only applies when maxAge > 0;
	 * an intent without this extra would default to one day instead.
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename) {
		final Intent intent = new Intent(
				Radio3365_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Radio3365_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio3365_PlaylistManager() {
		super ("Radio3365_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Radio3365_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio3365_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These checks read the saved preference, not the in-memory field, so they answer even when no
	 * service instance exists; the value stays as last written until setStatus overwrites it.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every outcome path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Uses the in-memory status, so a loader that is writing a file while status is SAVING is
		// not marked cancelled; a pending or running load is.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, in the order they
		// arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio3365_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once; broadcastError leaves out a null
				// filename.
				if ((filename == null) || (filename.equals(""))) //$NON-NLS-1$
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can come through the flag, the loader or an expander left from
					// an earlier EXPAND; if any of them reports it, the loaded result is discarded
					// and status becomes CANCELLED_LOADING.
					if (!cancelled
							&& ((playlistStore == null) || (!playlistStore.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Radio3365_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader reported failure
							// without throwing.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio3365_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (Radio3365_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				Playlist expanded = null;
				if (originalPlaylist != null) {
					final String originalId = originalPlaylist.id;
					// Each resource id defaults to 0 when absent; the four string arrays are
					// passed to addTracks together.
					final int filenamesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int namesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int artistsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							((!"".equals(filename))
									&& intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false));
					// Checked before any resource work, so a cancel that arrived earlier skips the
					// build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder takes the original id and title; the copies below carry
							// over author, description and image URL as well.
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String[] fileNames = res.getStringArray(filenamesResId);
								final String[] titles = res.getStringArray(namesResId);
								final String[] descriptions = res.getStringArray(artistsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = originalPlaylist.author;
								expander.title = originalPlaylist.title;
								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist.imageUrl;
								expanded =
										expander
												.addTracks(fileNames, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// A cancel during the build wins over a non-null result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (expanded != null) {
						// AudioService gets the expanded playlist before the broadcast goes out
						// and before currentPlaylist is replaced.
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio3365_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					// With no current playlist there is neither an id nor a filename to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio3365_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (Radio3365_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread when startService is called, before the intent is queued, so
		// CANCEL takes effect at once even while another intent is being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio3365_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and its timestamp is
	 * within maxAge. Example: maxAge = 86,400,000 and a timestamp 25 hours old gives age
	 * 90,000,000 > maxAge, so the status becomes STALE and null is returned. A timestamp in the
	 * future (age < 0) is also stale, and maxAge 0 accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it mid-load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// continue only if the loader is neither cancelled nor failed
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long age = now - playlistStore.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or the
				// second catch would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))) //$NON-NLS-1$
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore; onDestroy leaves it alone while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio3365_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory field first, then calls commit, which writes synchronously; this
	 * blocks only the worker thread and makes the new value visible to readStatus as soon as it
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, so receivers can tell which step failed;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(
			final String filename,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio3365_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
