/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService tracking downloads for the same rows. On creation the playlist
 * is either built straight from resource arrays or requested from the Radio32084_PlaylistManager
 * service, whose results come back as local broadcasts that install the playlist and hand it to
 * the audio service. Services are bound and three local receivers registered in onStart, and all
 * are released in onStop, so every reference to audioService or audioCacheService must tolerate
 * null between those calls. Playback broadcasts drive the title, the play/pause buttons, the
 * one-second progress timer and the paused blink. A per-row context menu fetches track info into
 * managed dialogs, shares, changes cache state, or walks a permission chain that ends in
 * SetRingtoneService.
 */
package com.mivorio.dev130378.app146353;

import android.Manifest;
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

/**
 * The activity is its own click listener for the inflated control buttons and the item and
 * context-menu listener that refreshTrackList hands to PlaylistAdapter, so row taps and long
 * presses arrive at onItemClick and onCreateContextMenu.
 */
public class Radio32084 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Returned as the analytics activity type and used by getEventName, which lower-cases it and
	 * appends a suffix, giving "radio_event".
	 */
	private static final String EVENT_TYPE = "Radio";

	/**
	 * File name for getPlayerPrefs, where the shuffle and repeat modes are stored; the list scroll
	 * position goes to the separate per-activity preferences from getPreferences.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146353.AudioActivity";
	/**
	 * Playlist file name passed with every load, save and expand request to the playlist manager
	 * and to the load intent built for cached playback.
	 */
	private final static String PLAYLIST_NAME = "Radio32084_playlist.json";

	/**
	 * The group id of a context menu item selects the action in onContextItemSelected, while the
	 * item id carries the row position set in onCreateContextMenu.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;

	/**
	 * Playback and cache groups handled in onContextItemSelected; group 14 shares the PLAY branch.
	 */
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_CACHING = 12;
	private static final int CONTEXT_MENU_GROUP_CACHING_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_FLUSH = 19;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	// permission request codes, also used as the pending request type
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Each value is both the runtime permission request code and the stored pendingRequestType,
	 * and onRequestPermissionsResult and requestStorageForRingtone map 1, 2 and 3 to the ringtone,
	 * notification and alarm types of RingtoneManager.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;

	/**
	 * Result code for the system write-settings screen; onActivityResult uses it to resume a
	 * ringtone request that was waiting on that screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private final static int DIALOG_IDX_TRACK_INFO = 2;
	private final static int DIALOG_IDX_GETTING_TRACK_INFO = 3;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means the app name resource is not resolved yet; onCreate fills it once through AppInfo
	 * and the share paths use it as a fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Together with pendingItemIndex this holds one ringtone request across the write-settings
	 * screen, the rationale dialog and the permission callback; -1 in either means no request, and
	 * every path that finishes or abandons the request resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private PlayerMode playbackMode = PlayerMode.STREAM; // this value is replaced by the preference

	/**
	 * Replaced wholesale when the service turns out to hold an equal playlist on connect, or when
	 * the manager broadcasts a loaded or expanded playlist, so code that keeps a reference to the
	 * old object can go stale.
	 */
	private Playlist playlist;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean refreshEnabled;
	/**
	 * Records a spinner start asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later; also saved across recreation.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	/**
	 * True when the track resources need the playlist manager to expand them; it gates loading,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView timeCurrentView;

	private Toast toast = null;

	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * These fields cache what the track info dialog displays; they are written by the info task
	 * listeners or fillTrackInfo and saved in onSaveInstanceState so the dialog can be rebuilt
	 * after recreation without refetching.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it
	 * with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewBadHtml on the main thread and saved under the "LastBad7Html" key.
	 */
	volatile String lastBad64Html;
	/**
	 * True while the info dialog is on screen; the OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The item whose info is being fetched; it is parcelled into the saved state so a recreated
	 * activity can show the progress dialog and restart the fetch.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Last text pushed to the title view, kept so it can be restored after recreation and compared
	 * with the no-track string when the player stops.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Both colors are replaced by applyToolbarTheme, which onCreate calls at its end.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set on connect and left in place on disconnect; onDestroy and the lifecycle guards are what
	 * clear or bypass it.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBinding = false;

	private CacheLoader cacheLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * These flags are private and never reassigned here, so as initialized only the share entry is
	 * added to the context menu and only the share branch of the menu handler does any work.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	// the current time label is visible during the next blink step
	private boolean timeVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on that thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; whichever of onServiceConnected and
	 * refreshTrackList first has both a playlist and a service plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	// bind the audio player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs after bindService succeeds: it takes the service out of the ServiceBinder
		// reference, refreshes the controls, then reconciles playlists and finally consumes any
		// pending auto-play, which must come last so the service already holds the playlist it is
		// told to play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			//get service
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Only updates anything if the activity's playlist is already the one the service
			// plays; see isPlayingPlaylist.
			syncPlaybackUi();
			// in case the pause event fired before we bound to the service..
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciliation needs both objects; without a playlist yet, the PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED broadcast does this work later through syncServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when isSameAs says it is the same
				// list, so the current index and play state come from the service; a non-empty but
				// different service playlist is left alone, and only an empty or missing one is
				// replaced by the activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// the service might have a different current track index and be playing
						playlist = servicePlaylist;
						// Player type 3 matches the PLAYER_TYPE extra the activity sends when it
						// binds and plays.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// playlist is empty
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Example: launched with AutoPlayTrack 2, playTrackAt(2) runs once here, the index
				// resets to -1 and the return skips the pendingAutoPlay branch so track 0 is not
				// also started.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService field keeps its last reference
			// until onDestroy.
			Radio32084.this.serviceBound = false;
		}
	};

	// bind the cache manager service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Order matters here: the cache service is told its current and preloaded cache files
			// before CacheSyncTask reads item states from it.
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.preload("Radio32084_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the activity's playlist and both services through this back reference
			// from its worker thread.
			cacheTask.radio = Radio32084.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache service field itself keeps its reference; only cacheBound gates the unbind
			// in onStop.
			cacheLoader = null;
		}
	};

	// toggles the current time label while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		// Each tick applies the current flag and then flips it, so starting from false the first
		// tick hides the label and the next shows it; stopBlinking forces the label visible when
		// playback resumes or stops.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Started by syncPlaybackUi while the service plays; each run reads the position and re-posts
	 * itself one second later until the service stops playing, using the seek bar as the posting
	 * view when one is cached and the time label otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has no position, so the label shows
					// "0:00".
					if (seekPosition != -1) {
						// update the progress bar
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						// The progress bar clamps a negative value to its minimum, so -1 shows as
						// an empty bar.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// if we are still playing, re-post this task to keep the timer going
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
				// Without a cached seek bar only the time label is updated and it carries the
				// re-post.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setCurrentTimeText("0:00");
				}

				// if we are still playing, re-post this task to keep the timer going
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Example: EVENT_TYPE "Radio" gives "radio_event".
	 */
	private static String getEventName() {
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio32084_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * After the user returns from the write-settings screen, a granted permission moves a pending
	 * request on to the storage permission step; a refusal drops the pending request. Every
	 * result, ours or not, still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSystemSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						requestStorageForRingtone(pendingRequestType, pendingItemIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				// not our request, let the Activity process it
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling and clearing the info task and pending item here stops a late result from trying
	 * to show a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the screen in a fixed order: controls and list first, then restored state, then the
	 * playlist decision, because the playlist path calls refreshTrackList and
	 * startRefreshProgress, which need the list and the restored refresh flags in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio32084_activity_title);

		// inflate playback controls into the ViewStub from the Activity layout
		ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID as the inflated id, the inflated root keeps the id it has in the
		// radio_controls layout.
		if (playbackControls != null) {
			playbackControls.setLayoutResource(R.layout.radio_controls);
			playbackControls.setInflatedId(View.NO_ID);
			View inflatedView = playbackControls.inflate();
			if (inflatedView == null) {
				// the controls were not displayed
				playbackControls.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if not cached, and all three route their taps to onClick,
		// which tells them apart by view id.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// this should improve performance if the content of the RecyclerView is a fixed size
		this.recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// The app name resource is resolved once, since the field keeps its value for the life of
		// the instance.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// true when track info was showing or being fetched before the restart
		boolean restoringTrackInfo;

		// These keys mirror those written in onSaveInstanceState; restoringTrackInfo also turns
		// true when a fetch was still pending, so the playlist load below can take its no-max-age
		// path.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBad64Html = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restored title text is pushed to the view right away, before any service broadcast
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// refreshSpinning is replayed by onCreateOptionsMenu, which is the first point where
			// the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// Extras are read only on first creation, so a recreated activity does not replay its
		// launch auto-play.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// are we supposed to auto-play?
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// test to see if the PlaylistManager is loading or expanding
		if (!Radio32084_PlaylistManager.isLoadingOrExpanding(this)) {
			// is the playlist expandable?
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio32084_track_types, R.array.Radio32084_track_files);

			// When the manager is idle the activity chooses: an expandable playlist is loaded from
			// its saved file through the manager, while a plain one is built here from the
			// resource arrays and shown at once.
			if (this.playlistExpandable) {
				// force the refresh menu item to be visible
				this.refreshEnabled = true;

				// 86400000 ms is 24 hours, the maximum age of the saved file for a normal start;
				// while track info is being restored the request passes 0 instead.
				if (!showingTrackInfo && !restoringTrackInfo) {
					loadPlaylist(86400000L);
				}
				else {
					loadPlaylist(0L);
				}
			}
			else {
				// The path, modes and id here repeat those in expandPlaylist and must stay in step
				// with them; repeat mode always starts OFF and shuffle comes from getShuffleMode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio32084/radio_playlist_146353_130378_32084";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio32084_track_files, R.array.Radio32084_track_titles,
						R.array.Radio32084_track_descriptions, R.array.Radio32084_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				// Creates the adapter on first call and may start auto-play if the service is
				// already bound.
				refreshTrackList();
			}
		}
		else {
			// While the manager is busy, a fresh start recomputes the flags, but a recreated
			// activity keeps the values restored above; the manager's later broadcast installs the
			// playlist.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio32084_track_types, R.array.Radio32084_track_files);
				this.refreshEnabled = this.playlistExpandable;
			}
			// The spinner started here stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or
			// in onStop.
			if (Radio32084_PlaylistManager.isExpanding(this)) {
				// we are expanding a playlist
				// show progress
				startRefreshProgress();
			}
		}

		// make sure we use the music stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded in lastRotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause so refreshTrackList can scroll back to the saved row.
		this.savePlaybackPosition();
		this.retainingInstance = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshEnabled) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshProgress();
			}
		}
		else {
			// Nulling the reference keeps startRefreshProgress from touching an item that is no
			// longer in the menu.
			this.refreshMenuItem = null; // in case this is from a configuration change
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder trackInfoBuilder;
		switch (id) {
		case DIALOG_IDX_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			trackInfoBuilder = new AlertDialog.Builder(this);
			trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
			trackInfoBuilder.setView(this.trackInfoView);
			trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both dismissing with OK and cancelling clear the flag, so a later save does
					// not restore a closed dialog.
					showingTrackInfo = false;
				}
			});
			trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = trackInfoBuilder.create();
			break;
		case DIALOG_IDX_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the fetch and removes the dialog, so
					// the next showDialog builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_IDX_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_IDX_TRACK_INFO:
			// update the dialog from the cache if already initialized
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty cached title shows the no-title string instead.
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections all follow one rule: a
				// non-empty value shows its heading, divider line and text, while a null or empty
				// value hides all three.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(this.trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// Posting waits until the ScrollView has laid out its content, so the
						// scroll offset saved before recreation can be applied.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_IDX_GETTING_TRACK_INFO:
			// Picks a fetch by item kind: a live stream uses StreamInfoTask when isNewBadHtml
			// allows, otherwise shows empty stream info at once; an asset uses AssetInfoTask on
			// its file descriptor; any other item uses RemoteInfoTask on its uri.
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// isNewBadHtml is true only for a non-null uri different from lastBad64Html,
					// so a uri equal to that value skips the network request.
					if (isNewBadHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(ShoutcastInfo info) {
								showStreamInfo(trackItem, info);
							}
						});
						// Stored so cancelling the progress dialog can reach the task.
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {trackItem.uri});
						return;
					}
					showStreamInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackItem = trackItem;
				// Shared by the asset and remote fetches: it clears the fetch state, swaps the
				// progress dialog for the info dialog, falls back to the playlist title when the
				// fetched one is null or empty, takes the description from the item and resets the
				// scroll position.
				TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_IDX_GETTING_TRACK_INFO);
						trackInfoTitle = (title != null && title.length() > 0 ? title : trackItem.title);
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_IDX_TRACK_INFO);
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					this.trackInfoTask = assetInfoTask;
					try {
						String fileName = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or
						// empty folder leaves the bare file name.
						String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					}
					catch (IOException e) {
						// When the asset cannot be opened, the dialog falls back to what the
						// playlist itself knows: the item's title and description, with the other
						// fields empty.
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							// show what the playlist knows about the track
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_IDX_GETTING_TRACK_INFO);
									fillTrackInfo(trackItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_IDX_TRACK_INFO);
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
				this.trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] {trackItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// a later handler pass instead of inside this prepare call.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_IDX_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerMode(this);
		// The START action with player type 3 goes in the bind intent, and BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			this.bindService(startServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			// Playback broadcasts from the audio service, handled by AudioServiceReceiver.
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, receiverFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, receiverFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			// Playlist manager results, handled by PlaylistManagerReceiver.
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, receiverFilter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			// should we reload the playlist?
			AdHelper.refresh();
			PlaylistStatus status = Radio32084_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBad64Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshEnabled);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio32084_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null title view makes the next syncPlaybackUi push the service's now-playing text
		// again, because it sets the title only when this reference is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			// change the color of the music controls
			LinearLayout llc = (LinearLayout) findViewById(R.id.music_controls);
			if (llc != null) {
				llc.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(foregroundColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved first because the expanded playlist replaces the
			// adapter's data.
			savePlaybackPosition();
			expandPlaylist();
			// analytics values; no event is reported
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else {
				isHandled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else {
				isHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else {
				isHandled = false;
			}
			break;
		case R.id.share:
		{
			// Example: with an active service playing "Morning Show" from an item with a public
			// url, the text is the listening_to string formatted with "Morning Show", a space and
			// the uri; with only a current playlist item, buildNowPlayingText supplies it; with
			// neither, the app name is used.
			String announcement = "";
			if (audioService != null && audioService.isActive()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
					announcement = getString(R.string.listening_to, trackName);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.hasPublicUrl()) {
					if (announcement.length() > 0) {
						announcement += " ";
					}
					announcement += trackItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				announcement = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (announcement.length() == 0) {
				announcement = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, announcement);
			startActivity(sendIntent);
		}
			break;
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			// The mode is set on both playlists and stored, but isHandled stays false so the
			// superclass also sees the item.
			setShuffleMode(shuffleMode, null);
			isHandled = false;
		}
			break;
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			isHandled = false;
		}
			break;
		case R.id.stop:
			if (audioService != null) {
				// stop the service
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			isHandled = false;
		}
		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View sender) {
		if (sender == null) {
			return;
		}
		int viewId = sender.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// The activity's playlist is pushed into the service before the play intent, so
				// the index in the intent refers to this list.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				// publish an extra with the index of the selected track
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play intent asks for index 0.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				// analytics values; no event is reported
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				// stop the service
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				// send the intent to previous track to the audioService
				Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevTrackIntent);
			}
			else if (playlist != null) {
				// select the previous track so it will start if playback is resumed
				playlist.previous();
				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				// send the intent to next track to the audioService
				Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextTrackIntent);
			}
			else if (playlist != null) {
				// select the next track so it will start if playback is resumed
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Each tap flips the shuffle mode returned by getShuffleMode().
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The playlist's current mode, or OFF without a playlist, moves to the next in the cycle.
			Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS goes
			// back to OFF, each with its own toast.
			switch (oldRepeatMode) {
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case RINGTONE_TYPE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled;

		int itemPosition = aItem.getItemId();
		if (itemPosition != -1) {
			handled = true;
			int groupId = aItem.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_GROUP_TRACK_INFO: {
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(itemPosition);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// The live-stream check that decides how to fetch happens in
							// onPrepareDialog, which showDialog triggers.
							this.pendingTrackItem = trackItem;
							this.showDialog(DIALOG_IDX_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_RINGTONE: {
					// Setting a sound is a chain: write-settings permission first, then storage
					// permission in requestStorageForRingtone, and only then setRingtone.
					if (this.ringtoneAllowed) {
						if (this.canWriteSystemSettings()) {
							requestStorageForRingtone(RINGTONE_TYPE_RINGTONE, itemPosition);
						} else {
							requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, itemPosition);
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_NOTIFICATION: {
					if (this.notificationAllowed) {
						if (this.canWriteSystemSettings()) {
							requestStorageForRingtone(RINGTONE_TYPE_NOTIFICATION, itemPosition);
						} else {
							requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, itemPosition);
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_ALARM: {
					if (this.alarmAllowed) {
						if (this.canWriteSystemSettings()) {
							requestStorageForRingtone(RINGTONE_TYPE_ALARM, itemPosition);
						} else {
							requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, itemPosition);
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_SHARE: {
					// The share text is built from the selected row rather than from whatever is
					// playing.
					if (this.shareAllowed) {
						Intent sendIntent = null;
						int messageId = 0;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(itemPosition);
							if (trackItem != null) {
								String announcement = buildNowPlayingText(trackItem);
								if (announcement.length() == 0) {
									announcement = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, announcement);
							}
							else {
								messageId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageId = R.string.error_no_playlist;
						}
						if (sendIntent != null) {
							// let the intent chooser display any errors
							startActivity(sendIntent);
						}
						else {
							if (messageId != 0) {
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_PLAY_CACHE: {
					// Only downloadable, non-live items qualify: a deferred PLAY intent with
					// index, player type, playlist id, manager prefix and title is wrapped in a
					// PendingIntent that the cache service fires after the download, together with
					// a second PendingIntent that loads the playlist file first.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemPosition);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							// set the playlist, the index, and start playing
							int requestCode = RequestCodes.next();
							Playlist trackPlaylist = playlist;
							String mediaName = trackItem.title;

							Intent startIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
							startIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", itemPosition);
							startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
							if (trackPlaylist != null) {
								startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", trackPlaylist.id);
							}
							startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio32084_PlaylistManager.getActionPrefix());

							if (mediaName != null && !mediaName.isEmpty()) {
								startIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", mediaName);
							}

							// the PlaylistManager loads the playlist before playback starts
							Intent playlistLoadIntent = Radio32084_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
							startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

							PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
							if (startPendingIntent != null) {
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD command carries the same auto-play
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(trackItem.uri, false, true, startPendingIntent);
								}
								else {
									// download and auto-play
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", startPendingIntent);
									startService(downloadIntent);
								}
								// analytics values; no event is reported
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Group 14 falls through and behaves exactly like PLAY.
				case 14:
				case CONTEXT_MENU_GROUP_PLAY: {
					playTrackAt(itemPosition);
					// analytics values; no event is reported
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_GROUP_PAUSE: {
					// Pause and stop act only when this row is the current track of the very
					// playlist the service is playing; any other row is ignored.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// pause the service if this item is playing
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_STOP: {
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_RESET: {
					// The current track is rewound with seekTo(0) and its cached progress zeroed;
					// another row only has its cached progress zeroed, which needs a bound cache
					// service. The list is redrawn only when something was reset.
					if (audioService != null && this.playlist != null) {
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
							// stop the service if this item is playing/paused
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(itemPosition), 0);
							}
							reset = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(itemPosition), 0);
							reset = true;
						}

						if (reset) {
							// refresh the adapter
							RecyclerView.Adapter mAdapter = this.recyclerView.getAdapter();
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_FLUSH: {
					// Deletes the cached file through the bound cache service, or through a DELETE
					// command when it is not bound.
					if (this.playlist != null) {
						AudioItem cancelItem = this.playlist.getItem(itemPosition);
						if (cancelItem != null) {
							if (audioCacheService != null) {
								// flush the file from the disk
								audioCacheService.deleteCachedFile(cancelItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", cancelItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_CACHING: {
					// Live streams and non-downloadable items are never queued; the command
					// fallback passes AUTOPLAY false so the download only caches.
					if (this.playlist != null) {
						AudioItem queueItem = this.playlist.getItem(itemPosition);
						if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(queueItem.uri);
							}
							else {
								// start downloading the file to disk
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", queueItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_CACHING_CANCEL: {
					// Cancelling needs the bound cache service; there is no command fallback.
					if (this.playlist != null && audioCacheService != null) {
						// cancel downloading the file to disk
						AudioItem cancelItem = this.playlist.getItem(itemPosition);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(aItem);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(aItem);
		}
		return handled;
	}

	// monitor the audio player service for state changes
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist. The
		 * STATE extra must be the name of a PlaybackState constant, since valueOf throws for
		 * anything else.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
				// Preparing shows the new title and zeroes progress, Stopped clears progress and
				// title, Playing restarts the timer through syncPlaybackUi, and Paused starts the
				// blink; every branch except Paused stops the blink.
				switch (audioServiceState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						// The title is cleared only if it does not already show the no-track
						// string.
						if (Radio32084.this.statusText != null
								&& !Radio32084.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// the progress updater will be started by syncPlaybackUi()
						syncPlaybackUi();

						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Each state change redraws the list so the rows can show the new play state.
				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				// update the progress bar
				int seekPosition;
				// The seek bar is updated only when cached; the time label is updated either way.
				if (Radio32084.this.seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					Radio32084.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String track = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; a text arriving while the
				// player is stopped is blanked unless the title already reads no-track.
				if (track == null || track.length() == 0) {
					track = getString(R.string.no_track);
				}
				else if (Radio32084.this.audioService != null) {
					// a stopped player keeps the title cleared
					if (Radio32084.this.audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							track = "";
						}
					}
				}
				Radio32084.this.setTrackTitle(track);
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				// Errors are shown in the title line, replacing the track name.
				if (errorMessage != null) {
					Radio32084.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// if there was a playlist loaded from disk just use it
			// if the playlist is expandable but not found it should be expanded

			if ("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist: true when the service has none or holds the same one.
				boolean audioServiceUsingActivityPlaylist = Radio32084.this.audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Also read before the replacement, so the new playlist inherits the old one's
				// shuffle mode, or the service's, or SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio32084_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					Radio32084.this.playlist = loadedPlaylist;
					Radio32084.this.playlist.repeatMode = repeatMode;
					Radio32084.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio32084.this.playlist);

					refreshTrackList();
					// Saving after a load stores the playlist with the modes just applied.
					savePlaylist();
					if (audioServiceUsingActivityPlaylist) {
						Radio32084.this.audioService.setPlaylist(Radio32084.this.playlist);
						Radio32084.this.audioService.playerType = 3;
					}
					syncPlaybackUi();
					// in case the pause event fired before the playlist was loaded
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServiceUsingActivityPlaylist = Radio32084.this.audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio32084_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Radio32084.this.playlist = expandedPlaylist;
					Radio32084.this.playlist.repeatMode = repeatMode;
					Radio32084.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio32084.this.playlist);

					refreshTrackList();

					if (audioServiceUsingActivityPlaylist) {
						Radio32084.this.audioService.setPlaylist(Radio32084.this.playlist);
						Radio32084.this.audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name; only an expansion error stops
				// the spinner.
				String error = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a worker thread after the cache service connects and reconciles each row's cache
	 * state with the files on disk and with the player; it returns whether anything changed so
	 * onPostExecute can redraw the list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio32084 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.radio.playlist;
			boolean refreshAvailable = false;

			// Without a bound cache service there is nothing to reconcile and the result is false.
			if (playlist != null && this.radio.audioCacheService != null) {
				boolean cacheFolderAvailable = NetworkState.isCacheAvailable();
				boolean downloadingAllowed = NetworkState.isDownloadAllowed();

				// With a bound player each item goes through file checks, starts a queued download
				// when allowed, marks a PLAYING or STREAMING entry that is not the current track
				// as STOPPED, and finally sets the current track to STREAMING, PLAYING or PAUSED
				// from the service.
				if (this.radio.audioService != null) {
					// find the playing item
					boolean playlistIsPlaying = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
					// When the service plays another playlist the comparison runs against an empty
					// placeholder item.
					AudioItem playingItem = (playlistIsPlaying ? this.radio.audioService.getCurrentItem() : AudioItem.empty());

					int playlistSize = this.radio.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = this.radio.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);

							if (this.radio.audioCacheService.isReady(fromUri)) {
								CacheItem cacheItem = this.radio.audioCacheService.getItem(fromUri);

								// A preserved entry loses that mark when the cache folder or its
								// file is gone; a DOWNLOADED entry becomes preserved if its file
								// exists, otherwise it is reset to NONE.
								if (cacheItem.preserved) {
									if (!(cacheFolderAvailable && this.radio.isCacheFileAvailable(cacheItem.fileName))) {
										this.radio.audioCacheService.setPreserved(fromUri, false);
										refreshAvailable = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheFolderAvailable && this.radio.isCacheFileAvailable(cacheItem.fileName)) {
										this.radio.audioCacheService.setPreserved(fromUri, true);
									}
									else {
										this.radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									refreshAvailable = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.radio.audioCacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistIsPlaying || !isPlayingItem)) {
									this.radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									refreshAvailable = true;
								}
							}

							if (playlistIsPlaying && isPlayingItem) {
								if (this.radio.audioService.isPlaying()) {
									if (this.radio.audioService.isStreaming()) {
										this.radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else {
										this.radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// state and does not mark the list as changed.
									if (!this.radio.audioService.isPaused()) {
										continue;
									}
									this.radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								}
								refreshAvailable = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the file checks run; continue skips entries that
					// need no change so they do not trigger a redraw.
					int playlistSize = this.radio.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = this.radio.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (this.radio.audioCacheService.isReady(fromUri)) {
								CacheItem cacheItem = this.radio.audioCacheService.getItem(fromUri);

								if (cacheItem.preserved) {
									if (cacheFolderAvailable && this.radio.isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.radio.audioCacheService.setPreserved(fromUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheFolderAvailable && this.radio.isCacheFileAvailable(cacheItem.fileName)) {
										this.radio.audioCacheService.setPreserved(fromUri, true);
									}
									else {
										this.radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								refreshAvailable = true;
							}
						}
					}
				}
			}
			else if (this.radio.playlist != null) {
				AudioCacheService service = this.radio.audioCacheService;
			}

			// Boxed so the raw AsyncTask can hand it to onPostExecute.
			return new Boolean(refreshAvailable);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshAvailable = (Boolean) result;
			if (!isCancelled() && refreshAvailable && this.radio.recyclerView != null) {
				// update the list
				RecyclerView.Adapter mAdapter = this.radio.recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		// analytics values; no event is reported
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && hasCellularService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both exist and isSameAs matches the activity's playlist with the
		// service's.
		boolean isPlayingPlaylist = audioService != null && this.playlist != null
				&& this.playlist.isSameAs(audioService.getPlaylist());
		return isPlayingPlaylist;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The playlist's mode is used, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The mode goes to the activity's playlist and to the service's playlist, then is stored under
	 * PLAYLIST_MODE with a synchronous commit; the toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter while the activity's playlist field is set
		// directly; the name is stored under REPEAT_MODE.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private boolean canWriteSystemSettings() {
		// From API 23 writing system settings needs a runtime grant; earlier versions have no such
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true; // permission granted by default here
	}

	private boolean hasCellularService() {
		// true when the device has a phone radio
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasCellularAccess = (mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasCellularAccess;
	}

	private boolean isCacheFileAvailable(String fileName) {
		// Needs a bound cache service and a non-empty name; the file path comes from the cache
		// service. Called from CacheSyncTask on its worker thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		// The request is stored before the dialog; OK opens the system write-settings screen with
		// result code 50 so onActivityResult can continue, while the negative button or cancel
		// drops it.
		this.pendingRequestType = requestType;
		this.pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
						Radio32084.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Radio32084.this.pendingRequestType = -1;
						Radio32084.this.pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio32084.this.pendingRequestType = -1;
				Radio32084.this.pendingItemIndex = -1;
			}
		});
	}

	private void requestStorageForRingtone(int requestType, int itemIndex) {
		// Records the request, then either asks for storage permission, with a rationale dialog
		// when the system advises one, using the request type as the permission request code, or
		// calls setRingtone at once when permission is already held.
		this.pendingRequestType = requestType;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explanation = getString(R.string.file_save_permission_request);
				showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio32084.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio32084.this.pendingRequestType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								Radio32084.this.pendingRequestType = -1;
								Radio32084.this.pendingItemIndex = -1;
								break;
							}
							default: {
								Radio32084.this.pendingRequestType = -1;
								Radio32084.this.pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio32084.this.pendingRequestType = -1;
						Radio32084.this.pendingItemIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else {
			switch (requestType) {
				case RINGTONE_TYPE_RINGTONE: {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case RINGTONE_TYPE_NOTIFICATION: {
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case RINGTONE_TYPE_ALARM: {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			// we already have permission, the ringtone has been requested
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	private void setRingtone(int trackIndex, int type) {
		// Refuses in this order: no mounted external storage, no playlist, an invalid index, a
		// live stream, or the ringtone type without a phone radio; otherwise SetRingtoneService
		// receives the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem trackItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager types used here.
						String unSupportedRingTone = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, unSupportedRingTone, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String noSdCard = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, noSdCard, Toast.LENGTH_LONG).show();
		}
	}

	private String buildNowPlayingText(AudioItem trackItem) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
		// followed by a space and the uri when the item has a public url; an item without a title
		// yields its uri, and a null item an empty string. The result is always wrapped in the
		// listening_to string.
		String announcement = "";

		if (trackItem != null) {
			String trackName = trackItem.title;
			if (trackName != null && trackName.length() > 0) {
				String trackArtist = trackItem.artist;
				String trackAlbum = trackItem.album;
				String trackYear = trackItem.year;

				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += trackArtist;
						if (hasAlbum) {
							trackName += ", " + trackAlbum;
						}
						if (hasYear) {
							trackName += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						trackName += trackAlbum;
						if (hasYear) {
							trackName += ", " + trackYear;
						}
					}
					else if (hasYear) {
						trackName += trackYear;
					}
					trackName += ")";
				}

				if (trackItem.hasPublicUrl()) {
					announcement = (trackName.length() > 0 ? trackName + " " : trackName) + trackItem.uri;
				}
				else {
					announcement = trackName;
				}
			}
			else {
				if (trackItem.uri != null && trackItem.uri.length() > 0) {
					announcement = trackItem.uri;
				}
			}
		}

		announcement = getString(R.string.listening_to, announcement);
		return announcement;
	}

	private void savePlaybackPosition() {
		// save the position of the list
		if (this.layoutManager != null) {
			int topRowPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topRowPosition == -1) {
				topRowPosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", topRowPosition);
					if (this.playlist != null) {
						// store the current playback state to prefs in order to sync up when we restore the UI
						prefsEditor.putString("playerState", this.playlist.state.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String statusText) {
		// The text is recorded even when the view is not found yet.
		this.statusText = statusText; // save the newest pushed text for when the activity is reused

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	private void expandPlaylist() {
		// Seeds the manager with an unexpanded playlist built like the one in onCreate, then asks
		// it to expand from the resource arrays and save the result; the outcome arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent expanderIntent = new Intent("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio32084_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio32084/radio_playlist_146353_130378_32084";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio32084_PlaylistManager.setCurrentPlaylist(builder.build());

		expanderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32084_track_files);
		expanderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32084_track_titles);
		expanderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32084_track_descriptions);
		expanderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32084_track_types);
		expanderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		expanderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);

		// indicate that we are expanding the list
		startRefreshProgress();
	}

	private void refreshTrackList() {
		// The adapter is created once with this activity as its listeners and later only given the
		// new playlist. After scrolling back to the saved row, a pending auto-play starts only if
		// the service is stopped, or paused on another playlist; the auto-play index is consumed
		// either way.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32084);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// restore the position of the list
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int topRowPosition = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(topRowPosition);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// With no auto-play pending there is nothing more to do.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private void startRefreshProgress() {
		// With the menu item available the spinner starts now; otherwise the flag lets
		// onCreateOptionsMenu start it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			// start once the menu item is available
			refreshSpinning = true;
		}
	}

	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	private void loadPlaylist(long staleness) {
		// staleness is the maximum age in milliseconds the manager accepts for the saved playlist
		// file.
		Intent loaderIntent = new Intent("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.action.LOAD", null, this, Radio32084_PlaylistManager.class);
		loaderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		loaderIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
		startService(loaderIntent);
	}

	private void savePlaylist() {
		// The manager's current playlist is set to this activity's before SAVE is sent, since that
		// is what the manager writes.
		Intent saverIntent = new Intent("com.mivorio.dev130378.app146353.Radio32084.PlaylistManager.action.SAVE", null, this, Radio32084_PlaylistManager.class);
		saverIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Radio32084_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saverIntent);
	}

	// points the audio service at the given playlist, keeping its current track when possible
	private void syncServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(playlist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						// the index is bad, find the new index
						AudioItem serviceTrack = this.audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackIndex = playlist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.state = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	private void applyToolbarTheme(int foregroundColor) {
		// -1 takes the primary color from the toolbar theme's text color; the accent falls back to
		// the primary color when no theme attribute resolves. Play, pause and stop are tinted and
		// both labels recolored.
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.primaryColor = foregroundColor;
		}

		this.accentColor = primaryColor;
		int accentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (accentTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentTheme), primaryColor);
		}

		// change the color of the music controls
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrackAt(int position) {
		// The index is set even when the service is missing, so the selection still moves;
		// playback needs both an adapter item at that position and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// start playing by sending the service an Intent to launch it
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null ? adapter.getItem(position) : null);
		if (selectedItem != null && audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);

			// publish an extra with the index of the selected track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the cached title view makes syncPlaybackUi write the new now-playing text.
			trackTitleView = null;
			// When not bound, the play intent is also used to bind, and onServiceConnected then
			// syncs the controls instead of this method.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	private void syncPlaybackUi() {
		// Acts only when the service is playing this playlist. An active service restarts the
		// one-second progress timer while it plays; an inactive one shows "0:00".
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// update the text labels and (re-)start the play progress timer
				if (this.trackTitleView == null) {
					this.setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause only while playing this activity's
		// playlist.
		boolean showPause = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time label, which is left visible so a paused state never leaves it
		// hidden.
		if (this.blinkHelper != null && this.timeCurrentView != null) {
			this.blinkHelper.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// This is the only place the seek bar field is looked up; onStop clears it again.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String timeText) {
		// The label is looked up lazily, so calls made before the controls are inflated do
		// nothing.
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other throws
		// IllegalArgumentException.
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private boolean isNewBadHtml(String latestHtml) {
		// A null uri gives false, and so does one equal to lastBad64Html.
		boolean isNew = (latestHtml != null && !latestHtml.equals(this.lastBad64Html));
		return isNew;
	}

	// fills the track info fields from the item and the stream metadata, if any
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Metadata counts only when present and not the empty() instance, compared by identity.
		// Example: item "Station" with song "Tune" gives a title of "Station", a blank line, then
		// "Tune"; the stream text lists status, listeners, peak, maximum and bitrate on separate
		// lines. Artist, album and year are blanked so their sections hide.
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch state is cleared immediately, while the dialog swap is posted to the handler
		// so it runs on the thread that owns the dialogs.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_IDX_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_IDX_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message) {
		// A single Toast is reused, so a rapid series of mode changes replaces its text rather
		// than queuing several toasts.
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
}
