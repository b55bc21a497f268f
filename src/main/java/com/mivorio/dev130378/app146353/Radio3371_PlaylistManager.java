/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file with an optional
 * age check, expands the current playlist into a fuller one built from string-array resources, and
 * saves a playlist to a file. Each step records a PlaylistStatus in a volatile field and also in
 * SharedPreferences, so the static query methods can report progress without a service instance.
 * Each outcome is announced through local broadcasts. A successful load or expand replaces the
 * static current playlist, which a later expand or save reads, so a load has to come before expand
 * and save. Cancel intents are caught in onStartCommand so they can flag work that is already
 * running.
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

public class Radio3371_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the status; with a trailing dot it also
	 * prefixes the broadcast and action names.
	 */
	private static final String kPrefs = "com.mivorio.dev130378.app146353.Radio3371.PlaylistManager";
	private static final String kPrefixBroadcast = getPrefix() + "broadcast.";
	private static final String kPrefixAction = getPrefix() + "action.";
	private static final String kPrefixExtra = "com.mivorio.dev130378.app146353.PlaylistManager.extra.";
	
	public static final String kBroadcastPlaylistLoaded = kPrefixBroadcast + "PLAYLIST_LOADED";
	private static final String kBroadcastPlaylistNotLoaded = kPrefixBroadcast + "PLAYLIST_NOT_LOADED";
	public static final String kBroadcastPlaylistExpanded = kPrefixBroadcast + "PLAYLIST_EXPANDED";
	public static final String kBroadcastPlaylistSaved = kPrefixBroadcast + "PLAYLIST_SAVED";
	public static final String kBroadcastError = kPrefixBroadcast + "ERROR";
	
	private static final String kActionLoadPlaylist = kPrefixAction + "LOAD";
	private static final String kActionExpandPlaylist = kPrefixAction + "EXPAND";
	private static final String kActionSavePlaylist = kPrefixAction + "SAVE";
	private static final String kActionCancel = kPrefixAction + "CANCEL";
	
	private static final String kExtraFilename = kPrefixExtra + "FILENAME";
	private static final String kExtraMaxAge = kPrefixExtra + "MAX_AGE_MILLISECS";
	public static final String kExtraStatus = kPrefixExtra + "STATUS";
	public static final String kExtraPlaylistId = kPrefixExtra + "PLAYLIST_ID";
	private static final String kExtraFilesResId = kPrefixExtra + "FILES_RES_ID";
	private static final String kExtraTitlesResId = kPrefixExtra + "TITLES_RES_ID";
	private static final String kExtraDescriptionsResId = kPrefixExtra + "DESCRIPTIONS_RES_ID";
	private static final String kExtraTrackTypesResId = kPrefixExtra + "TRACK_TYPES_RES_ID";
	private static final String kExtraSaveAfterExpanding = kPrefixExtra + "SAVE_AFTER_EXPANDING";
	
	private static final String kStatusKey = "STATUS";
	
	public static String getPrefix() {
		return kPrefs + ".";
	}
	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile; savePlaylist also reuses this field for the loader that writes.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a cancel intent and never reset in this class, so once set it stays set for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared across service instances; the load and expand broadcasts and setCurrentPlaylist write
	 * it, and expand and save read it.
	 */
	private static  Playlist currentPlaylist = null;

	public Radio3371_PlaylistManager() {
		super("Radio3371_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service with a max age of 0, which turns off the
	 * staleness check in loadPlaylistFile.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent audioIntent = new Intent(kActionLoadPlaylist, null, context, Radio3371_PlaylistManager.class);
		audioIntent.putExtra(kExtraFilename, filename);
		audioIntent.putExtra(kExtraMaxAge, 0l);
		return audioIntent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, when the source is stale, or when
	 * reading threw. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING to match, and stays
	 * LOADING on cancel or failure. Only the success path notifies AudioService.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Load the playlist file
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or error, bail out now
					return null;
				}

				// Check age of source
				long ageInMilliSecs = now - loader.timestamp;
				// Example: with maxAge 86400000 a source 90000000 ms old is STALE, and a timestamp
				// later than now gives a negative age, also STALE; maxAge 0 skips the check.
				if (maxAge > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAge)) {
					// Too old or in the future
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Build the playlist object
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) { 
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) { 
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} // try/catch

			setStatus(errorStatus);
		} // if
		return playlist;
	} // loadPlaylistFile

	/**
	 * Defaults to UNKNOWN until something is stored; setStatus stores name(), so its values
	 * round-trip through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(kPrefs, 0);
		if (null != prefs && prefs.contains(kStatusKey)) {
			status = PlaylistStatus.valueOf(prefs.getString(kStatusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	} // isExpanding
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return PlaylistStatus.LOADING == state || PlaylistStatus.EXPANDING == state;
	} // isLoadingOrExpanding

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return PlaylistStatus.SAVING == state || PlaylistStatus.EXPANDING == state;
	} // isSavingOrExpanding
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that writes, so it is left running to
		// let the save finish; otherwise a pending or running parse is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} // if
		
		if (null != builder && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		} // if

		super.onDestroy();
	} // onDestroy
	
	/**
	 * IntentService hands intents to this worker thread one at a time in arrival order, so a later
	 * expand or save sees the currentPlaylist set by an earlier load.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();

		// ** Load a playlist
		if (kActionLoadPlaylist.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(kExtraFilename);
			// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAge = intent.getLongExtra(kExtraMaxAge, 86400000L);
			Playlist playlist = null;
			// A null or empty filename never reaches the loader; it is reported as ERROR_LOADING
			// with no filename extra.
			if (null != filename && !"".equals(filename)) {
				playlist = loadPlaylistFile(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			} // if

			// Broadcast result of loading to anyone who is listening
			if (!cancelled && (null == loader || !loader.isCancelled()) && (null == builder || !builder.isCancelled())) {
				if (null != playlist) {
					// Loaded
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(kBroadcastPlaylistNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell stale, missing and unreadable files apart by this status
					// name.
					broadcastIntent.putExtra(kExtraStatus, status.name());
					broadcastIntent.putExtra(kExtraFilename, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} // if
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		// ** Expand a playlist
		} else if (kActionExpandPlaylist.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion needs a playlist made current by an earlier load or by setCurrentPlaylist;
			// without one it fails at once.
			Playlist loadedPlaylist = currentPlaylist;
			Playlist playlist = null;

			String playlistId = "";
			if (null != loadedPlaylist) {
				playlistId = loadedPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}
			
			// Each id defaults to 0 when absent; all four must name string-array resources,
			// because getStringArray is called on every one.
			int filesResId = intent.getIntExtra(kExtraFilesResId, 0);
			int titlesResId = intent.getIntExtra(kExtraTitlesResId, 0);
			int descriptionsResId = intent.getIntExtra(kExtraDescriptionsResId, 0);
			int trackTypesResId = intent.getIntExtra(kExtraTrackTypesResId, 0);
			String filename = intent.getStringExtra(kExtraFilename);
			// An empty filename turns saving off; a null filename still reads the flag, and
			// savePlaylist then rejects it as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(kExtraSaveAfterExpanding, false) : false;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (null != loadedPlaylist) {
				// Expand the playlist
				Resources resources = getResources();
				if (null != resources) {
					// The new playlist keeps the loaded one's id, title, description, image,
					// author and link, so only the tracks come from resources.
					builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
					if (null != builder) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						builder.description = loadedPlaylist.description;
						builder.imageUrl = loadedPlaylist.imageUrl;
						builder.author = loadedPlaylist.author;
						builder.link = loadedPlaylist.link;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
			        } // if
		        } // if
			} // if
			
			// Broadcast result of expanding to anyone who is listening
			if (null != builder && builder.isCancelled()) {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// A builder cancelled from onStartCommand or onDestroy ends expansion here, before
				// any playlist is published or saved.
				broadcastError(null, playlistId);
				
				return;
			} 
			
			if (null != playlist) {
				// Expanded
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is given the new expanded playlist;
				// currentPlaylist becomes the expanded one in the next call.
				AudioService.onPlaylistExpanded(playlist);
				
				broadcastPlaylistExpanded(playlist);
			
				// ** Save the playlist
				if (saveAfterExpanding) {
					// The save runs inline after the expanded broadcast, so receivers get EXPANDED
					// before SAVED or the save error.
					savePlaylist(playlist, filename);
				}
			} else {
				// Not expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		// ** Save a playlist
		} else if (kActionSavePlaylist.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(kExtraFilename);
			// Saves whichever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;

			savePlaylist(playlist, filename);
		// ** Cancel
		} else if (kActionCancel.equals(action)) {
			// Nothing to do here, cancelling is handled in onStartCommand()
		}
	} // onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = null != intent ? intent.getAction() : null;

		// Cancel our loading (either parsing or building)
		if (kActionCancel.equals(action)) {
			cancelled = true;

			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != builder) {
				builder.cancel();
			}

			// Since we're being asked to cancel we should stop
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING plus an error broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				return;
			} catch (IOException ex) { 
				ex.printStackTrace();
			} // try/catch
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist
	
	/**
	 * Keeps the in-memory copy for broadcast extras and persists it for the static getters; commit
	 * writes synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(kPrefs, 0);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(kStatusKey, status.name());
				prefsEditor.commit();
			} // if prefsEditor
		} // if prefs
	} // setStatus
	
	/**
	 * Carries the current status name plus whichever of filename and playlist id is non-null, so
	 * receivers must treat both of those extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(kBroadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(kExtraStatus, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(kExtraFilename, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(kExtraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastError
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(kBroadcastPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(kExtraFilename, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastPlaylistSaved
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(kBroadcastPlaylistLoaded);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that receivers calling getCurrentPlaylist find the new playlist;
		// LocalBroadcastManager delivers later, on the main thread.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(kExtraFilename, filename);
		broadcastIntent.putExtra(kExtraPlaylistId,  playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(kBroadcastPlaylistExpanded);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(kExtraPlaylistId, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastPlaylistExpanded

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
