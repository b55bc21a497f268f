/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView and drives a bound AudioService
 * for playback and a bound AudioCacheService for cached files. On create it either builds the
 * playlist directly from resource arrays or asks the Radio31710_PlaylistManager service to load or
 * expand it, and the answers come back as local broadcasts that PlaylistManagerReceiver turns into
 * the shared playlist field. onStart binds both services and registers the three receivers, and
 * onStop undoes all of it, so broadcast handling and cache syncing happen only between those
 * calls. The service connection callbacks reconcile the local playlist with the service's and run
 * any pending auto-play, while CacheSyncTask reconciles cache states on a background thread.
 * Context menu actions, ringtone permission flows and a two-dialog track info flow (progress
 * dialog 3, then info dialog 2) complete the screen.
 */
package com.mivorio.dev130378.app146353;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio31710 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Actions that SetRingtoneReceiver is registered for in onStart; they reach it only through
	 * the local broadcast manager.
	 */
	private static final String ACTION_SET_RINGTONE = "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev130378.app146353.SetRingtoneService.ERROR";

	/**
	 * Actions for the AudioServiceReceiver filter built in onStart; an intent with any other
	 * action never reaches that receiver.
	 */
	private static final String ACTION_AUDIO_SERVICE_STATE_CHANGED = "com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_POSITION_CHANGED = "com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_TRACK_CHANGED = "com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_ERROR = "com.mivorio.dev130378.app146353.broadcast.ERROR";

	/**
	 * The audio cache file is passed to cacheService.setCurrent and the radio cache file to
	 * preload when the cache service connects; FILE_PLAYLIST names the JSON file used by every
	 * load, expand and save request.
	 */
	private static final String FILE_AUDIO_CACHE = "audio_cache.dat";
	private static final String FILE_PLAYLIST = "Radio31710_playlist.json";
	private static final String FILE_RADIO_CACHE = "Radio31710_cache.dat";

	/**
	 * Set as builder.path both when the playlist is expanded and when it is built directly, so
	 * both ways of building produce the same path.
	 */
	private static final String PLAYLIST_ID = "Radio31710/" +
		"radio_playlist_146353_130378_31710";

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Resolved once in onCreate and used only for the fallback share text that names the app.
	 */
	int appNameResId = -1;

	/**
	 * Carry a ringtone request across the permission rationale dialog, the system permission
	 * prompt or the write-settings screen; -1 in either means nothing is pending, and every
	 * outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	private Playlist playlist;

	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;

	// Used to paint the play/pause/stop icons and the player texts.
	private int textColor = 0xdfffffff;
	private int toolbarColor;

	private int accentColor = 0xdfffffff;

	private String statusText;

	/**
	 * audioBound is set by the connection callback; audioBindRequested is set before bindService
	 * so that onStart and playTrack do not issue a second bind while one is still pending. onStop
	 * clears both together.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;

	private CacheLoader cacheLoader;
	/**
	 * Started each time the cache service connects and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Gate which context menu entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every BlinkTimer tick, so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that constructs the activity; info task callbacks post
	 * through it so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;

	private AudioCacheService cacheService;

	/**
	 * Records that the refresh spinner was asked for before refreshItem existed;
	 * onCreateOptionsMenu starts it once the menu is built, and the flag is also saved in the
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh start; it is consumed once,
	 * either on service connect or in updateAdapter, and -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True when the track resource arrays need expanding through the playlist manager; it decides
	 * the load path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Inflated by onCreateDialog for dialog 2; the trackInfo* strings below hold what that dialog
	 * shows and are written to the instance state, so the dialog content survives recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is parcelled into the
	 * saved state so a recreated activity treats the fetch as still pending.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask infoTask;

	// The last live stream url whose track info could not be retrieved.
	volatile String lastBadHtml;

	/**
	 * The binder carries the service in serviceReference. On connect the UI is refreshed first,
	 * then the playlist is reconciled, then any pending auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			// See if we're playing, and update our UI.
			refreshPlayback();
			// A service that is already paused on this playlist makes the time label blink
			// straight away, just as a Paused broadcast would.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// Attach to loaded playlist, if we have one.
			if(playlist != null && audioService != null)
			{
				// If the service already holds a non-empty playlist that isSameAs ours, the
				// activity adopts the service's instance so both share one current index and
				// state. If the service holds nothing or an empty list, ours is handed to it. A
				// different non-empty service playlist is left alone.
				Playlist playlist2 = audioService.getPlaylist();
				if(playlist2 != null && playlist2.size() != 0)
				{
					if(playlist.isSameAs(playlist2))
					{
						// Switch to the service's playlist.
						playlist = playlist2;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if(a != null)
							a.setPlaylist(playlist2);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit autoPlayTrack wins over autoPlayPending and clears both. Auto-play
				// runs here only when the playlist is already loaded; otherwise updateAdapter
				// handles it once the playlist arrives.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};

	/**
	 * On connect it points the cache at the audio cache file, preloads the radio cache file, and
	 * starts a CacheSyncTask that reads this activity's fields through its radio reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrent(FILE_AUDIO_CACHE);
			cacheService.preload(FILE_RADIO_CACHE);
			// A fresh task is created on each connect because an AsyncTask instance can execute
			// only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio31710.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. A position of -1 is shown as "0:00". The runnable
	 * reposts itself only while isPlaying is true, so it dies on pause or stop and is re-armed by
	 * refreshPlayback.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				}
				else
				{
					// Without a seek bar the repost goes through timeCurrent, which setCurrentTime
					// has just looked up.
					int position = audioService.getPosition();
					if(position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");

					if(audioService.isPlaying())
						timeCurrent.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Writes the mode into the local playlist and into the service's playlist, which may be the
	 * same object after adoption. It then persists the mode under PLAYLIST_MODE in the
	 * AudioActivity preferences. Menu callers pass a null message, so they change the mode
	 * silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage)
	{
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if(successMessage != null && successMessage.length() > 0)
			showToast(successMessage);
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service is told through setRepeatMode, the local
	 * playlist field is set, and the mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if(successMessage != null && successMessage.length() > 0)
			showToast(successMessage);
	}

	/**
	 * Used when building or reloading playlists so a rebuilt playlist keeps the shuffle mode
	 * currently in effect.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;
		// The local playlist's mode wins, then the service's; SEQUENTIAL when neither exists.
		if(result == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Asks the playlist manager service to read FILE_PLAYLIST; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 60*60*24*1000 = 86,400,000
	 * ms (24 hours), or 0 when a track info dialog is showing or pending.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent i = new Intent("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.action.LOAD", null, this, Radio31710_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}

	/**
	 * Builds an empty playlist shell carrying the path, modes and id, and publishes it through the
	 * manager's static slot before starting the service. The resource array ids tell the manager
	 * which tracks to add, and it saves the result itself. The spinner started here is stopped by
	 * PLAYLIST_EXPANDED, by ERROR_EXPANDING or by onStop.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31710_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio31710_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31710_track_files);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31710_track_titles);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31710_track_descriptions);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31710_track_types);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshIndicator();
	}

	/**
	 * The playlist travels through the manager's static slot, so setCurrentPlaylist must run
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.action.SAVE", null, this, Radio31710_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
		Radio31710_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Moves the new playlist to the service's current track and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist no longer matches the local one, the new list is handed over
		// only if it isSameAs the service's list. It is then moved to the service's current track,
		// by index if the item there agrees, else by item, else by uri. For example, if the
		// service is at index 4 and that track sits at index 2 in the new list, the new list's
		// current index becomes 2. The playback state is copied in either case.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list matches the current local playlist, the index search is
				// skipped and only the state is copied.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Get the index of the currently playing item.
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(ACTION_SET_RINGTONE.equals(action))
			{
			}
			else if(ACTION_SET_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns playlist manager broadcasts into the shared playlist field, adapter updates and
	 * service hand-offs.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean attach = false;

				// The attach decision is made before the playlist field is replaced, so it
				// compares the service's list with the old local playlist.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					attach = true;

				// The shuffle mode is read before the field changes, so the loaded list inherits
				// the old playlist's shuffle mode, while repeat is always reset to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio31710_PlaylistManager.getCurrentPlaylist();
				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					// The loaded list is saved back right away, and the UI is refreshed because
					// the service may already be playing it.
					savePlaylist();

					if(attach)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update ui...
					refreshPlayback();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist usable, so it is rebuilt from the resource arrays; that answer
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-off as a load, but without a save here, because the expand request
				// already asked the manager to save.
				boolean attach = false;

				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					attach = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio31710_PlaylistManager.getCurrentPlaylist();
				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if(attach)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stopped even when no playlist came back, so the spinner cannot be left running
				// after an expand.
				stopRefreshIndicator();
			}
			else if("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is converted with PlaylistStatus.valueOf, which throws for a
				// name that is not a constant. Only ERROR_EXPANDING changes anything: it stops the
				// spinner.
				String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch(s)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshIndicator();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Every service broadcast is ignored unless the bound service is on this activity's playlist,
	 * so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
				return;

			if(ACTION_AUDIO_SERVICE_STATE_CHANGED.equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; each state sets the buttons,
				// blinking and time, and the adapter is then told to redraw so row indicators
				// follow.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state)
				{
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						refreshPlayback();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					case Stopped:
					{
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset.
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayButtons(false);
						stopBlinking();

						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if(ACTION_AUDIO_SERVICE_POSITION_CHANGED.equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if(ACTION_AUDIO_SERVICE_TRACK_CHANGED.equals(action))
			{
			}
			else if(ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				// Empty text is shown as no_track. While the service is stopped and the title is
				// not no_track, incoming text is replaced by an empty string, so a stopped player
				// keeps a blank title.
				String text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if(ACTION_AUDIO_SERVICE_ERROR.equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if(error != null)
					setTrackTitle(error);
			}
		}
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until timeCurrent has been looked up, because the label must be made visible
	 * again whenever blinking stops.
	 */
	private void stopBlinking()
	{
		if(blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only while the service is on this playlist. The title is pulled from the service only
	 * when trackTitle is null, which happens after onStop or playTrack; otherwise broadcasts keep
	 * it current. The position poll is started one second later.
	 */
	private void refreshPlayback()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.isActive())
			{
				if(trackTitle == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if(audioService.isPlaying() && timeCurrent != null)
					timeCurrent.postDelayed(positionUpdater, 1000);
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns false for a null url and true for any url other than the last stream whose info
	 * could not be read; onPrepareDialog uses it to skip a second attempt on the same stream.
	 */
	private boolean isNotLastBad(String url)
	{
		boolean result = false;
		if(url != null)
			result = !url.equals(lastBadHtml);
		return result;
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks the file at the path the
	 * service maps that name to.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Looks the label up lazily, because onStop and the layout lifecycle can leave the field null.
	 */
	private void setCurrentTime(String text)
	{
		if(timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setText(text);
	}

	/**
	 * Play and pause are mutually exclusive: exactly one of them is visible whenever both are
	 * found, and the other is GONE.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// Only show "playing" if it's *our* playing.
		if(playing && !isPlayingThisPlaylist())
			playing = false;

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the local current index first, then resolves the item through the adapter, so nothing
	 * plays before updateAdapter has installed one. It needs a service reference; trackTitle is
	 * nulled so the next refresh rereads the title. When not bound, it binds with the play intent
	 * and the connection callback refreshes the UI.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.getItem(position)) : null;
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
				startService(i);

				trackTitle = null;
				if(!audioBound)
				{
					audioBindRequested = true;

					// Binding will update ui when bound.
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Update our player display.
					refreshPlayback();
				}
			}
		}
	}

	/**
	 * May be called from an info task's callback thread, so it clears the task fields at once but
	 * does all dialog work in a post to handler: close progress dialog 3, fill the fields, reset
	 * the scroll, open dialog 2.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		infoTask = null;
		gettingTrackInfo = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(track.uri);
				}
			});
		}
	}

	/**
	 * Station details are used only when info is present and is not the ShoutcastInfo.empty()
	 * instance, compared by reference. For example, station title "Jazz FM" and song "Blue" give
	 * "Jazz FM", two line separators, then "Blue". A non-zero status selects the online text.
	 * Artist, album and year are always cleared, so dialog 2 hides those sections.
	 */
	private void setTrackInfo(AudioItem track, ShoutcastInfo info)
	{
		String shoutcast;
		if(info != null && info != ShoutcastInfo.empty())
		{
			String sep = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + sep + sep + info.getSongTitle() : track.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
				getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Order matters: inflate the control stub, wire the buttons, set up the list, restore the
	 * saved state, then pick the playlist path. Auto-play extras are read only on a fresh start,
	 * so a rotation does not replay a track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31710_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			controlStub.setInflatedId(View.NO_ID);
			View view = controlStub.inflate();
			if(view == null)
				controlStub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean trackInfoPending;

		if(savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way when the state was saved counts as pending info, so the
			// playlist is loaded with a zero maximum age below.
			if(gettingTrackInfo != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Pick up things from our extras...
		{
			Intent intent = getIntent();
			if(intent != null && savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		autoPlayPending = false;

		// When the manager is idle, expandable playlists are requested asynchronously and others
		// are built at once. When it is busy, no new request is sent; only the flags are set on a
		// fresh start, and the spinner shows if an expand is running.
		if(!Radio31710_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31710_track_types, R.array.Radio31710_track_files);

			// Load playlist and expand, as necessary.
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMilliSecs = !showingTrackInfo && !trackInfoPending ? 60 * 60 * 24 * 1000 : 0;
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				// At this point a new instance has neither a playlist nor a service reference, so
				// getPlaylistMode gives SEQUENTIAL here.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_ID;
				builder = builder.addTracks(this, R.array.Radio31710_track_files, R.array.Radio31710_track_titles, R.array.Radio31710_track_descriptions, R.array.Radio31710_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31710_track_types, R.array.Radio31710_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio31710_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}

		// Use 'music' stream on volume controls.
		setVolumeControlStream(3);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, adLayout);

		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if(d != null)
			rotation = d.getRotation();

		// Opaque white is the value applyToolbarColor treats as "take the color from the toolbar
		// theme".
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * An argument of 0xffffffff means resolve the color from the toolbar theme, so a real
	 * opaque-white swatch color also triggers the theme lookup. If the theme attribute is missing,
	 * the previous textColor stays (0xdfffffff at first). The accent starts as the text color and
	 * is derived from the theme when possible. Play, pause and stop are tinted, and both labels
	 * are recolored.
	 */
	private void applyToolbarColor(int textColor)
	{
		if(textColor == 0xffffffff)
		{
			int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(id != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
				this.textColor = textColor;
			}
		}
		else
			this.textColor = textColor;

		// Start out with same accent color as text color.
		accentColor = this.textColor;

		int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(id != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), this.textColor);

		ImageView img = (ImageView) findViewById(R.id.play);
		if(img != null)
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if(img != null)
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if(text != null)
			text.setTextColor(this.textColor);

		text = (TextView) findViewById(R.id.time_current);
		if(text != null)
			text.setTextColor(this.textColor);

		img = (ImageView) findViewById(R.id.stop);
		if(img != null)
			img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int background, int textColor)
	{
		// A background of -1 means no swatch color, so the control strip keeps its background
		// while the text color is still applied.
		if(background != -1)
		{
			this.toolbarColor = background;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	/**
	 * Shared file for shuffle and repeat preferences, separate from the per-activity preferences
	 * used by savePosition.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio31710_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always evaluates to "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the write-settings screen opened by requestWriteSettings. On return, a
		// granted permission resumes the pending ringtone request with the saved request code and
		// track; a refusal clears it.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll offset is captured only while dialog 2 is showing; otherwise the last stored
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		// The key must stay identical to the one onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				int scrollY = scroller.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list scroll position and the playlist state on every pause.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		// Runs on every start; it is the counterpart of onStop, which unbinds and unregisters
		// everything set up here.
		super.onStart();

		{
			PlayerMode tempPlayerMode = PodcastPreferences.getPlayerMode(this);
			playerMode = tempPlayerMode;
		}

		// Bind to the audio service.
		if(!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent i = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// onStop always unbinds the cache service, so it is bound again on every start.
		if(!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register our Broadcast receivers.
		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_SERVICE_STATE_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_SERVICE_POSITION_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_SERVICE_TRACK_CHANGED);
			intentFilter.addAction(ACTION_AUDIO_SERVICE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(ACTION_SET_RINGTONE);
			intentFilter.addAction(ACTION_SET_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31710.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Start receiving updates for the music player controls.
		refreshPlayback();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Radio31710_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind...
		if(audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers.
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes the next refresh look the views up again and reread the
		// title from the service.
		trackTitle = null;

		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Uses the manager's stored status: EXPANDED starts a new expansion and SAVED reloads from
		// the file with a 24-hour maximum age. Any other status leaves the playlist alone.
		if(playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio31710_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(60 * 60 * 24 * 1000);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause resets the flag.
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch and drops the pending track so no callback reopens a
		// dialog on a destroyed activity.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	//
	// Menu...
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar or removed. The refresh item is kept only
		// when needRefreshAction is set, and a spinner request deferred by startRefreshIndicator
		// starts now that refreshItem exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshIndicator();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that set handled return true directly. The shuffle cases change the mode but leave
		// handled false, so the item still goes to the superclass, whose result is returned.
		boolean handled = false;

		int id = item.getItemId();
		switch(id)
		{
			case R.id.refresh:
			{
				// Force refresh the playlist
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share:
			{
				String message = "";

				// With an active service the message is the listening_to text for its now-playing
				// title, followed by a space and the item uri when the item has a public url.
				// Otherwise the local current item is used through buildNowPlayingText, and as a
				// last resort the app name.
				if(audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);

					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.hasPublicUrl())
					{
						if(message.length() > 0)
							message += " ";
						message += item2.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					message = buildNowPlayingText(item2);
				}

				if(message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// The repeat entries act only when a playlist exists, and they report the item as
				// handled only in that case.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
		}

		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
				return true;

			return false;
		}
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Handle music control buttons...
	@Override
	public void onClick(View button)
	{
		// Handles the control strip. Play, pause and stop go to the service as start intents; prev
		// and next go through the service only when it is on this playlist.
		if(button != null)
		{
			int id = button.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// The playlist is handed to the service before the play intent, carrying the
					// current index (0 with no playlist) and the player type.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					// When the service is on another playlist, prev only moves the local cursor
					// and redraws the rows, without starting playback.
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// A two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, each with a confirming toast.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Each tap advances from the playlist's current repeat mode to the next one.
				switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing
					// playlist counts as OFF.
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * The title is followed by whichever of album, artist and year are non-empty, in that order,
	 * inside one pair of parentheses. For example, title "Blue" with only artist "Trio" gives
	 * "Blue (Trio)". A public uri is appended after a space. With no title the uri alone is used,
	 * and the result is always wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				text = item.title;

				// Add album, artist, year.
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if(haveAlbum || haveArtist || haveYear)
				{
					text += " (";
					if(haveAlbum)
					{
						text += album;
						if(haveArtist)
							text += ", " + artist;
						if(haveYear)
							text += ", " + year;
					}
					else if(haveArtist)
					{
						text += artist;
						if(haveYear)
							text += ", " + year;
					}
					else if(haveYear)
						text += year;
					text += ")";
				}
				if(item.hasPublicUrl())
					text = (text.length() > 0 ? text + " " : text) + item.uri;
			}
			else if(item.uri != null && item.uri.length() > 0)
				text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	private void setTrackTitle(String text)
	{
		// statusText keeps the shown title even when the view is missing, so it can be saved and
		// restored.
		statusText = text;

		if(trackTitle == null)
			trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setText(text);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row without an adapter position, are ignored.
		if(position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int adapterPosition)
	{
		// The group id of each entry names the action and its item id carries the adapter
		// position; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
		// notification sound, 3 alarm and 4 share.
		if(playlist != null && playlist.isValidIndex(adapterPosition))
		{
			AudioItem item = playlist.getItem(adapterPosition);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(canSetRingtone && hasPhone())
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			if(canSetNotification)
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			if(canSetAlarm)
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			if(canShare)
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available, so only a device reporting
	 * PHONE_TYPE_NONE counts as phone-less.
	 */
	private boolean hasPhone()
	{
		boolean result = true;
		TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(t != null)
			result = t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Records the request, then checks storage write permission. Without it, either a rationale
	 * dialog precedes the system request or the request goes out directly; the answer comes to
	 * onRequestPermissionsResult under the same code 1 to 3. With the permission, codes map to
	 * ringtone types: 1 to 1, 2 to 2, and 3 to 4.
	 */
	private void requestSetRingtone(int requestCode, int adapterPosition)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = adapterPosition;

		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int buttonId)
					{
						switch(buttonId)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio31710.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Clear pending request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Clear pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch(requestCode)
		{
			case 1:
			{
				setRingtone(adapterPosition, 1);
				break;
			}
			case 2:
			{
				setRingtone(adapterPosition, 2);
				break;
			}
			case 3:
			{
				setRingtone(adapterPosition, 4);
				break;
			}
			default:
			{
				break;
			}
		}

		// Clear pending request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Below Android M there is no per-app write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Opens the system write-settings page for this package with request code 50; onActivityResult
	 * resumes or clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int adapterPosition)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = adapterPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int buttonId)
			{
				switch(buttonId)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Clear pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Clear pending request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives;
	 * back or outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(description)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A grant result of 0 is PERMISSION_GRANTED; codes 1 to 3 map to types 1, 2 and 4 as in
		// requestSetRingtone, and other codes go to the superclass. The pending request is cleared
		// in every case.
		switch(requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == 0)
					setRingtone(pendingTrackIndex, 1);
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == 0)
					setRingtone(pendingTrackIndex, 2);
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == 0)
					setRingtone(pendingTrackIndex, 4);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		// Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
		switch(ringtoneType)
		{
			case 1:
			{
				resId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		String result = getString(resId);
		return result;
	}

	private void setRingtone(int position, int ringtoneType)
	{
		// Refuses without mounted external storage, without a playlist or valid item, for live
		// streams, and for a ringtone on a phone-less device. Otherwise it starts
		// SetRingtoneService with the item, the playlist folder and the type, and results come
		// back as the two ringtone broadcasts.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if(!hasPhone() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the adapter position and the group id selects the action. Any group
		// listed in the switch ends in a true return, even when its conditions fail and nothing
		// happens.
		int adapterPosition = item.getItemId();
		if(adapterPosition != -1)
		{
			switch(item.getGroupId())
			{
				case 11:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adapterPosition);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Download then play: the PendingIntent for AudioService carries the
							// track, player type, playlist id, manager prefix and title, plus a
							// nested PendingIntent that reloads the playlist file. Each uses a
							// fresh request code from RequestCodes.next, so the two PendingIntents
							// stay distinct.
							int notificationId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent play = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", adapterPosition);
							play.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null)
								play.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", currentPlaylist.id);
							play.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31710_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
								play.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
							Intent load = Radio31710_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
							play.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
							PendingIntent intent = PendingIntent.getService(this, notificationId, play, 0);
							if(intent != null)
							{
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD intent with the autoplay extras starts the
								// service.
								if(cacheService != null)
									cacheService.queueDownload(audioItem.uri, false, true, intent);
								else
									startService(new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri).putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true).putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", intent));

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				case 12:
				{
					// Download without auto-play, skipped for items that are not downloadable and
					// for live streams.
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adapterPosition);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.download(audioItem.uri);
								return true;
							}
							startService(new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri).putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false));
							return true;
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a bound cache service; there is no intent fallback as in
					// the download and delete cases.
					if(playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(adapterPosition);
						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(adapterPosition);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track.
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
						return true;
					}
					break;
				}
				case 17:
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
						return true;
					}
					break;
				}
				case 18:
				{
					// Restart: for the current track, the service seeks to 0 and the stored
					// progress is reset; for any other track only the stored progress is reset,
					// and then the rows are redrawn.
					if(audioService != null && playlist != null)
					{
						boolean changed = false;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(cacheService != null)
								cacheService.setProgress(playlist.getUri(adapterPosition), 0);
							changed = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(adapterPosition), 0);
							changed = true;
						}

						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19:
				{
					// Deletes the cached file through the bound service, or through a DELETE
					// intent when the service is not bound.
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(adapterPosition);
						if(audioItem != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							startService(new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri));
							return true;
						}
					}
					break;
				}
				case 1:
				{
					// The write-settings permission is obtained first; requestSetRingtone then
					// handles the storage permission.
					if(canSetRingtone)
					{
						if(canWriteSettings())
						{
							requestSetRingtone(1, adapterPosition);
							return true;
						}

						requestWriteSettings(1, adapterPosition);
						return true;
					}
					break;
				}
				case 2:
				{
					if(canSetNotification)
					{
						if(canWriteSettings())
						{
							requestSetRingtone(2, adapterPosition);
							return true;
						}

						requestWriteSettings(2, adapterPosition);
						return true;
					}
					break;
				}
				case 3:
				{
					if(canSetAlarm)
					{
						if(canWriteSettings())
						{
							requestSetRingtone(3, adapterPosition);
							return true;
						}

						requestWriteSettings(3, adapterPosition);
						return true;
					}
					break;
				}
				case 4:
				{
					if(canShare)
					{
						Intent mailIntent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(adapterPosition);
							if(audioItem != null)
							{
								String message = buildNowPlayingText(audioItem);
								if(message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

								mailIntent = new Intent(Intent.ACTION_SEND);
								mailIntent.setType("text/plain");
								mailIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(mailIntent != null)
						{
							startActivity(mailIntent);
							return true;
						}
					}
					break;
				}
				case 6:
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(adapterPosition);
						if(track != null)
						{
							// gettingTrackInfo is set before showDialog(3) because onPrepareDialog
							// for dialog 3 reads it to start the fetch.
							track.type.isLiveStream();
							gettingTrackInfo = track;
							showDialog(3);
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Reconciles every playlist item with the cache service on a background thread, reading the
	 * activity's fields through radio. It returns whether any cache entry changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio31710 radio;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = radio.playlist;
			boolean changed = false;
			if(playlist != null && radio.cacheService != null)
			{
				boolean isOnline = NetworkState.isCacheAvailable();

				boolean isWifi = NetworkState.isDownloadAllowed();

				// With a service reference, when the service is on another playlist, current is
				// AudioItem.empty() and isCurrent is false, so the status update for the current
				// item at the end of the loop is skipped.
				if(radio.audioService != null)
				{
					// Is the service playing this playlist?
					boolean isCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem current = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int size = radio.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if(item == null)
							continue;

						String itemUri = item.uri;

						boolean isCurrentItem = item.isSameTrack(current);

						if(radio.cacheService.isReady(itemUri))
						{
							CacheItem cachedItem = radio.cacheService.getItem(itemUri);
							// A preserved entry loses its preserved flag unless the cache is
							// available and its file exists. A DOWNLOADED entry becomes preserved
							// under the same test, or is reset to NONE otherwise.
							if(cachedItem.preserved)
							{
								if(!(isOnline && radio.cacheFileExists(cachedItem.fileName)))
								{
									// We don't have a local file, clear cache item.
									radio.cacheService.setPreserved(itemUri, false);
									changed = true;
								}
							}
							else if(cachedItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(isOnline && radio.cacheFileExists(cachedItem.fileName))
									radio.cacheService.setPreserved(itemUri, true);
								else
									radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState state = cachedItem.state;
							// Queued entries start downloading only when downloads are allowed.
							// Entries still marked PLAYING or STREAMING that are not the service's
							// current item become STOPPED.
							if(isWifi && state == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
									radio.cacheService.download(item.uri);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
							{
								radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's cache status follows the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other state it is
						// left unchanged and not counted as a change.
						if(isCurrent && isCurrentItem)
						{
							if(radio.audioService.isPlaying())
							{
								if(radio.audioService.isStreaming())
									radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
								else
									radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								if(!radio.audioService.isPaused())
									continue;
								radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the preserved and downloaded reconciliation runs;
					// items in other states are skipped.
					int size = radio.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if(item == null)
							continue;

						String itemUri = item.uri;

						if(radio.cacheService.isReady(itemUri))
						{
							CacheItem cachedItem = radio.cacheService.getItem(itemUri);

							if(cachedItem.preserved)
							{
								if(isOnline && radio.cacheFileExists(cachedItem.fileName))
									continue;

								// We don't have a local file, clear cache item.
								radio.cacheService.setPreserved(itemUri, false);
							}
							else
							{
								if(cachedItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if(isOnline && radio.cacheFileExists(cachedItem.fileName))
									radio.cacheService.setPreserved(itemUri, true);
								else
									radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if(radio.playlist != null)
			{
				AudioCacheService cacheService = radio.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean b = (Boolean) obj;
			// Rows are redrawn only for an uncancelled run that reported a change.
			if(!isCancelled() && b && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePosition()
	{
		// Stores the first fully visible row, with NO_POSITION stored as 0, together with the
		// playlist state name and current index, in the activity's own preferences; updateAdapter
		// reads listIndex back.
		if(layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null)
				{
					edit.putInt("listIndex", firstVisibleIndex);
					if(playlist != null)
					{
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void updateAdapter()
	{
		if(recyclerView == null)
			return;

		// The adapter is created once; later playlists are swapped into it so the list keeps its
		// layout manager and listeners.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31710));
		else
		{
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if(a != null)
				a.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			final int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleIndex);
		}

		if(playlist != null && audioService != null)
		{
			// Operator precedence makes the test "stopped, or paused on a different playlist". So
			// a service paused on this same playlist is not overridden: if it is paused on our
			// list at track 3, an auto-play request for track 0 is dropped. autoPlayTrack is
			// cleared either way.
			if(autoPlayTrack >= 0)
			{
				boolean attach = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !attach)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
					return;

				boolean attach = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !attach)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void startRefreshIndicator()
	{
		// The expanded action view of the refresh item serves as the spinner; before the menu
		// exists the request is only recorded for onCreateOptionsMenu.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshIndicator()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		switch(id)
		{
			// Fills dialog 2 from the trackInfo fields. Each of artist, album, year, station
			// details and description shows its heading, rule and text only when non-empty, and
			// otherwise hides all three.
			case 2:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(title != null)
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if(artistLine != null)
							artistLine.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if(albumLine != null)
							albumLine.setVisibility(View.GONE);
						if(albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if(yearLine != null)
							yearLine.setVisibility(View.GONE);
						if(yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scroller != null)
							{
								scroller.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem track = gettingTrackInfo;
				if(track != null)
				{
					// Live streams get station info from StreamInfoTask, unless the url is the
					// last one that failed, in which case the dialog opens at once with empty
					// info.
					if(track.type.isLiveStream())
					{
						if(isNotLastBad(track.uri))
						{
							gettingTrackInfo = track;
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
							{
								@Override
								public void onStreamInfo(ShoutcastInfo info)
								{
									showTrackInfo(track, info);
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[] {track.uri});
							return;
						}
						showTrackInfo(track, ShoutcastInfo.empty());
						return;
					}

					// Files get title, album, artist and year from AssetInfoTask for assets or
					// RemoteInfoTask otherwise; the shared listener switches from dialog 3 to
					// dialog 2 on the handler thread.
					gettingTrackInfo = track;
					TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year)
						{
							infoTask = null;
							gettingTrackInfo = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if(track.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						infoTask = assetTask;
						try
						{
							String infoUrl = track.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// The folder prefix applies only when non-empty: folder "radio" and
							// uri "a.mp3" give "radio/a.mp3", otherwise the uri is used as is.
							String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + infoUrl : infoUrl;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						}
						catch(IOException e)
						{
							e.printStackTrace();

							infoTask = null;
							gettingTrackInfo = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(track, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}

					RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
					infoTask = remoteTask;
					remoteTask.execute(new String[] {track.uri});
					return;
				}

				// With no track to fetch, the progress dialog is removed in a post, since it is
				// still being prepared at this point.
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
			// onSaveInstanceState reads for the scroll offset. OK and cancel both clear
			// showingTrackInfo so it is not restored.
			case 2:
			{
				LayoutInflater i = LayoutInflater.from(this);
				trackInfoView = i.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				AlertDialog result = builder.create();
				return result;
			}
			case 3:
			{
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog(3) builds a new one and starts a new fetch.
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;

							gettingTrackInfo = null;

							removeDialog(3);
						}
					}
				});

				return d;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	private void showToast(String text)
	{
		// One Toast instance is reused, so rapid toggles replace the text instead of queueing
		// several toasts.
		if(text != null && text.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
}
