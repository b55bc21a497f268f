/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist, checks its age
 * and publishes it in the static loadedPlaylist. An expand builds a full playlist from
 * string-array resources on top of that playlist and replaces it, and a save writes whatever it
 * holds, so both need a prior successful load. Each step records a PlaylistStatus in
 * SharedPreferences, which the static is* helpers read from other components. Cancel requests are
 * acted on in onStartCommand on the main thread, which flags the loader and builder that the
 * worker checks.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146353.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app146353.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app146353.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev130378.app146353.PlaylistStatus.*;

public class Radio31707_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =	"com.mivorio.dev130378.app146353.Radio31707." + "PlaylistManager.";
	// ---------- Intent actions
	
	public static final String ACTION_LOAD =		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND =		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = 		ACTION_PREFIX + "action.CANCEL";
	
	// ---------- Intent broadcast actions
	
	public static final String BROADCAST_PLAYLIST_LOADED = 		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 					ACTION_PREFIX + "broadcast.ERROR";
	
	// ---------- Intent extras
	
	public static final String EXTRA_FILENAME = 		"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. When it is absent, a load defaults to one day (1000*60*60*24 = 86,400,000
	 * ms), and a value of 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 		"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 	"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 	"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 	"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 	"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146353." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus constant name as a string, so receivers can map it back with
	 * valueOf.
	 */
	public static final String EXTRA_STATUS = 			"com.mivorio.dev130378.app146353." + "PlaylistManager.extra.STATUS";
	
	// ---------- Private fields
	
	// Local broadcasts tell listeners when a playlist has been loaded, expanded
	// or saved, or when something went wrong.
	private LocalBroadcastManager broadcastManager;
   
	/**
	 * Static so the playlist outlives this service instance: load and expand store into it, and
	 * later expand and save requests read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread and read from onDestroy and broadcastError; volatile so
	 * main-thread reads see the latest value. setStatus keeps a persisted copy in
	 * SharedPreferences.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and not cleared in this class, so after a cancel
	 * any later load or expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced on each load or save; volatile so a cancel from the main thread reaches the object
	 * the worker is using.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Created for each expand and cancelled from onStartCommand or onDestroy while addTracks and
	 * build run.
	 */
	private volatile PlaylistBuilder expander;
	
	// ---------- Services stuff
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component together with the action routes this intent to onHandleIntent's
		// load branch.
		Intent i = 	new Intent(Radio31707_PlaylistManager.ACTION_LOAD, null, context, Radio31707_PlaylistManager.class);
				
		i.putExtra(Radio31707_PlaylistManager.EXTRA_FILENAME, filename);
		// A value of 0 disables the age check in loadPlaylist, so this intent accepts a stored
		// playlist of any age instead of the one-day default.
		i.putExtra(Radio31707_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	public Radio31707_PlaylistManager()
	{
		super("Radio31707_PlaylistManager");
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
   		// Don't cancel anything while a save is in progress.
   		if (status != PlaylistStatus.SAVING && loader != null)
   		{
			// Only a loader that is still pending or running is marked cancelled; a finished one
			// is left alone.
			if ((loader.isPending() || loader.isRunning()))
			{   		
				loader.state = LoaderState.CANCELLED;
			}
   		}	
   		
   		// The builder is cancelled even while a save is in progress, unlike the loader above.
   		if (expander != null && (expander.isPending()  || expander.isRunning()))
   		{
			expander.cancel();
   		}
		   		
   		super.onDestroy();
   	}

   	@Override
   	protected void onHandleIntent(Intent intent)
   	{
   		if (intent == null)
   		{
   			return;
   		}
   	
   		final String action = intent.getAction();
    
   		if (ACTION_LOAD.equals(action))
   		{
   			// Status moves to LOADING here, then inside loadPlaylist to FRESH, STALE, NOT_FOUND or
   			// ERROR_LOADING, and possibly to CANCELLED_LOADING below.
   			setStatus(LOADING);
   			final String filename = intent.getStringExtra(EXTRA_FILENAME);
   			// Set default to 1 day
   			final long getMaxAgeMillis = intent.getLongExtra(Radio31707_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
       
   			// A null or empty filename skips loading and is reported as ERROR_LOADING.
   			if (filename != null && !"".equals(filename))
   			{
   				final Playlist playlist = loadPlaylist(filename, getMaxAgeMillis);
       
   				// Cancellation is checked only after loadPlaylist returns, so a playlist loaded in
   				// the meantime is discarded rather than published.
   				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
   				{
   					setStatus(CANCELLED_LOADING);
   					broadcastError(filename, null);
   				}
   				else
   				{
   					if (playlist != null)
   					{
   						if (playlist != null)
   						{
   							final Intent playlistLoaded = new Intent();
               
   							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
   							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               
   							// Published before the broadcast goes out, so a receiver calling
   							// getLoadedPlaylist sees this playlist.
   							Radio31707_PlaylistManager.setLoadedPlaylist(playlist);
               
   							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
   							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
   						}
   					}
   					else
   					{
   						// A null result without cancellation means the playlist was stale, not
   						// found or failed; the broadcast carries whichever status loadPlaylist
   						// left, e.g. STALE.
   						final Intent playlistNotLoaded = new Intent();
   						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
   						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
           
   						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
   						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
           
						broadcastManager.sendBroadcast(playlistNotLoaded);
   					}
   				}
   			}
   			else
   			{
   				setStatus(ERROR_LOADING);
   				broadcastError(filename, null);
   			}
   		}
   		else if (ACTION_EXPAND.equals(action))
   		{
   			setStatus(EXPANDING);
       
   			// Expansion works on the playlist left by an earlier load or expand; without one it
   			// fails at once with ERROR_EXPANDING.
   			final Playlist playlistWithoutFileInfo = loadedPlaylist;
   			
   			if (playlistWithoutFileInfo == null)
   			{
   				setStatus(ERROR_EXPANDING);
   				broadcastError(null, null);
   				return;
   			}
   			
   			final String playlistId = playlistWithoutFileInfo.id;
   			Playlist expandedPlaylist = null;
       
			// Each of these four ids is passed to getStringArray below, so the caller must supply
			// all four; an absent extra reads as 0.
			final int playlistFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int playlistTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int playlistDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int playlistTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
   			final String filename = intent.getStringExtra(EXTRA_FILENAME);
   			// Saving needs a non-empty filename. An empty string turns saving off, while a missing
   			// (null) filename still passes this test and is then rejected by savePlaylist as
   			// ERROR_SAVING.
   			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
       
   			if (cancelled)
   			{
   				setStatus(CANCELLED_EXPANDING);
   				broadcastError(null, playlistWithoutFileInfo.id);
   				return;
   			}
   			else
   			{
   				if (playlistWithoutFileInfo != null)
   				{
   					final Resources resources = getResources();
           
   					if (resources != null)
   					{
   						// The builder starts from the loaded playlist's id and folder and copies
   						// its title, subtitle, description and image URL, then adds tracks from
   						// the four arrays.
   						expander = new PlaylistBuilder(playlistWithoutFileInfo.id, playlistWithoutFileInfo.folder);
           
   						if (expander != null)
   						{
   							String [] filesArray = resources.getStringArray(playlistFilesArrayResId);
   							String [] titlesArray = resources.getStringArray(playlistTitlesArrayResId);
   							String [] descriptionsArray = resources.getStringArray(playlistDescriptionsArrayResId);
   							String [] trackTypesArray = resources.getStringArray(playlistTrackTypesArrayResId);
           
   							expander.title = playlistWithoutFileInfo.title;
   							expander.subtitle = playlistWithoutFileInfo.subtitle;
   							expander.description = playlistWithoutFileInfo.description;
   							expander.imageUrl = playlistWithoutFileInfo.imageUrl;
               
							PlaylistBuilder p = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray);
   							Playlist pl = p.build();
							expandedPlaylist = pl;
   						}
   					}
   				}
   			}
       
   			// The builder can be cancelled from onStartCommand or onDestroy while tracks are
   			// added, and a cancelled builder takes priority over a built result.
   			if (expander != null && expander.isCancelled())
   			{
   				setStatus(CANCELLED_EXPANDING);
   				broadcastError(null, playlistId);
   			}
   			else
   			{
   				if (expandedPlaylist != null)
   				{
   					// AudioService is told before the broadcast is sent and before the static
   					// playlist is replaced.
   					setStatus(EXPANDED);
           
					// The playlist passed on here is the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
           
   					if (expandedPlaylist != null)
   					{
   						final Intent playlistExpanded = new Intent();
   						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
   						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
               
   						// Replacing the loaded playlist means a later ACTION_SAVE writes the
   						// expanded version.
   						Radio31707_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
               
   						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               
   						broadcastManager.sendBroadcast(playlistExpanded);
   					}
           
   					// savePlaylist moves status on to SAVED or ERROR_SAVING, so after
   					// expand-and-save the persisted status is no longer EXPANDED.
   					if (saveAfterExpanding)
   					{	
   						savePlaylist(expandedPlaylist, filename);
   					}
   				}
   				else
   				{
   					setStatus(ERROR_EXPANDING);
   					broadcastError(null, playlistId);
   				}
   			}
   		}
   		else if (ACTION_SAVE.equals(action))
   		{
   			setStatus(SAVING);
   			// Saves whatever the static loadedPlaylist holds; with nothing loaded, savePlaylist
   			// reports ERROR_SAVING.
   			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
   		}
   		else if (ACTION_CANCEL.equals(action))
   		{
   			// Cancelling is handled in onStartCommand().
   		}
   	}
    
   	@Override
   	public int onStartCommand(Intent intent, int flags, int startId)
   	{
   		// onStartCommand runs on the main thread as soon as the intent arrives, while
   		// onHandleIntent takes intents one by one, so cancelling here reaches work already in
   		// progress instead of waiting behind it.
   		if (intent != null)
   		{
   			if (ACTION_CANCEL.equals(intent.getAction()))
   			{
   				cancelled = true;
   	
   				if (loader != null)
   				{
   					loader.state = LoaderState.CANCELLED;
   				}
   				if (expander != null)
   				{
   					expander.cancel();
   				}
   				// stopSelf destroys the service, which also runs onDestroy's cancellation. The
   				// cancel intent still goes to super below, and onHandleIntent ignores it.
   				stopSelf();
   			}
   		}
    
   		return super.onStartCommand(intent, flags, startId);
   	}    

	/**
	 * error starts true and is cleared only once playlist and filename are valid. An IOException
	 * sets it again, so every failing path ends in one ERROR_SAVING broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;
       
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(SAVING);
			// The loader field is reused for saving, so a cancel arriving now flags this saving
			// loader, while onDestroy leaves it alone during SAVING.
			loader = new PlaylistLoader(playlist);
			error = false;
 
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(SAVED);
           
					final Intent playlistSaved = new Intent();
           
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
           
					broadcastManager.sendBroadcast(playlistSaved);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
       
		if (error)
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	   
	/**
	 * Loads the playlist stored in the given file.
	 *
   	 *  @param filename filename for the playlist file
   	 *  @param loadingMaxAgeMillis maximum age of the stored playlist; 0 or less accepts any age
   	 *  @return the playlist, or null if it is stale, loading was cancelled or failed
   	 */
   	private Playlist loadPlaylist(String filename, long loadingMaxAgeMillis)
   	{
   		// This local holds the status chosen by a catch block; setStatus below copies it to the
   		// field and the preferences.
   		final PlaylistStatus status;
   		Playlist playlist = null;
    
   		this.loader = new PlaylistLoader();
   	
   		if (loader != null)
   		{
   			try
   			{
				long timeBeforeLoading = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load returns null without setting a status here; the
				// caller detects cancellation through loader.isCancelled().
				if (loader.isCancelled() || loader.isFailed())
				{
					return playlist;
				}

				// Age of the stored playlist is the load start time minus the timestamp read from
				// the file. With the one-day default, a playlist stored 2 hours ago gives
				// 7,200,000 ≤ 86,400,000 and is fresh, while one 25 hours old gives 90,000,000 and
				// is STALE.
				long loadingTimeMillis = timeBeforeLoading - loader.timestamp;
       
				// A negative age (a timestamp later than the load start) also counts as stale, but
				// only when a positive max age is set.
				if (loadingMaxAgeMillis > 0 && (loadingTimeMillis < 0 || loadingTimeMillis > loadingMaxAgeMillis))
				{
					setStatus(STALE);
					return null;
				}

				// The playlist is fetched only after the freshness check passes, and AudioService
				// is told before the caller publishes it.
				playlist = loader.getPlaylist(this);
				setStatus(FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND separately.
				status = NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
               
				status = ERROR_LOADING;
			}

			// Reached only after an exception, because the success and stale paths return earlier.
			setStatus(status);
		}
       
		return playlist;
   	}
   
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component with
	 * a Context even when this service is not running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}
   
	/**
	 * Returns true if loading OR expanding.
   	 */
   	static boolean isLoading(ContextWrapper context)
   	{
		PlaylistStatus s = readStatus(context);

		return s == LOADING || s == EXPANDING;
   	}
   
   	/**
   	 * Returns true if saving OR expanding.
   	 */
   	static boolean isSaving(ContextWrapper context)
   	{
		PlaylistStatus s = readStatus(context);

		return s == SAVING || s == EXPANDING;
   	}

	/**
	 * Must use the same preferences file and "STATUS" key as setStatus. With no saved key the
	 * result is UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = UNKNOWN;
		SharedPreferences pm = context.getSharedPreferences("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager", Context.MODE_PRIVATE);
   		
		if (pm != null && pm.contains("STATUS"))
		{
			s = PlaylistStatus.valueOf(pm.getString("STATUS", UNKNOWN.name()));
		}

		return s;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s)
   	{
		status = s;
      	
		// Persist state
		SharedPreferences pm = this.getSharedPreferences("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager", Context.MODE_PRIVATE);
		if (pm != null)
		{
			SharedPreferences.Editor editor = pm.edit();

			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
    
   	/**
   	 * Always includes the current status name so receivers can tell which step failed; the
   	 * filename and playlist id are added only when non-null.
   	 */
   	private void broadcastError(String filename, String playlistId)
   	{
   		// Generic broadcast for all types of errors
   		final Intent error = new Intent();
   		error.setAction(BROADCAST_ERROR);
   		error.addCategory(Intent.CATEGORY_DEFAULT);
   		error.putExtra(EXTRA_STATUS, status.name());
           
   		if (filename != null)
   		{
   			error.putExtra(EXTRA_FILENAME, filename);
   		}
       
   		if (playlistId != null)
   		{
   			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   		}
       
   		broadcastManager.sendBroadcast(error);
   	}
}
