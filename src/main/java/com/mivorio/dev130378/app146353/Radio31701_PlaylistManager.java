/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each result
 * as a local broadcast. The broadcast carries only a filename and id; the playlist object itself
 * is kept in the static currentPlaylist. Expand and save both work on whatever playlist a previous
 * load, expand or setCurrentPlaylist left there. Every step records a PlaylistStatus both in the
 * volatile field and in SharedPreferences, so the static getStatus helpers can read it without an
 * instance. A cancel request is caught in onStartCommand on the main thread, where it sets the
 * shared flag and stops the active loader or builder at once instead of waiting behind queued
 * work.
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

public class Radio31701_PlaylistManager extends IntentService
{
	/**
	 * The action names share this prefix, and getActionPrefix exposes it so other code can match
	 * against these names.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.";
	private final static String ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE	 = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process see them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the "Radio31701." part.
	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.";

	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; createLoadIntent passes 0.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * These are resource ids of string arrays read in parallel to build the expanded tracks; a
	 * missing extra gives 0.
	 */
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is persisted under this preference file and key so that getStatus can read it
	 * even when no service instance exists.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio31701.PlaylistManager";
	private final static String PLAYLIST_STATUS_PREF = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Volatile because onDestroy on the main thread reads it while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance, which is created afresh for each batch of
	 * intents; load, expand, save and the static accessors all share it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio31701_PlaylistManager()
	{
		super("Radio31701_PlaylistManager");
	}

	/**
	 * The status is taken from the field, so callers call setStatus before this. Filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Runs on the single worker thread, one intent at a time, so load, expand and save never
	 * overlap with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 86400000 ms, which is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// A null or empty filename ends at ERROR_LOADING without a loader ever being
				// created.
				if ((filename != null) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Both the service-wide flag and the loader's or builder's own cancelled state
				// count as a cancel.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the current playlist so we can retrieve it later
							currentPlaylist = playlist;
							// We only pass the filename and ID through to the receiver, we don't pass the playlist object itself
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}

					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// A cancelled load is reported as an error broadcast whose status is
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the static field, so a reassignment elsewhere cannot change
				// the source playlist partway through this expand.
				Playlist sourcePlaylist = currentPlaylist;
				String originalId = null;
				Playlist playlist = null;
				if (sourcePlaylist != null)
				{
					originalId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The check only rejects an empty string, so a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAsFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}

					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder is stored in the field so that a cancel from
							// onStartCommand can reach it while addTracks and build run. Id,
							// folder and metadata are copied from the source playlist.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
							if (builder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								builder.description = sourcePlaylist.description;
								builder.imageUrl = sourcePlaylist.imageUrl;
								builder.author = sourcePlaylist.author;
								builder.link = sourcePlaylist.link;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}

					}

					// Cancellation is checked again after build, because a cancel can arrive in
					// the middle of building.
					if ((builder != null) && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
						return;

					}
					else if (playlist != null)
					{
						// The order is: status EXPANDED, AudioService gets the new playlist,
						// currentPlaylist is replaced and the broadcast is sent, then the optional
						// save runs. After that save, the persisted status ends as SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the current playlist so we can retrieve it later
							currentPlaylist = playlist;
							// We only pass the ID through to the receiver, we don't pass the playlist object itself
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, saveAsFilename);

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);

					}
				}
				else
				{
					// Expanding with no prior playlist reports an error that carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}


			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist or a null or empty filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, saveAsFilename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Any cancel operations happen in onStartCommand() to ensure they don't get queued.

			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once. The
	 * cancel intent is still handed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Cancel is handled here so it takes effect without waiting in the work queue.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh
	 * enough. For example, with maxAge 86400000 and a file saved two hours ago, fileAge is
	 * 7200000, the playlist is kept and the status becomes FRESH. A timestamp in the future gives
	 * a negative age, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		PlaylistStatus errorStatus = null;
		try
		{
			// The time is captured before loading, so the time spent reading the file does not
			// count toward its age.
			long currentTime = System.currentTimeMillis();

			// The loader is already in the field at this point, so a cancel can mark it while load
			// runs.
			loader.load(this, fileName);

			if (!loader.isCancelled() && !loader.isFailed())
			{
				long fileAge = currentTime - loader.timestamp;
				if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
				{
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// Let the AudioService know about the loaded playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		// The error status is applied after the try block, so it replaces any status set before
		// the exception.
		if (errorStatus != null)
			setStatus(errorStatus);

		return playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts the filename and returns. Every other path falls
	 * through to ERROR_SAVING: a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			// Setting SAVING also makes onDestroy leave this loader alone, so an interrupted save
			// is not cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try
			{
				loader.save(this, fileName);

				// At this point we've saved the playlist, so even if we get cancelled, update the status
				setStatus(PlaylistStatus.SAVED);


				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// We only pass the filename through to the caller, we don't pass the playlist object itself
				savedIntent.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(savedIntent);

				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}

	/**
	 * The status is persisted with commit, which is synchronous, so getStatus sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PLAYLIST_STATUS_PREF, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes the load accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31701_PlaylistManager.class);
		intent.putExtra(Radio31701_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio31701_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast depends on this, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader left pending or running is cancelled, unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isPending() || loader.isRunning())
			{
				// Stop a load that is still in progress.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}

		super.onDestroy();
	}

}
