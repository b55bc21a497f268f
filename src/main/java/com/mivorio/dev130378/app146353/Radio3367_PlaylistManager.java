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
 * Handles playlist load, expand and save requests one at a time on a worker thread, and records
 * the last status in shared preferences so other components can poll it through readStatus.
 */
public class Radio3367_PlaylistManager extends IntentService {
	private static final String _action_prefix = "com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.";
	private static final String ACTION_LOAD = _action_prefix+"action.LOAD";
	private static final String ACTION_EXPAND = _action_prefix+"action.EXPAND";
	private static final String ACTION_CANCEL = _action_prefix+"action.CANCEL";
	private static final String ACTION_SAVE = _action_prefix+"action.SAVE";

	private static final String _extra_prefix = "com.mivorio.dev130378.app146353.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = _extra_prefix+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = _extra_prefix+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = _extra_prefix+"STATUS";
	private static final String EXTRA_PLAYLIST_ID = _extra_prefix+"PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = _extra_prefix+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = _extra_prefix+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = _extra_prefix+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = _extra_prefix+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = _extra_prefix+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with whoever calls
	 * getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
     * Creates an IntentService.
     */
	public Radio3367_PlaylistManager() {
		super("Radio3367_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to load the specified playlist file.
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio3367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist read the file regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			long t = System.currentTimeMillis();
    			// open must run before the cancel check and before lastModified is read.
    			loader.load(this, filename);

    			// If loading has been cancelled or stopped then return without changing the
    			// playlist status.
    			if (loader.isCancelled() || loader.isFailed()) return result;
    			
    			boolean load_file = true;

    			// If the max age is 0 or less then always load the file, otherwise, only load the file
    			// if it is less than max_age_milliseconds old. The age of the file is calculated as
    			// the difference between t and the last modified time.
    			if (max_age_milliseconds > 0) {
    				// For example, with a max age of 86400000 (one day), a file modified 90000000
    				// ms ago is marked STALE and not read, and so is one with a future timestamp
    				// (negative age).
    				long age = t - loader.timestamp;
    				if (age < 0 || age > max_age_milliseconds) {
    					load_file = false;
    					this.setStatus(PlaylistStatus.STALE);
    				}
    			}
    			
    			if (load_file) {
    				result = loader.getPlaylist(this);
    				this.setStatus(PlaylistStatus.FRESH);
    				// The status is set before the audio service is notified, so a status read
    				// from that callback already shows FRESH.
    				AudioService.onPlaylistLoaded(result);
    			}
    		}
    		catch (FileNotFoundException e) {
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot; setStatus must
		// use the same name or readStatus will never see the stored status.
		SharedPreferences prefs = context.getSharedPreferences(_action_prefix.substring(0, _action_prefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored string is not a PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    public static String getPrefix() {
    	return _action_prefix;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty filename or a missing playlist is reported as a save error without
    	// touching any file.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    		return;
    	}
    	
    	this.setStatus(PlaylistStatus.SAVING);
    	
    	// Replacing loader here means a later cancel or onDestroy acts on the save, not on any
    	// earlier load.
    	loader = new Playlist.PlaylistLoader(playlist);
    	
    	if (loader == null) return;
    	
    	try {
    		loader.save(this, filename);
    		this.setStatus(PlaylistStatus.SAVED);
    		
    		// Broadcast that the playlist has been saved
    		Intent broadcast = new Intent();
    		broadcast.setAction(_action_prefix + "broadcast.PLAYLIST_SAVED");
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(broadcast);
    		
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    	}
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Update shared preference
		SharedPreferences prefs = getSharedPreferences(_action_prefix.substring(0, _action_prefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously so that a readStatus call from another component
				// sees the new value at once.
				editor.commit();
			}
		}
	}
   
    private void broadcastError(String filename, String playlist_id) {
		Intent error = new Intent();
		error.setAction(_action_prefix+"broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the status code and, if known, the filename and the playlist id
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(error);
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
	        	this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The one-day default applies only when the extra is absent; createLoadIntent
	        	// always passes 0.
	        	final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);       	
	        	if (filename == null || "".equals(filename)) {
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    			this.broadcastError(filename, null);
	        		return;
	        	}
	        	playlist = this.loadPlaylist(filename, max_age_milliseconds);
	        	// If the user has cancelled the loading or expansion then just return
	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			this.broadcastError(filename, null);
	    			return;
	    		}

				if (playlist != null) {
	    			// Broadcast that a playlist has been loaded so that listeners can deal with it.
	    			if (playlist != null) {
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(_action_prefix + "broadcast.PLAYLIST_LOADED");
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    				//  The loaded playlist is also the current playlist
	            		Radio3367_PlaylistManager.currentPlaylist = playlist;

	            		// Add the file name of the playlist to the intent extras
	    				broadcast.putExtra(EXTRA_FILENAME, filename);

	    				// Also add the playlist id to the intent extras
	    				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	    				broadcaster.sendBroadcast(broadcast);
	    			}
	    			return;
	    		}
	    		
				// Broadcast that a playlist has not been loaded so that listeners can deal with it.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(_action_prefix + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Add the status reason we could not load the file to the intent extras
					broadcast.putExtra(EXTRA_STATUS, status.name());

					// Add the file name of the playlist to the intent extras
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcast);
				}

				
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist last loaded or set, not on a file named in the
				// intent.
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlist_id = playlist.id; // To be used in case of errors
					// A missing resource id defaults to 0, and getStringArray will then throw.
					int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save_after_expanding = false;
					// A null filename still passes this check, so savePlaylist must reject it.
					if (!"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (cancelled == true) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(files_array_id);
								String[] titles = res.getStringArray(titles_array_id);
								String[] descriptions = res.getStringArray(descriptions_array_id);
								String[] types = res.getStringArray(types_array_id);
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// Expand the playlist from the resource arrays and retrieve the result
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// If the user has cancelled the expansion then just return
		    		if (expander != null && expander.isCancelled()) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null, playlist_id);
		    			return;
		    		}
			    
					if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expanded);
						// Broadcast that a playlist has been expanded so that listeners can deal with it.
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(_action_prefix + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							//  The expanded playlist is also the current playlist
						    Radio3367_PlaylistManager.currentPlaylist = expanded;

							// Add the playlist id to the intent extras
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(broadcast);
						}
						
						if (save_after_expanding) {
							// Saving runs in the same request after the expanded broadcast has
							// been sent.
							savePlaylist(expanded, filename);
						}
						return;
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist_id);
						return;						
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or an error status, so this only matters to
				// readers during the short time in between.
				this.setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
     * Handles cancel requests immediately, before the intent is queued for the
     * worker thread.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so this flag and the loader and expander
				// states reach the worker mid-task. A cancel intent also reaches onHandleIntent
				// later, where it does nothing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service stops only after the worker has emptied its queue, and onDestroy
				// then cancels whatever is left.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



}
