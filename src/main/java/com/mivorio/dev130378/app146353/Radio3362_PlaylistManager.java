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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Radio3362_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, but several extras and actions below
	 * spell the package out in full and omit "Radio3362", so they must be kept in step by hand.
	 */
	private static final String _PREFIX = "com.mivorio.dev130378.app146353.Radio3362.PlaylistManager."; //$NON-NLS-1$
	private static final String STATUS = "STATUS"; //$NON-NLS-1$
	/**
	 * Returns the prefix used for PlaylistManager actions and broadcasts.
	 */
	public static String getPrefix() {
		return _PREFIX;
	}
	
	/**
	 * Static so the playlist outlives each service instance; it is written on the worker thread
	 * and read from callers on other threads.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The loader used for loading or saving the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander for the playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/** 
	 * Whether loading or expanding has been cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Status of the playlist manager that can be read from the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a half-written file is not produced; loading is
		// cancelled by forcing the loader state.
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
	 * Sets the status and puts it in the preferences ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager")
	 * 
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The same preferences file name is used by readStatus, so other components can poll the
		// status without binding to the service.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				// commit() writes synchronously, so the status is on disk before the following
				// broadcast is sent.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent carrying the current status and, if given,
	 * the filename and the playlist ID.
	 * 
	 * @param filename the name of the file or <code>null</code>
	 * @param playlistId the ID of the playlist or <code>null</code>
	 * 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", playlistId); //$NON-NLS-1$
		}
		broadcaster.sendBroadcast(broadcast);
	}

	public Radio3362_PlaylistManager() {
		super("Radio3362_PlaylistManager");
	}

	/**
	 * Creates a PlaylistManager load intent.
	 * <p>
	 * The maximum age is set to 0, so the age of the file is not checked.
	 * </p>
	 * @param context the context to use
	 * @param internalFilename the filename to load the playlist from
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String internalFilename) {
		Intent i = new Intent("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.LOAD", //$NON-NLS-1$
				null, context, Radio3362_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", internalFilename); //$NON-NLS-1$
		// A max age of 0 disables the age check in loadPlaylist; without this extra the default of
		// one day (24*60*60*1000 = 86400000 ms) applies.
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$
		return i;
	}

	/**
	 * Checks whether the loading operation is still in progress.
	 * @param packageContext the context
	 * @return  <code>true</code> if is loading
	 */
	static boolean isLoading(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);
		// EXPANDING counts as loading, so callers wait for the expanded playlist too.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current status of the PlaylistManager from the preferences.
	 * 
	 * @param packageContext the context to use to load the preferences
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = packageContext.getSharedPreferences("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf throws if the stored string is not a current enum name, so renaming a
				// PlaylistStatus constant breaks reading older stored values.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * The current playlist.
	 * <p>This is set once a playlist has been loaded or expanded.
	 * </p>
	 * @return the current playlist or <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Checks whether the expanding operation is still in progress.
	 * @param packageContext the context
	 * @return  <code>true</code> if is expanding
	 */
	static boolean isExpanding(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);
		return status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the saving operation is still in progress.
	 * @param packageContext the context
	 * @return  <code>true</code> if is saving
	 */
	static boolean isSaving(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);
		// EXPANDING is also reported as saving, since an expand may be followed by a save.
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Attempts to load a playlist from a file in internal storage.
	 * 
	 * @param internalFilename the filename to load the playlist from
	 * @param maxAge the maximum age of the playlist. If this value is > 0 then loading will be skipped if the file's
	 * last modified time is more than this amount of milliseconds before now, or later than now. If <= 0 this check is ignored.
	 * @return the playlist or null depending on if it could be loaded or not
	 */
	private Playlist loadPlaylist(String internalFilename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before opening, so a slow open cannot push a fresh file past
				// maxAge.
				long now = System.currentTimeMillis();
				loader.load(this, internalFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long creationTime = loader.timestamp;
					long age = now - creationTime;
					// A negative age means the file time is in the future; it counts as stale
					// unless the check is disabled. Example: maxAge 86400000 and age 90000000
					// gives STALE.
					if ((maxAge<=0) || (age>=0 && age<=maxAge) ) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the LOADED broadcast is sent by the
						// caller.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is a normal first-run case and is not logged.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves a playlist to a file in internal storage.
	 * <p>The status is updated.
	 * </p>
	 * @param playlist the playlist to save
	 * @param internalFilename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String internalFilename) {
		// An empty or null filename, or no playlist, fails before any file is touched, and the
		// error broadcast carries the filename as given, possibly null.
		if (playlist == null || internalFilename == null || "".equals(internalFilename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(internalFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, internalFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(_PREFIX + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", internalFilename); //$NON-NLS-1$
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(internalFilename, null);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect while a queued
		// LOAD or EXPAND is still running.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf lets onDestroy cancel any remaining work; the CANCEL intent is still
				// queued and ignored in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.LOAD".equals(action)) { //$NON-NLS-1$
				Playlist playlist = null;
				final String internalFilename = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// Without the extra, files older than one day are treated as stale.
				final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); //$NON-NLS-1$
				setStatus(PlaylistStatus.LOADING);
				if (internalFilename != null && !("".equals(internalFilename))) { //$NON-NLS-1$
					playlist = loadPlaylist(internalFilename, maxAge);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(internalFilename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(internalFilename, null);
					return;
				}
				if (playlist == null) {
					// PLAYLIST_NOT_LOADED
					Intent broadcast = new Intent();
					broadcast.setAction(_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why nothing was loaded, such as NOT_FOUND,
					// STALE or ERROR_LOADING.
					broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
					broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", internalFilename); //$NON-NLS-1$
					broadcaster.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						//PLAYLIST_LOADED
						Intent broadcast = new Intent();
						broadcast.setAction(_PREFIX + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", internalFilename); //$NON-NLS-1$
						broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.EXPAND".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever playlist was last loaded or expanded; with none, it
				// fails with ERROR_EXPANDING and no playlist ID.
				Playlist original = currentPlaylist;
				String playlistId = null;
				if (original != null) {
					playlistId = original.id;
					// The resource IDs default to 0; getStringArray throws for an invalid ID, so
					// callers must supply all four arrays.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
					String internalFilename = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
					// A null filename passes this test, in which case savePlaylist reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(internalFilename) //$NON-NLS-1$
						&& intent.getBooleanExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);					
						return;
					} else {
						if (original != null) {
							Resources resources = getResources();
							if(resources != null) {
								expander = new Playlist.PlaylistBuilder(original.id, original.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = original.author;
									expander.link = original.link;
									expander.description = original.description;
									expander.imageUrl = original.imageUrl;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if ((expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist here.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							//PLAYLIST_EXPANDED
							Intent broadcast = new Intent();
							broadcast.setAction(_PREFIX + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so the status moves on
							// to SAVING or SAVED afterwards.
							savePlaylist(playlist, internalFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.SAVE".equals(action)) { //$NON-NLS-1$
				// Set before savePlaylist so pollers see SAVING even when the arguments turn out
				// invalid.
				setStatus(PlaylistStatus.SAVING);
				String internalFilename = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				savePlaylist(currentPlaylist, internalFilename);
			} else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				// Handled in onStartCommand()
			}
		}
	}	
}
