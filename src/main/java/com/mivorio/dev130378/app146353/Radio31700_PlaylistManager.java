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
 * Runs each request on one worker thread in arrival order; the static current playlist carries
 * results from LOAD into later EXPAND and SAVE requests.
 */
public class Radio31700_PlaylistManager extends IntentService {

	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so it survives between separate service instances; LOAD and EXPAND replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	/**
	 * Mirrored into shared preferences by setStatus so other components can read it through
	 * readStatus without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.";

	/**
	 * Returns the prefix of all action and broadcast strings used by this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent that requests this service to load a playlist from a file.
	 *
	 * @param filename The file containing the playlist.
	 */
	static Intent createLoadIntent(
			Context context,
			final String filename)
	{
		final Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio31700_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness check, so a file made by this intent loads
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called by the {@link #onHandleIntent(Intent)} method to load a playlist
	 * from a file.
	 *
	 * @param filename The file containing the playlist.
	 * @param maxAgeMS If greater than zero, this method considers the file to be out of
	 * date if it's older than this many milliseconds.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMS) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand can mark it cancelled from the main thread while the
		// worker is loading.
		store = new Playlist.PlaylistLoader();
		
		if(store == null) {
			return playlist;
		}
		
		try {
			// The current time is taken before loading so the age is measured from the start of
			// this request.
			final long loadedMS = System.currentTimeMillis();
			store.load(this, filename);
			
			if (!store.isCancelled() && !store.isFailed())
			{
				final long whenLoadedMS = store.timestamp;
				final long ageMS = loadedMS - whenLoadedMS;
		
				// A negative age means the file's timestamp is in the future, which also counts as
				// stale; for example, with maxAgeMS of 86400000, a file saved 90000000 ms ago is
				// stale.
				if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS))
				{
					// A stale file returns null, so the caller broadcasts not loaded with the
					// STALE status.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told only about fresh playlists, before the loaded
					// broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to a file and broadcasts a {@link #BROADCAST_PLAYLIST_SAVED}
	 * message (or {@link #BROADCAST_ERROR} on error).
	 * 
	 * @param playlist The source of the playlist.
	 * @param filename Describes where to save it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// An empty filename is rejected the same as null, and the error broadcast carries the
		// ERROR_SAVING status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		
		if (store == null) {
			return;
		}
		
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent reply = new Intent();
			reply.setAction(BROADCAST_PLAYLIST_SAVED);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(reply);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(
			final String filename,
			final String playlistID)
	{
		final Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcasting.
		reply.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(reply);
	}
	
	private static final String PREFS_NAME =
			"com.mivorio.dev130378.app146353.Radio31700.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";

	/**
	 * Gets the currently saved status of the playlist manager service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				0);
		
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
				// valueOf throws if the stored name is not a constant of PlaylistStatus.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences
				(PREFS_NAME, 0);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_NAME_STATUS, status.name());
				// commit writes synchronously, so a status read right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast when a load-from-file attempt is terminated, unless it was cancelled.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when a playlist is successfully loaded from a file.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist is successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast when a playlist is successfully saved to a file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast on error or cancellation; the STATUS extra holds the status
	 * that was set before.
	 */
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Generates actions that instruct the service to load a playlist from a file.
	 * Hint: Use Context.startService() on it.
	 */
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	/**
	 * Generates actions that instruct the service to expand the current playlist
	 * with tracks from string array resources.
	 * 
	 * If SAVE_AFTER_EXPANDING is true, the expanded playlist is then saved to the
	 * file named in the FILENAME extra.
	 */
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	/**
	 * Generates actions that instruct the service to save the current playlist
	 * to a file.
	 */
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	/**
	 * Generates actions that instruct the service to cancel.
	 */
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra for the name of the current status.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra for the name of the data source from which the playlist was
	 * loaded or saved.
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra for the maximum age of the data source before it is considered
	 * stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra for the ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra for the resource ID of the string array resource containing the titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra for the resource ID of the string array resource containing the descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra for the resource ID of the string array resource containing the types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra for the resource ID of the string array resource containing the files.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra for this flag: If true, SAVE will be automatically executed after
	 * EXPAND finishes. Default is false.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio31700_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Expanding counts as loading because the playlist is being rebuilt.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	public Radio31700_PlaylistManager() {
		super("Radio31700_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent would only see it after
		// the running request finished.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written.
		if(status != PlaylistStatus.SAVING) {
			
			if(store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			//Data source-- a file in this case.
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Cancellation is checked before the result, so a cancelled load reports an error even
			// if a playlist was produced.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				final Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells the receiver why nothing loaded, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				reply.putExtra(EXTRA_STATUS, status.name());
				reply.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(reply);
			} else {
				if (playlist != null) {
					final Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					reply.putExtra(EXTRA_FILENAME, filename);
					reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(reply);
				}
				
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String sourceID = sourcePlaylist.id;
			Playlist playlist = null;
			final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String destination = intent.getStringExtra(EXTRA_FILENAME);
			boolean shouldSaveResult = false;
				
			// A null destination passes this check, so saving after expanding then depends only on
			// the flag, and savePlaylist rejects the null name.
			if (!"".equals(destination)){
				shouldSaveResult = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// The cancelled flag is never cleared in this instance, so after a cancel every later
			// expand in it is reported as cancelled.
			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceID);
				return;
			} else if (sourcePlaylist != null) {
				final Resources resources = getResources();
				
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
							sourcePlaylist.folder);
					if (expander != null) {
						// A missing extra gives resource ID 0, and getStringArray then throws
						// Resources.NotFoundException.
						final String[] files = resources.getStringArray(filesID);
						final String[] titles = resources.getStringArray(titlesID);
						final String[] descriptions = resources.getStringArray(descriptionsID);
						final String[] trackTypes = resources.getStringArray(trackTypesID);
						// Playback state is copied so the expanded playlist resumes at the same
						// track, position and modes.
						expander.currentIndex = sourcePlaylist.currentIndex;
						expander.repeatMode = sourcePlaylist.repeatMode;
						expander.shuffleMode = sourcePlaylist.shuffleMode;
						expander.position = sourcePlaylist.position;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceID);
			} else if (playlist == null) { 
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceID);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				final Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast goes out, so
				// receivers see the new one.
				currentPlaylist = playlist;
				reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(reply);
				if (shouldSaveResult) {
					// Saving runs after the expanded broadcast and sends its own saved or error
					// broadcast.
					savePlaylist(playlist, destination);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Status is set before the null checks in savePlaylist, which then set ERROR_SAVING if
			// they fail.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			String destination = null;
			destination = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, destination);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	} 
}
