/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * each intent's action choosing the branch in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static is* helpers can check progress
 * from other components. Each outcome is announced through LocalBroadcastManager, with the
 * filename, playlist id or status as extras. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later expand or save reads, so it must be set by a load or
 * setCurrentPlaylist first. Cancel intents are caught in onStartCommand, which flags the live
 * loader and builder that the worker checks after each step.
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

// Background playlist manager - loads, expands & saves playlists asynchronously.
// Broadcasts intents on completion.
public class Radio49132_PlaylistManager extends IntentService
{
	/**
	 * Kept in memory for the worker and for error broadcasts; setStatus mirrors it to preferences
	 * for readers outside this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Held so the main thread can mark an in-flight load as cancelled; each load or save replaces
	 * it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146353.Radio49132.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.Radio49132.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146353.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 24 h x 60 min x 60 s x 1000 ms; this is the age limit used when a load intent carries no
	 * max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	// The currently loaded playlist.
	private static Playlist currentPlaylist;
		
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds an explicit intent naming this class, so it reaches this service with the load action
	 * and the file to read.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio49132_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// No maximum age: a saved copy of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}		
	
	private void setStatus(PlaylistStatus status){
		this.status = status;

		// Written with commit(), which writes synchronously, so a readStatus call made after this
		// returns sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current status from shared preferences.
	 * @param context Context
	 * @return Status or UNKNOWN if missing
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)){
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS_KEY, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist){
		Radio49132_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;	 
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	 
	}

	public Radio49132_PlaylistManager() {
		super("Radio49132_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up after super.onCreate() because it needs this service as a Context; every
		// broadcast below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Make sure we cancel any active loader or builder tasks.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder != null && (builder.isPending() || builder.isRunning())){
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra get a one-day limit; createLoadIntent puts 0L, which
				// turns the age check off.
				long maxAgeIfCachedPlaylistIsOkay = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeIfCachedPlaylistIsOkay);
					// A cancel can arrive from onStartCommand while loadPlaylist runs, so the
					// flags are checked after the call and win over any returned playlist.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the loaded playlist
						if(playlist != null){
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

				// Get existing playlist.
				Playlist basePlaylist = currentPlaylist;
				// Expanding works on currentPlaylist; with none set, ERROR_EXPANDING is broadcast
				// with no filename or id.
				if(basePlaylist != null){
					Playlist newPlaylist = null;
					String filename = null;
					String id = basePlaylist.id;
					
					// A missing extra yields 0, which is not a valid resource id; getStringArray
					// then throws Resources.NotFoundException, so all four arrays must be
					// supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a true flag still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean shouldSave = ! "".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if(basePlaylist != null){
							Resources res = getResources();
							if(res != null){
	                            // Stored in the field so onStartCommand and onDestroy can cancel
	                            // the build from the main thread.
	                            builder = new Playlist.PlaylistBuilder(
										basePlaylist.id, basePlaylist.folder);
	                            if(builder != null){
	                                String[] files = res.getStringArray(filesResId);
	                                String[] titles = res.getStringArray(titlesResId);
	                                String[] descriptions = res.getStringArray(descriptionsResId);
	                                String[] trackTypes = res.getStringArray(trackTypesResId);
	                                builder.description = basePlaylist.description;
	                                builder.title = basePlaylist.title;
	                                builder.author = basePlaylist.author;
	                                builder.imageUrl = basePlaylist.imageUrl;
	                                newPlaylist = builder.addTracks(
											files, titles, descriptions, trackTypes)
											.build();
	                            }
							}
						}
					}
					
					// A cancel that lands during the build wins over any playlist it returned, and
					// CANCELLED_EXPANDING is reported with the id captured before the build.
					if (builder != null && builder.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the new, expanded playlist, and runs before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
							// Broadcast the expanded playlist
							if(newPlaylist != null){
								Intent expandIntent = new Intent();
								expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(expandIntent);
							}
							// Save the expanded playlist if asked to.
							if(shouldSave){
								// Saving moves status on from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING, with its own broadcast.
								savePlaylist(newPlaylist, filename);
							}
						} else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Explicit cancel; handled in onStartCommand().
			}
		}
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING
	 * and broadcasts an error when an argument is null or empty or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist != null && filename != null && ! "".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load's loader in the field; onDestroy leaves this one alone because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null){
				return;
			}
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(
						EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
				// Returning here skips the error reporting below, which runs only on bad arguments
				// or an IOException.
				return;
			} catch (IOException e) {
				// Fall through ...
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each caller sets a status first, and this broadcast carries that status; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent loadIntent = new Intent();
		loadIntent.setAction(BROADCAST_ERROR);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			loadIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(loadIntent);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while a job is still running instead of waiting behind it, and
				// stopSelf then ends the service.
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null){
					builder.cancel();
				}

				// Don't wait, just stop.
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Loads the playlist from the given file. If maxAgeIfCachedPlaylistIsOkay > 0,
	// a saved copy older than that is treated as stale.
	// Returns null if can't be loaded.
	private Playlist loadPlaylist(String filename, long maxAgeIfCachedPlaylistIsOkay){
		Playlist playlist = null;
		// A new loader for each load, stored in the field so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		if(loader == null){
			return playlist;
		}
		try {
			// Read before loading so the age is measured from when the request started, not from
			// when the read finished.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled or failed load returns null and leaves status at LOADING; onHandleIntent
			// then checks the cancel flags.
			if(loader.isCancelled() || loader.isFailed()){
				return playlist;
			}

			long playlistAge = now - loader.timestamp;
			// With the one-day default, a copy whose timestamp is 90000000 ms old has age 90000000
			// > 86400000 and is STALE; a timestamp ahead of now gives a negative age, also STALE;
			// a limit of 0 accepts any age.
			if(maxAgeIfCachedPlaylistIsOkay > 0L 
					&& (playlistAge < 0L || playlistAge > maxAgeIfCachedPlaylistIsOkay)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}		
	
}
