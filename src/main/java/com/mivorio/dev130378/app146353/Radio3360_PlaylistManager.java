/*
 * Background service that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. Loading reads a stored playlist through Playlist.PlaylistLoader and rejects it when it
 * is older than the requested maximum age. Expanding rebuilds the static current playlist with
 * tracks from four string-array resources through Playlist.PlaylistBuilder, and can then save the
 * result. Saving writes the current playlist to a file. Status changes go both to the status field
 * and to shared preferences, so other components can query progress through readStatus and the
 * is... helpers without a reference to the service. Cancel requests are acted on in
 * onStartCommand: they set the cancelled flag and cancel the active loader or builder, which the
 * handler checks after each long step.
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

public class Radio3360_PlaylistManager extends IntentService {
    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled in onHandleIntent. ACTION_CANCEL is
     * acted on in onStartCommand, so it takes effect while an earlier request is still running.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.action.CANCEL";

    /**
     * Used both as a request extra and as an extra of the saved, loaded, not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
    
    /**
     * When absent from a load request, onHandleIntent uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * String-array resource ids read by ACTION_EXPAND and passed together to addTracks; each
     * defaults to 0 when absent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Holds the name of the PlaylistStatus current when an error or not-loaded broadcast is sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts go through LocalBroadcastManager, so they are delivered only within this
     * process.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. Expand and save read it; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread uses them.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistStorage = null;

    /**
     * Nothing resets this flag, so later load and expand requests handled by the same instance
     * also end as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;
    
	/**
	 * setStatus stores the status name under this file and key so that readStatus can read it from
	 * any context.
	 */
	protected static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager";
	protected static final String PREFS_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio3360_PlaylistManager() {
        super("Radio3360_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent with a max age of 0, which accepts the stored playlist
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio3360_PlaylistManager.class);
    	
    	intent.putExtra(Radio3360_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio3360_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
    }

    /**
     * Returns null without changing the status when the loader reports cancellation or failure. It
     * sets STALE, NOT_FOUND or ERROR_LOADING for the other null cases, and FRESH on success.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    	Playlist playlist = null;
       	playlistStorage = new Playlist.PlaylistLoader();

    	if (playlistStorage != null) {
    		try {
    	        // Taken before loading, so the time spent loading does not count toward the age.
    	        final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
					return playlist;
				}
				// a non-positive max age means the stored playlist never goes stale
				long diff = now - playlistStorage.timestamp;
				// With maxAgeMillis 86400000, a playlist saved 90000000 ms ago gives a diff over
				// the limit and is STALE. A timestamp in the future gives a negative diff and is
				// also STALE.
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
		    	playlist = playlistStorage.getPlaylist(this);
		    	setStatus(PlaylistStatus.FRESH);
		    	// AudioService is told about the playlist here, before onHandleIntent sends the
		    	// loaded broadcast.
		    	AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has written a value. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	   	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   	SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
	   	if (prefs != null && prefs.contains(PREFS_STATUS)) {
	   		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	   	return status;
    }

	/**
	 * Prefix shared by every ACTION_ constant in this class but not by the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app146353.Radio3360.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist  = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader and written; success sets SAVED
     * and sends ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
	   	playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null)
        	return;
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		    final Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * Updates the field first, then writes the name with commit(), which writes before returning.
	 * A readStatus that runs after this call returns therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null)
			return;
		ed.putString(PREFS_STATUS, status.name());
		ed.commit();
	}
	
	/**
	 * Carries the current status so receivers can tell which stage failed. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_STATUS, status.name());
	    if (filename != null)
	    	broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component.
	 */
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
	    // Set here so it exists before any intent reaches onHandleIntent.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING. A pending or running load is cancelled,
	 * and so is a pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isPending() || playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String filename;
        	boolean saveAfterExpand;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so a missing name moves the
            	// status from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
        		// Checked after loadPlaylist because a cancel can arrive while it runs.
        		// CANCELLED_LOADING then replaces whatever status loadPlaylist set.
        		if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
        			return;
        		}
                // status.name() carries the reason set by loadPlaylist, such as STALE or
                // NOT_FOUND. It stays LOADING when the loader reported failure without throwing.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                	return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Replaced before the broadcast, so receivers that call getCurrentPlaylist see
                	// the loaded playlist.
                	currentPlaylist = playlist;
                	broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_FILENAME, filename);
                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so that the whole expansion works on the same playlist,
            	// even if setCurrentPlaylist runs meanwhile.
            	final Playlist playlist2 = currentPlaylist;
            	if (playlist2 == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist2.id;
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes this check; if the flag is set, savePlaylist then rejects
        		// it with ERROR_SAVING.
        		saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		final Playlist expandedPlaylist;
        		if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist2.id);
                	expandedPlaylist = null;
                	return;
        		}
        		else if (playlist2 != null) {
        			final Resources res = getResources();
            		if (res != null) {
        			// The builder starts from the current playlist's id and folder and copies its
        			// description, image URL, title and author before the resource tracks are
        			// added.
        			playlistExpander = new Playlist.PlaylistBuilder(playlist2.id, playlist2.folder);
                	if (playlistExpander != null) {
		        		final String[] files = res.getStringArray(filesResId);
		        		final String[] titles = res.getStringArray(titlesResId);
		        		final String[] descriptions = res.getStringArray(descriptionsResId);
		        		final String[] trackTypes = res.getStringArray(trackTypesResId);
		        		playlistExpander.description = playlist2.description;
		        		playlistExpander.imageUrl = playlist2.imageUrl;
		        		playlistExpander.title = playlist2.title;
		        		playlistExpander.author = playlist2.author;
		        		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                	}
                	else {
                		expandedPlaylist = null;
                	}
            		}
            		else {
            			expandedPlaylist = null;
            		}
        		}
        		else {
        			expandedPlaylist = null;
        		}
        		// Checked after build because onStartCommand or onDestroy can cancel the builder
        		// while addTracks runs.
        		if ((playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
        			return;
        		}
        		if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
                	// The service is told about the expanded playlist.
                	AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null) {
                	    final Intent broadcastIntent = new Intent();
                	    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Replaced before the broadcast, so receivers see the expanded playlist
                    	// through getCurrentPlaylist.
                    	currentPlaylist = expandedPlaylist ;
                    	broadcastIntent.putExtra(Radio3360_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
            		}
        			// The save runs after the expanded broadcast, so receivers hear of the
        			// expansion before the save result.
        			if (saveAfterExpand) {
        				savePlaylist(expandedPlaylist, filename);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again unless it rejects its input; a null current
            	// playlist ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
        		Playlist playlist4 = currentPlaylist;
        		filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist4, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
}
