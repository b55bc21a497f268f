/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist through a
 * Playlist.PlaylistLoader and keeps it in the static currentPlaylist, EXPAND rebuilds that
 * playlist with tracks from four string-array resources and can then save it, and SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in the volatile field and in
 * a private SharedPreferences file, so other components can poll it through the static status
 * helpers. Results go out as local broadcasts carrying the file name, the playlist id or the
 * status name. EXPAND and SAVE need currentPlaylist to be set first, by a successful LOAD or by
 * setCurrentPlaylist. A CANCEL intent is intercepted in onStartCommand so it can flag and cancel
 * the loader or builder the worker thread is using.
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

public class Radio31706_PlaylistManager extends IntentService {
	
	private static final String PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.";
	/**
	 * Shared by setStatus, which writes, and getStoredStatus, which reads; both open the file in
	 * private mode.
	 */
	private static final String PREFERENCE_FILE_NAME = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.ERROR";
	
	/**
	 * A max age of zero or less makes loadPlaylist accept a stored playlist however old it is.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS_NONE = 0L;
	/**
	 * 86,400,000 ms is 24 hours; it applies only to LOAD intents that carry no max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	/**
	 * Written on the worker thread and read by broadcastError, which puts its name into every
	 * error broadcast.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it is shared by all instances and outlives one service run; LOAD, EXPAND and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; once true it stays
	 * true for this instance, so later LOAD and EXPAND intents handled by it report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Radio31706_PlaylistManager() {
		super("Radio31706_PlaylistManager");
		// Only the in-memory status is reset here; the stored preference keeps whatever the last
		// run wrote.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, and onCreate runs before any
		// onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A save in progress shares the playlistStore field, so it is left to finish; only a load
		// is marked cancelled.
		if(status!=PlaylistStatus.SAVING) {
			if(playlistStore!=null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistBuilder!=null) {
			if(playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Uses the no-limit max age, so a stored playlist is accepted no matter how old its timestamp
	 * is.
	 */
	static Intent createLoadIntent(Context context, String relativePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31706_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, relativePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_NONE);
		return intent;
	} 
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	// Load a playlist and broadcast whether it was loaded.
		    	setStatus(PlaylistStatus.LOADING);
		    	final String relativePath = intent.getStringExtra(EXTRA_FILENAME);
		    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
				if(relativePath==null || "".equals(relativePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(relativePath, null);
				} else {
					Playlist playlist = loadPlaylist(relativePath, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a playlist
					// loaded before a cancel is dropped and never becomes currentPlaylist. A
					// cancelled builder from an earlier EXPAND also leads here.
					if(cancelled
					|| (playlistStore!=null && playlistStore.isCancelled())
					|| (playlistBuilder!=null && playlistBuilder.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(relativePath, null);
					} else {
						Intent broadcast = new Intent();
						// A null playlist means the file was stale, missing or unreadable, or the
						// loader reported itself cancelled or failed.
						broadcast.setAction(playlist!=null
							? BROADCAST_PLAYLIST_LOADED
							: BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		
				    	if(playlist!=null) {
				    		currentPlaylist = playlist;
				    		broadcast.putExtra(EXTRA_FILENAME, relativePath);
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	} else {
				    		// The status name tells receivers why: STALE, NOT_FOUND or
				    		// ERROR_LOADING, or still LOADING if the loader failed without
				    		// throwing.
				    		broadcast.putExtra(EXTRA_STATUS, status.name());
			    			broadcast.putExtra(EXTRA_FILENAME, relativePath);
				    	}
				    	broadcaster.sendBroadcast(broadcast);
					}
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	// Build an expanded playlist from the loaded one and the item resource arrays.
		    	setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = currentPlaylist;
		    	if(playlist==null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	} else {
		    		String playlistId = playlist.id;
		    		Playlist expanded;
		    		// Each id must name a string-array resource, because getStringArray throws
		    		// Resources.NotFoundException for an id it cannot resolve.
		    		int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
		    		boolean saveAfterExpand = false;
		    		// A null file name passes this test; savePlaylist then rejects it and reports
		    		// ERROR_SAVING.
		    		if(!"".equals(saveAsFileName)) {
		    			saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		}
		    		if(cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		expanded = null;
			    		return;
		    		} else {
			    		final Resources res = getResources();
			    		if(res!=null) {
		    				// Kept in a field so that onStartCommand and onDestroy can cancel it
		    				// while addTracks or build is running.
		    				playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if(playlistBuilder!=null) {
					    		final String[] files = res.getStringArray(resFiles);
					    		final String[] titles = res.getStringArray(resTitles);
					    		final String[] descriptions = res.getStringArray(resDescriptions);
					    		final String[] types = res.getStringArray(resTrackTypes);
					    		playlistBuilder.path = playlist.folder;
					    		playlistBuilder.title = playlist.title;
					    		playlistBuilder.path = playlist.folder;
					    		playlistBuilder.description = playlist.description;
						    	expanded = playlistBuilder.addTracks(files, titles, descriptions, types).build();
							} else {
								expanded = null;
							}
			    		} else {
			    			expanded = null;
			    		}
		    		}
			    	// Checked before the result, so a build cancelled midway reports
			    	// CANCELLED_EXPANDING even if build returned a playlist.
			    	if(playlistBuilder!=null && playlistBuilder.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	} else if(expanded != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// The expanded playlist is passed here; currentPlaylist is replaced
			    		// by the expanded one only afterwards.
			    		AudioService.onPlaylistExpanded(expanded);
			    		
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Replaced before the broadcast is sent, so a receiver calling
			    		// getCurrentPlaylist sees the expanded playlist.
			    		currentPlaylist = expanded;
			    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				    	broadcaster.sendBroadcast(broadcast);
				    	
			    		if(saveAfterExpand) {
			    			// Runs on this same worker thread after the broadcast; status moves on
			    			// to SAVING and then to SAVED or ERROR_SAVING.
			    			savePlaylist(expanded, saveAsFileName);
			    		}
			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
		    	// ERROR_SAVING.
		    	Playlist playlist = currentPlaylist;
		    	String relativePath = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, relativePath);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand.
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so a cancel
	        // takes effect while the worker is still busy with an earlier intent. The CANCEL
	        // intent still reaches onHandleIntent through super, where it does nothing.
	        if(ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if(playlistStore!=null) {
	            	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if(playlistBuilder!=null) {
	        		playlistBuilder.cancel();
	        	}
	            // Stopping the service leads to onDestroy, which cancels a loader or builder that
	            // is still running.
	            stopSelf();
	        }
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * commit writes synchronously, so getStoredStatus sees the new value as soon as this returns;
	 * it is called only from the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		if(sp!=null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor!=null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException for a
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		if(sp!=null && sp.contains(STATUS)) {
			String name = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stored = getStoredStatus(context);
		return stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stored = getStoredStatus(context);
		return stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Age is now minus the loader's timestamp. With a max age of 86,400,000 and a timestamp two
	 * hours old, the age is 7,200,000, so the result is FRESH; a timestamp in the future gives a
	 * negative age and STALE.
	 */
	private Playlist loadPlaylist(String relativePath, long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader playlistLoader = playlistStore;
		if(playlistLoader!=null) {
			try {
				// Taken before load, so time spent reading the file does not count towards the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, relativePath);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if(maxAgeMillis<=0L || (age>=0L && age<=maxAgeMillis)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and stores it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}catch(FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file becomes NOT_FOUND
				// and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String relativePath) {
		if(playlist==null || relativePath==null || "".equals(relativePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(relativePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistStore field; onDestroy leaves it alone while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore!=null) {
				try {
					playlistStore.save(this, relativePath);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, relativePath);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(relativePath, null);
				}
			}
		}
	}
	
	/**
	 * status must already be set by the caller, since its name goes into the broadcast; the file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	public static String getPrefix() {
		return PREFIX_PLAYLIST_MANAGER;
	}
}
