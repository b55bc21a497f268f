/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * keeps the per-track states of a bound AudioCacheService in step with that playlist. The playlist
 * is either built directly from string-array resources or, when those resources are expandable,
 * loaded, expanded and saved by Radio31705_PlaylistManager. The manager reports back through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters them, so service calls only reach a live connection between those two callbacks.
 * Player commands go to the service as intents, and AudioServiceReceiver turns the service's
 * state, position and title broadcasts into control updates while the service is playing this
 * activity's playlist. Track info dialogs, sound setting with its permission steps, sharing and
 * download actions all hang off the list's context menu.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio31705 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean controlsEnabled = true;
	
	/**
	 * Holds -1 until onCreate resolves the app name resource through AppInfo; the share actions
	 * use it for their fallback text.
	 */
	int appNameResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is saved and
	 * restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh animation was asked for before a menu item existed, so
	 * onCreateOptionsMenu can start it later; it is saved across recreation.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	/**
	 * True while the track info dialog (id 2) is showing; its OK and cancel handlers clear it.
	 * When restored as true, onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * These six strings are the text shown by the track info dialog, filled by setTrackInfo and
	 * carried through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows, paired with the
	 * running task below; both are cleared when results arrive, on cancel and in onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * Compared against a stream URI in isNewErrorHtml; when they are equal the Shoutcast lookup is
	 * skipped and only basic info is shown.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when a non-configuration instance is retained and reset in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resources need the playlist manager to expand them; it gates the reload
	 * in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the track at index 0 is played once the service connects or the list is
	 * refreshed, and it is cleared after that attempt.
	 */
	private boolean pendingFirstTrackStart;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide which entries onCreateContextMenu adds: ringtone, notification and alarm
	 * start off, and sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private int displayRotation = -1;
	/**
	 * Track index passed in the launching intent as "AutoPlayTrack" on a fresh start; -1 means
	 * none. It is reset to -1 once the service connection or refreshTrackList acts on it.
	 */
	private int autoPlayTrackIndex = -1;
	private View trackInfoView;
	private Playlist playlist;
	private CacheLoader playbackCallback;
	private PlayerMode playbackMode = PlayerMode.STREAM;
	private boolean blinkVisible;
	/**
	 * True between the cache service's onServiceConnected and its unbind or disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Background pass started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
	
	/**
	 * Created on the thread that constructs the activity, so posting to it moves task callbacks'
	 * dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection playerConnection;
	private TextView currentTimeView;
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Remember one sound-setting request (1 ringtone, 2 notification, 3 alarm) and its playlist
	 * index across permission dialogs and the system settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Toggles the elapsed-time view on and off while playback is paused.
	 */
	private BlinkTimer blinkTimer;
	private ImageButton stopButton;
	/**
	 * One Toast is reused so that rapid mode changes replace the message on screen instead of
	 * queueing several.
	 */
	private Toast toast = null;
	/**
	 * The starting value is replaced in applyThemeColors once a toolbar theme resolves or an
	 * accent colour is supplied.
	 */
	private int themeColor = -536870913;
	private int toolbarColor;
	private int themeAccentColor = -536870913;
	/**
	 * serviceBound is set by onServiceConnected; serviceBindRequested stops onStart and
	 * playTrackAt from binding again while a bind is in flight. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection cacheConnection;

	
	public Radio31705() {
		blinkVisible = false;
		// Each tick shows the time view if blinkVisible is set and hides it otherwise, then flips
		// the flag; starting from false, the first tick hides the time, the second shows it, and
		// so on.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// On connect, the activity adopts the service, refreshes the controls, then either hands
		// its playlist to the service or adopts the service's copy of the same playlist, and
		// finally runs any pending auto-play.
		playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is this app's ServiceBinder; its serviceReference may yield null,
				// which is why the later steps test audioService again.
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;
				updatePlaybackUi();
				// If we are paused, start blinking
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
				// Set the playlist and/or track
				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// An absent or empty service playlist is replaced by ours. Autostart is
					// switched off so that handing it over does not start playback.
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						// Playlist is not set in the service, so hand ours over
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						// Playlist is set, see if it's the same file
						if (playlist.isSameAs(currentPlaylist)) {
							// Same playlist, so adopt the service's copy
							playlist = currentPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							
							// Make sure our list has the same properties
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					// An explicit auto-play index takes priority over the first-track request;
					// both are cleared so a later reconnect does not start the track again.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingFirstTrackStart = false;
					} else if (pendingFirstTrackStart) {
						playTrackAt(0);
						pendingFirstTrackStart = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Shouldn't happen unless the app crashes in the service
				serviceBound = false;
			}
		};
		// On connect, the cache service is pointed at its data files and a CacheSyncTask
		// reconciles every playlist item's cache state; on disconnect, the bound flag and
		// playbackCallback are cleared.
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceReference.get();
				cacheBound = true;
				cacheService.setCurrent("audio_cache.dat");
				cacheService.preload("Radio31705_cache.dat");
				// A fresh task is needed for each connection because an AsyncTask can execute only
				// once; the activity reference is set before execute so the background pass can
				// read it.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio31705.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				playbackCallback = null;
			}
		};
	}
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved fields, chooses how the playlist is
		// obtained, loads the content ad, records the display rotation, and tints the controls.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio31705_activity_title);

		// The radio controls layout replaces the stub before inflation; NO_ID lets the inflated
		// root keep the id from its own layout, and the stub is hidden if nothing is inflated.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet, and this activity is their click
		// listener, so onClick dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}			

		// The list is assumed to exist in audio_main; the layout manager is kept in a field so
		// scroll positions can be saved and restored.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when a track info fetch was under way at save time; it forces the immediate
		// playlist load below.
		boolean gotBackgroundTrackInfo = false;
		// Every key read here is written by onSaveInstanceState under the same name.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			gotBackgroundTrackInfo = pendingTrack != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is pushed back into the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Work out the initial position in the list
		if (getIntent() != null && savedInstanceState == null) {
			autoPlayTrackIndex = getIntent().getIntExtra("AutoPlayTrack", -1);
			getIntent().getBooleanExtra("fromNotification", false);
		}
		
		// Make sure we don't start playing twice
		pendingFirstTrackStart = false;
		
		// When the manager is idle, the playlist is either requested from it (expandable
		// resources) or built right here from the resource arrays.
		if (!Radio31705_PlaylistManager.isLoadingOrExpanding(this)) {
			// No playlist from the manager, so see whether it can be expanded from resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31705_track_types, R.array.Radio31705_track_files);
			if (playlistExpandable) {
				// We may be able to expand, so try loading an existing file first
				needRefreshAction = true;
				// When showing or fetching track information, load the playlist 
				// immediately; otherwise, require an update once per day, at most
				long maxAge = (!showingTrackInfo && !gotBackgroundTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Static content - use resources directly
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio31705/radio_playlist_146353_130378_31705";
				builder = builder.addTracks(this, R.array.Radio31705_track_files, R.array.Radio31705_track_titles, 
						R.array.Radio31705_track_descriptions, R.array.Radio31705_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, only a fresh instance recomputes the expandable flag; a
			// recreated one keeps the flags it restored.
			if (savedInstanceState == null) {
				// Fresh instance while the PlaylistManager already has a playlist:
				// see whether it needs to expand
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31705_track_types, R.array.Radio31705_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu may not exist yet, in which case startRefreshAnimation only sets
			// refreshSpinning for onCreateOptionsMenu to act on.
			if (Radio31705_PlaylistManager.isExpanding(this)) {
				// PlaylistManager is still running; update the indicator
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, mAdLayout);
			
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take the colour from the toolbar theme instead of an accent.
		applyThemeColors(-1);
    }
	
	/**
	 * The share item is pinned to the action bar when visible and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and an animation requested before the menu
	 * existed starts now. The result comes from the superclass's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. Unhandled ones, including the shuffle items (which change the
	 * mode but leave handled false), go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				handled = true;
				// The list position and playlist state are written before re-expanding, so
				// refreshTrackList can scroll back to the same row afterwards.
				savePlaybackState();
				expandPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				handled = true;
				// This option only reports that there is no current track; it does not move the
				// list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					// Stop is sent as an intent to the service's own class and action, rather than
					// as a direct call.
					Intent songIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(songIntent);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				handled = true;
				// Share text, in order of preference: the service's now-playing title wrapped in
				// listening_to (skipped when it is the no_track text), followed by the stream URI
				// if the item has a public URL; else the local playlist's current item; else
				// listening_to with the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						boolean isRemote = audioItem.hasPublicUrl();
						if (isRemote) {
							String streamUrl = audioItem.uri;
							if (nowPlaying.length() > 0) {
								nowPlaying = nowPlaying + " ";
							}
							nowPlaying = nowPlaying + streamUrl;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem current = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(current);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Play, pause and stop go to the service as intents. Previous and next are sent to the service
	 * only while it plays this playlist; otherwise they just move the local cursor and redraw the
	 * list. The two indicators cycle the shuffle and repeat modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before PLAY, and the intent carries the current
					// index (0 when there is no playlist) and player type 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					songIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					songIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
					startService(songIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The playlist's current repeat mode moves on to the next one
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
				// playlist, it starts from OFF and moves to ONE_TRACK.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, then stores its name
	 * under PLAYLIST_MODE so getShuffleMode returns it next time. A toast appears only for a
	 * non-empty message; the menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: it updates the service and the local playlist, stores the
	 * name under REPEAT_MODE, and toasts only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared Toast is created once and its text
	 * replaced before each show.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * For expandable playlists it refreshes ads and checks the manager's status: EXPANDED
	 * re-expands from resources and returns, and SAVED reloads with a max age of 86,400,000 ms (24
	 * hours).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio31705_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the stored list position current for refreshTrackList.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
        // 'Home' or 'Recents' button was pushed
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The scroll offset is captured only while the info dialog is showing; otherwise the key is
	 * left out and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(R.id.scrollview); // ID of the scrollview in the track info dialog
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
       
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onDestroy() {
		
		// Cancelling the fetch keeps its callback from posting dialogs for an activity that is
		// going away; the service bindings themselves are released in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout mAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, mAdLayout);
	}
	
    
	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress shown
	 * while info is fetched. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dlg = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, clears the pending item, and
				// removes the dialog so the next showDialog(3) builds it again.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dlg = progress;
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}
	
	/**
	 * Id 2 fills the info view from the trackInfo fields; id 3 starts the lookup for pendingTrack,
	 * so every showDialog(3) begins a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id,  dlg);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or missing title is replaced by the no-title string.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					// The artist, album, year, Shoutcast and description sections follow one rule:
					// heading, rule line and text are visible when the field is non-empty, and all
					// three are GONE otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview); // ID of the scrollview in the track info dialog
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; scrolling before layout would have no height to move
								// through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingTrack;
				if (item != null) {
					// Live streams ask StreamInfoTask for Shoutcast data only when the URI differs
					// from lastBadHtml; otherwise basic info is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewErrorHtml(item.uri)) {
							pendingTrack = item;
							StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
								
								@Override
								public void onStreamInfo(final ShoutcastInfo info) {
									showTrackInfoDialog(item, info);
								}
								
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						} else {
							// No value added by asking for the Shoutcast info
							// Report back basic information
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					} else {
						// Other items read their tags from a packaged asset or from the remote
						// URI. The callback ignores the values it receives and calls
						// showTrackInfoDialog with null, so the dialog shows the item's title and
						// description.
						String txt = item.uri;
						pendingTrack = item;
						final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							
							@Override
							public void onTrackInfo(String title, String album, String artist, String year) {
								showTrackInfoDialog(item, null);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								// The playlist folder is prefixed when set: folder "music" and uri
								// "a.mp3" open the asset "music/a.mp3".
								String assetPath = txt;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
								assetTask.execute(afd);
							} catch (IOException e1) {
								e1.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											showTrackInfoDialog(item, null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							pendingTask = remoteTask;
							remoteTask.execute(txt);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Clears the pending references straight away, then posts the UI work: remove the progress
	 * dialog, fill the fields, reset the scroll to the top, and show the info dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With Shoutcast info, the title gains the song title after two line separators, e.g. item
	 * "Station" and song "Tune" give "Station", a blank line, "Tune". A five-line block of status,
	 * listeners, peak, maximum and bitrate is added. Artist, album and year are always blanked
	 * here, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// The comparison with ShoutcastInfo.empty() is by reference.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true for any non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewErrorHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Maps a RingtoneManager type to its display label; any type other than notification, alarm or
	 * ringtone throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int res = 0;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}
	
	/**
	 * The same listener serves both OK and Cancel; it tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title);
		DialogInterface.OnClickListener dlgListener = listener;
		builder.setPositiveButton(android.R.string.ok, dlgListener);
		builder.setNegativeButton(android.R.string.cancel, dlgListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Request codes 1 to 3 match the context menu groups. The sound is set only when the first
	 * result is granted, and the pending request is cleared afterwards in every case, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Set as ringtone
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so try to set sound now
					setAsSoundFromMenu(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Set as notification sound
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so try to set sound now
					setAsSoundFromMenu(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Set as alarm sound
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so try to set sound now
					setAsSoundFromMenu(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * From API 23 on, writing system settings needs its own grant, checked with
	 * Settings.System.canWrite; below that this returns true.
	 */
	private boolean canWriteSettings() {
		// Marshmallow and above requires a separate request for WRITE_SETTINGS permission, regardless of
		// whether the permission is listed in the manifest or not
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= 23) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}
	
	/**
	 * Stores the request, then asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes the request from there; any other
	 * answer or a cancel clears it.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Do nothing
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The second gate is storage permission. If it is granted, the sound is set at once. Otherwise
	 * the user either sees a rationale dialog that then requests the permission, or is asked
	 * directly, and onRequestPermissionsResult finishes using pendingItemIndex.
	 */
	private void requestAndSetSound(final int requestCode, final int itemIndex) {
		// Save the request so we can track it
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Determine if we have permission
		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE); 
		if (permission == PackageManager.PERMISSION_GRANTED) {
			// We already have permission, do the action
			switch (requestCode) {
				case 1:
					setAsSoundFromMenu(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSoundFromMenu(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSoundFromMenu(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clearing here keeps a later permission result from reusing this finished request.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} else {
			// We don't have permission, see if we should explain why
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Radio31705.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Do nothing
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed; ask for the permission directly
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		}
	}
	
	/**
	 * The settings screen's result code is not used; write permission is checked again directly,
	 * and the stored request is resumed or dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestAndSetSound(pendingRequestCode, pendingItemIndex);
					} else {
						// No item to set
					}
				} else {
					// Not allowed
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves the name through the cache service's path and checks that the file exists. It
	 * returns false when there is no cache service or the name is empty.
	 */
	private boolean isFileCached(String fileName) {
		boolean cached = false;
		if (cacheService != null && fileName != null && fileName.length() > 0) {
			File file = new File(cacheService.getPath(fileName));
			cached = file.exists();
		}
		return cached;
	}
	
	/**
	 * groupId is the playlist index carried as the menu item id. External storage must be mounted
	 * read-write; live streams are refused; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type. Each failure path explains itself with a toast.
	 */
	private void setAsSoundFromMenu(int groupId, int type) {
		boolean mountedForWriting = false;
		String state = android.os.Environment.getExternalStorageState();
		if (state != null && !android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) &&
				android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			mountedForWriting = true;
		}
		if (mountedForWriting) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(groupId) ? playlist.getItem(groupId) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String toast = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
					} else {
						// When a TelephonyManager exists and reports PHONE_TYPE_NONE,
						// isNonGsmPhone returns false, so ringtone requests stop here;
						// notification and alarm requests carry on.
						if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					String toast = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist, can't set sound
				String toast = getString(R.string.error_no_playlist);
				Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
			}
		} else {
			String toast = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's two result actions; both branches leave the
	 * UI unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result
			if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED take the manager's shared
	 * playlist with repeat reset to OFF and shuffle taken from preferences. NOT_LOADED triggers an
	 * expansion from resources, and among errors only an expansion error changes the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Just use the loaded playlist; don't expand, because it's already  
				// been expanded and saved
				boolean syncAudioService = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					syncAudioService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Radio31705_PlaylistManager.getLoadedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					// A loaded playlist is written back to the file after rebinding; the EXPANDED
					// branch skips this because the expand request already asks the manager to
					// save.
					savePlaylistFile();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// If we were paused, start blinking
					if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so expand from the resources
				expandPlaylistFromResources();
			} else if ("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncAudioService = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					syncAudioService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Radio31705_PlaylistManager.getLoadedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Stop the "Loading" animation
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws IllegalArgumentException
				// for an unknown name; only ERROR_EXPANDING stops the refresh animation.
				String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							// Can't do anything here
							break;
					}
				}
			}
		}
	}

	/**
	 * Declared with an empty onReceive; onStart does not register it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Asks the manager to load "Radio31705_playlist.json" if it is no older than maxAge; the
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		// Load from the PlaylistManager, if available
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.action.LOAD", null, this, Radio31705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31705_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager's shared slot with an empty playlist carrying the path, id and modes, then
	 * asks the manager to expand it from the four resource arrays and save it. The animation
	 * starts now and stops when EXPANDED or an expansion error is broadcast.
	 */
	private void expandPlaylistFromResources() {
		// Expand now, from the resources
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio31705_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio31705/radio_playlist_146353_130378_31705";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio31705_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31705_track_files);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31705_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31705_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31705_track_types);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31705_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker instance is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Creates the adapter on first use and rebinds it otherwise, then scrolls to the top row saved
	 * under "listIndex". A pending auto-play runs only if the service is stopped, or paused on a
	 * different playlist; e.g. autoPlayTrackIndex 3 while the service is paused on this playlist
	 * does not play, but the index is still cleared.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31705));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}

		// Set the scroll position
		SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
		if (mainPrefs != null) {
			int lastTopItem = mainPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastTopItem);
			}
		}

		// If we are already playing, don't start a new track
		if (playlist != null && audioService != null) {
			boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (autoPlayTrackIndex >= 0) {
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					// Only play if stopped, or paused on a different playlist
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingFirstTrackStart) {
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(0);
				}
			}
			pendingFirstTrackStart = false;
		}
	}

	/**
	 * The shuffle and repeat preferences live in this named file, separate from the activity's own
	 * preferences used for the list position.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins; without one, the mode falls back to the local playlist, then the
	 * service, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			// Fall back to the Playlist or Service
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty: title "Song" with
	 * artist "B" gives "Song (B)", and adding album "A" gives "Song (A, B)". A public URI is
	 * appended after a space; with no title the URI alone is used. The result is always wrapped in
	 * listening_to, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String displayText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.hasPublicUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				title = "";
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;
				}
			}
			displayText = title;
		}
		displayText = getString(R.string.listening_to, displayText);
		return displayText;
	}
	
	/**
	 * The current playlist is put in the manager's shared slot before SAVE, since the intent
	 * itself carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.action.SAVE", null, this, Radio31705_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31705_playlist.json");
		Radio31705_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Stores the top row, the playlist state name and the current index. When no row is completely
	 * visible, findFirstCompletelyVisibleItemPosition returns -1, which is stored as 0.
	 */
	private void savePlaybackState() {
		// Remember the first visible item and the playback state
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				// No item is completely visible; fall back to the top
				firstVisiblePosition = 0;
			}
			SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
			if (listPrefs != null) {
				SharedPreferences.Editor editor = listPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * True only when both sides exist and the service's playlist is the same as the local one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Moves the local cursor and looks the item up through the adapter; without an item or a
	 * service nothing is sent. The playlist is handed to the service with autostart off, PLAY is
	 * sent with the index, and the cached title view is dropped so updatePlaybackUi fetches the
	 * new title.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			// Do this to rebuild the queue
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				songIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
				startService(songIntent);
				trackTitleView = null;
				
				// If the service is not bound yet, the same play intent is used to bind, and the
				// connection callback refreshes the UI; otherwise it is refreshed here.
				if (!serviceBound) {
					serviceBindRequested = true;
	    			bindService(songIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    		} else {
					updatePlaybackUi();
	    		}
			}
		}
	}
	
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blinking and leaves the time visible, so playing or stopping never leaves the view
	 * hidden mid-blink.
	 */
	private void showCurrentTime() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonGsmPhone() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The menu group encodes the action and the item id carries the list position;
	 * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
	 * ringtone also needs isNonGsmPhone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNonGsmPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Pause is shown in place of play only when playback is on and the service plays this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * With a menu item, the action view is expanded and the flag cleared; without one, the flag is
	 * set so onCreateOptionsMenu starts the animation.
	 */
	private void startRefreshAnimation() {
		// Without a menu item yet, remember to start once the menu exists
		boolean needsFlag = true;
		if (refreshItem != null) {
			needsFlag = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		refreshSpinning = needsFlag;
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * The item id is the list position (named groupId here) and the group id selects the action.
	 * An invalid position or an unknown group goes to the superclass; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getItemId();
		if (groupId == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		switch (menuGroup) {
			case 1:
				// Ringtone
				if (ringtoneAllowed) {
					// Sound groups pass two gates in order: write-settings permission first, then
					// storage permission inside requestAndSetSound.
					if (canWriteSettings()) {
						requestAndSetSound(1, groupId);
					} else {
						requestWriteSettingsAndSet(1, groupId);
					}
				}
				break;
			case 2:
				// Notification Sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestAndSetSound(2, groupId);
					} else {
						requestWriteSettingsAndSet(2, groupId);
					}
				}
				break;
			case 3:
				// Alarm Sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestAndSetSound(3, groupId);
					} else {
						requestWriteSettingsAndSet(3, groupId);
					}
				}
				break;
			case 4:
			{
				// Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(groupId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							String toast = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
						}
					} else {
						String toast = getString(R.string.error_no_playlist);
						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6:
				// Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(groupId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						// The progress dialog's onPrepareDialog picks up pendingTrack and starts
						// the fetch.
						showDialog(3); // the pending track continues from here
					}
				}
				break;
			case 11:
			{
				// Download and Play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(groupId);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from RequestCodes,
								// so the system does not merge the play and load intents with
								// earlier ones. The play intent carries the index, player type 3,
								// playlist id, manager prefix and title, plus a nested load intent
								// for the playlist file.
								int code = RequestCodes.next();
								Playlist thisPlaylist = playlist;
								String title = audioItem.title;
								Intent autoplayIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
								autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", groupId);
								autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
								if (thisPlaylist != null) {
									autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", thisPlaylist.id);
								}
								autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31705_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
								}
								Intent loadIntent = Radio31705_PlaylistManager.buildLoadIntent(this, "Radio31705_playlist.json");
								autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pendingPlayIntent = PendingIntent.getService(this, code, autoplayIntent, 0);
								if (pendingPlayIntent != null) {
									// With a bound cache service the download is queued directly;
									// otherwise a DOWNLOAD intent with AUTOPLAY and the play
									// intent starts the service.
									if (cacheService != null) {
										cacheService.queueDownload(audioItem.uri, false, true, pendingPlayIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(downloadIntent);
									}
								} else {
									String toastMsg = getString(R.string.error_unable_to_start_audio_service);
									Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download			
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(groupId);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel Download			
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(groupId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Play or Resume
				playTrackAt(groupId);
				break;
			}
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the current track of the playlist the service is
					// playing.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
					boolean isPlaying = isCurrentTrack && playlist.isCurrentIndex(groupId);
					if (isPlaying) {
						if (audioService != null) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent songIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(songIntent);
						}
					}
				}
				break;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
					boolean isPlaying = isCurrentTrack && playlist.isCurrentIndex(groupId);
					if (isPlaying) {
						if (audioService != null) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent songIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(songIntent);
						}
					}
				}
				break;
			}
			case 18:
			{
				// Reset Progress			
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
					boolean isPlaying = isCurrentTrack && playlist.isCurrentIndex(groupId);
					// Resetting seeks the current track to 0 and zeroes the cached progress for
					// any track; the list redraws when either changed.
					boolean needsUiUpdate = false;
					if (isPlaying) {
						if (audioService != null) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							needsUiUpdate = true;
						}
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(groupId), 0);
							needsUiUpdate = true;
						}
					} else {
						// Not current track, so just set the value in the service
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(groupId), 0);
							needsUiUpdate = true;
						}
					}
					if (needsUiUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete Cache Item			
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(groupId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Without a bound cache service, deletion is requested through a
							// DELETE intent instead.
							Intent msgIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
							startService(msgIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Compares every playlist item's cache entry with the network settings and playback state,
	 * fixing the entries in the background; the result tells onPostExecute whether the list needs
	 * a redraw. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio31705 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowOfflineModeCaching = NetworkState.isCacheAvailable();
            	boolean allowResumeDownloads = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem = isCurrentPlaylist ? (AudioItem)activity.audioService.getCurrentItem(): AudioItem.empty();
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.isReady(uri)) { 
								CacheItem cacheItem = (CacheItem)activity.cacheService.getItem(uri);
								// A preserved entry stays preserved only while offline caching is
								// allowed and its file exists. A DOWNLOADED entry becomes
								// preserved under the same test, or is reset to NONE.
								if (cacheItem.preserved) {
									// Was preserved, but not if offline caching is off 
									// or the file is gone
									boolean preserve = allowOfflineModeCaching && activity.isFileCached(cacheItem.fileName);
									if (!preserve) {
										activity.cacheService.setPreserved(uri, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Preserve it only if offline caching is on and the file exists
									boolean preserve = allowOfflineModeCaching && activity.isFileCached(cacheItem.fileName);
									if (preserve) {
										activity.cacheService.setPreserved(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted when resuming is allowed, except
								// for live streams and items that cannot be downloaded.
								if (allowResumeDownloads && state == CacheItem.CacheState.QUEUED) {
									// Make sure all queued downloads are running
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// See that we are still playing
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							
							// And see if the service is playing that item now
							if (isCurrentPlaylist) {
								// The track the service is on gets STREAMING or PLAYING while
								// playing and PAUSED while paused, so the list shows its
								// indicator.
								if (isCurrentTrack) {
									// Does this item need the Playing or Streaming indicator?
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										}
										needsRefresh = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										needsRefresh = true;
									}
								}
							}
						}
					}					
				} else {
					// Don't check if the current track is in the list or if 
					// it's playing
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isReady(uri)) {
								CacheItem cacheItem = (CacheItem)activity.cacheService.getItem(uri);
								if (cacheItem.preserved) {
									// Was preserved, but not if offline caching is off 
									// or the file is gone
									boolean preserve = allowOfflineModeCaching && activity.isFileCached(cacheItem.fileName);
									if (!preserve) {
										activity.cacheService.setPreserved(uri, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Preserve it only if offline caching is on and the file exists
									boolean preserve = allowOfflineModeCaching && activity.isFileCached(cacheItem.fileName);
									if (preserve) {
										activity.cacheService.setPreserved(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			Boolean result = new Boolean(needsRefresh);
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean)result;
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && needsRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}


	}
	
	/**
	 * Before handing newPlaylist to the service, this keeps its current track and state. If the
	 * service's playlist does not match the local one but is the same as the new one, the
	 * service's index is kept when the new list holds the same item there; otherwise the item is
	 * looked up by identity, then by URI. A different playlist leaves the service untouched.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						// Different playlist; leave the service alone
						return;
					}
					// Same playlist: carry over the current track index
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					// Example: the service is at index 4 on item X, and the new list holds X at
					// index 2, so the lookup finds 2 and the new list's cursor is set to 2. A miss
					// gives -1, and the cursor is left alone.
					if (currentTrackIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						// Look up the service's current item in the new playlist, first by item, then by URI
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrackIndex = newPlaylist.indexOf(item);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Clears the bar and shows "0:00", looking up the bar if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTrackTimeText("0:00");
	}
	
	/**
	 * Also stores the text in statusText, which is saved with the instance state and restored in
	 * onCreate.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	
	private void setTrackTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Polls the service position and reschedules itself every 1000 ms, on the seek bar or the time
	 * view, while the service is playing. A position of -1 shows "0:00", and polling ends once
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String formattedTime = TimeFormatter.format(currentPosition);
						setTrackTimeText(formattedTime);
					} else {
						seekBar.setProgress(currentPosition);
						setTrackTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// No seek bar; only update the time
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						String formattedTime = TimeFormatter.format(currentPosition);
						setTrackTimeText(formattedTime);
					} else {
						setTrackTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31705_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean isDetailActivity() {
    	return false;
    }
	
	/**
	 * With -1, the colour is the text colour of the toolbar theme when that attribute resolves;
	 * otherwise the given accent is used. The play, pause and stop icons are tinted with SRC_IN
	 * and both text views recoloured.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			// Take the color from the toolbar theme
			int dimColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (dimColor != 0) {
				dimColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, dimColor));
				themeColor = dimColor;
			}
		} else {
			themeColor = accentColor;
		}
		
		themeAccentColor = themeColor;
		int dimAccentColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (dimAccentColor != 0) {
			dimAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, dimAccentColor), themeColor);
			themeAccentColor = dimAccentColor;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
		
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbar colour of -1 leaves the controls background as it was; the accent is applied
		// either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Ignores every broadcast while the service is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				// The state extra goes through valueOf, so a missing or unknown name throws.
				// Paused starts blinking; Playing refreshes the UI and stops blinking; Preparing
				// shows the service's title and resets the time; Stopped resets the bar and clears
				// the title unless it is the no_track text.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTrackTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTrackTimeText(TimeFormatter.format(seekPosition));
				} else {
					// No seek bar; only update the time
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setTrackTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				String displayText = null;
				// An empty title shows the no_track text. When the service is stopped, a title
				// arriving while another status is shown becomes blank.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							displayText = "";
						} else {
							displayText = trackTitle;
						}
					} else {
						displayText = trackTitle;
					}
				} else {
					displayText = getString(R.string.no_track);
				}
				setTrackTitle(displayText);
			} else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}

		}
	}
	
	/**
	 * Works only while the service plays this playlist. The title is fetched only when the cached
	 * view is null, which playTrackAt and onStop arrange, and progress polling starts one second
	 * later if the service is playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			boolean hasTrack = audioService.isActive();
			if (hasTrack) {
				if (trackTitleView == null) {
					// No prefetched value
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTrackTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTrackTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTrackTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player mode, then binds AudioService with the START action and player type 3
		// unless bound or already requested, and binds the cache service.
		playbackMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, keeping registrations paired.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new android.content.IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio31705.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updatePlaybackUi();
	}

	
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is neither saving nor expanding it.
		if (playlistExpandable) {
			if (!Radio31705_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and the receiver removals mirror onStart so the next start binds and registers
		// afresh.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again, and the title refetched, after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

}
