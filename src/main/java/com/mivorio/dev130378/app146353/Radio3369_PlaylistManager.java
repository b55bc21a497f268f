/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * SharedPreferences under the key "STATUS", so other components can poll it through getStatus and
 * its helpers. The static currentPlaylist links the jobs: a successful load sets it, expand reads
 * it and replaces it with the built playlist, and save writes it out, so an expand needs an
 * earlier load or a setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the
 * main thread, by setting a flag and cancelling the active loader or builder, which the
 * worker-thread code then checks.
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

public class Radio3369_PlaylistManager extends IntentService
{
	static final String PREFS = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager";

	static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.ERROR";

	/**
	 * These keys lack the "Radio3369." segment, so getPrefix matches the actions and broadcasts
	 * but not the extras.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because the check requires
	 * maxAgeMillis > 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		Intent intent = new Intent(Radio3369_PlaylistManager.ACTION_LOAD, null, context, Radio3369_PlaylistManager.class);
		intent.putExtra(Radio3369_PlaylistManager.EXTRA_FILENAME, filePath);
		intent.putExtra(Radio3369_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; a stored string that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio3369_PlaylistManager.currentPlaylist = playlist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private static Playlist currentPlaylist = null;
	/**
	 * Nothing clears this flag, so every later load or expand handled by the same instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio3369_PlaylistManager()
	{
		super("Radio3369_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we're saving the playlist, let it run its course
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so a cancel takes effect at once instead of
		// waiting behind the current job; the intent still goes on to onHandleIntent, which
		// ignores it.
		if(intent != null)
		{
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// Set our cancelled flag to true
				cancelled = true;

				// If we're currently loading the main playlist
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// If we're currently expanding the playlist
				if(playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// The status is set first so that pollers see LOADING for the whole job; without
				// the extra, the max age defaults to 86400000 ms (24 hours).
				setStatus(PlaylistStatus.LOADING);

				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A null path adds no filename to the error broadcast, while an empty path is
				// added as "".
				if(filePath != null && !"".equals(filePath))
				{
					Playlist playlist = loadPlaylist(filePath, maxAgeMillis);

					// Any of the three cancel signals discards the result, and CANCELLED_LOADING
					// is reported even if the load succeeded.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why: STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, or still LOADING when the loader reported failure
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// This local copy keeps the build working on one playlist even if the static field
				// is replaced meanwhile.
				Playlist currentPlaylist = Radio3369_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;

					// Each missing id defaults to 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException, so all four ids must be supplied.
					int playlistFilesResId = intent.getIntExtra(Radio3369_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(Radio3369_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(Radio3369_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(Radio3369_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(Radio3369_PlaylistManager.EXTRA_FILENAME);
					// A null path passes this test, because "".equals(null) is false; savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filePath)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The builder keeps the current id, folder and metadata, and takes its
							// tracks from the four parallel arrays.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);

							if(playlistExpander != null)
							{
								String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;

								playlist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// Builder cancellation is checked first, so a cancelled build is reported as
					// cancelled even if build() returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded playlist, and the broadcast below
						// carries its id.
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio3369_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on this same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filePath);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current, so a null playlist or path ends in ERROR_SAVING.
				Playlist playlist = Radio3369_PlaylistManager.currentPlaylist;
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filePath);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	private Playlist loadPlaylist(String filePath, long maxAgeMillis)
	{
		Playlist result = null;

		// The loader is stored in the field so that cancel and onDestroy can reach it while load
		// blocks.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before load so that the time spent reading is not counted in
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filePath);

				// Stop if the load was cancelled or failed
				if(playlistLoader.isCancelled() || playlistLoader.isFailed())
					return result;

				long lastModifiedTime = playlistLoader.timestamp;

				long ageMillis = now - lastModifiedTime;

				// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age is too
				// large, giving STALE and null; a negative age (a timestamp in the future) is also
				// stale.
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filePath)
	{
		if(playlist != null && filePath != null && !"".equals(filePath))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field with a saving loader, together with the SAVING status, keeps
			// onDestroy from cancelling the write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filePath);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Returning here skips the shared failure path below, which every other
					// outcome reaches.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());

				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the one last set, so callers set the failure status before calling; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filePath != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
