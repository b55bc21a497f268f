/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService and a background CacheSyncTask keep each row's cache and
 * playback state current. When the track resources need expanding, the playlist comes from
 * Radio31697_PlaylistManager: the activity starts that service with LOAD, SAVE or EXPAND intents,
 * and the PlaylistManagerReceiver adopts the finished playlist and reconciles it with the one the
 * audio service holds. Otherwise the playlist is built directly from resource arrays. onStart
 * binds both services and registers three local receivers, and onStop undoes all of it. Playback
 * commands go to the service as started intents, and its STATE_CHANGED, POSITION_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED broadcasts update the control bar. Context menu entries show track info
 * through two managed dialogs (progress id 3, then info id 2), share, download, or set a track as
 * a sound after a two-step permission flow.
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
 * Acts as its own click listener for the control buttons and hands itself to PlaylistAdapter in
 * refreshList as both the row click and the context menu listener, so onItemClick and
 * onCreateContextMenu are called by that adapter.
 */
public class Radio31697 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set back to null only in onDestroy, so it
	 * can be null before the first bind completes; nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it; onStart binds again only
	 * while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created and started each time the cache service connects, and cancelled in onStop so it
	 * stops reading this activity's fields once the services are unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog(2) and read by onPrepareDialog to fill the info dialog, and by
	 * onSaveInstanceState to record its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo fields hold what dialog 2 displays. They are filled by the TrackInfoTask
	 * listener or setTrackInfo, saved in the instance state and restored in onCreate, so the
	 * dialog can be rebuilt after recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads it,
	 * and a non-null value in the saved state makes onCreate treat the dialog as still showing.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is kept so that cancelling the progress dialog, or onDestroy, can
	 * cancel it, and it is cleared when its result arrives.
	 */
	TrackInfoTask trackInfoTask;

	// Stream uri for which the stream info is not requested again.
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager. It picks the LOAD
	 * and EXPAND path in onCreate, onRestart and onStop instead of building the playlist locally.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0. onCreate sets it to
	 * false, and it is cleared again after each auto-play attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only after onCreateOptionsMenu runs with needRefreshAction true. Until then
	 * showRefreshAction cannot expand it and records the request in startProgressWhenReady
	 * instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Deferred request to show the refresh progress; onCreateOptionsMenu replays it once the menu
	 * item exists, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader pendingAdapter;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 marks the app name string as not yet resolved; onCreate looks it up once, and the share
	 * actions use it as fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Set together with pendingPermissionTrack while a sound request waits for a permission grant.
	 * The type is the context menu group (1 ringtone, 2 notification, 3 alarm), which is also used
	 * as the permission request code; -1 in both fields means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode playbackType = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queuing behind it.
	 */
	private Toast toast = null;

	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;

	/**
	 * audioBindRequested stops onStart and playTrack from calling bindService again while a bind
	 * is still outstanding. onStop resets both flags after unbinding, so the next onStart binds
	 * afresh.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;

	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them; as initialised here the share entry is enabled and the three sound entries are
	 * not.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, which is the main thread. Task callbacks
	 * post dialog changes through it so that they run on that thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
	 * consumed once, either when the service connects or in refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Name of the playlist file that the playlist manager loads, saves and expands into; the same
	 * name is passed on every manager request.
	 */
	private static final String FILENAME = "Radio31697_playlist.json";
	/**
	 * Used as the path of each playlist this class builds, both in onCreate and in expandPlaylist.
	 */
	private static final String KEY = "Radio31697/radio_playlist_146353_130378_31697";

	/**
	 * CACHE_FILENAME is made the cache service's current file and CACHE_KEY is preloaded when the
	 * cache service connects.
	 */
	private static final String CACHE_KEY = "Radio31697_cache.dat";
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Extra names read from the launching intent in onCreate.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READLY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	// Keep track of the fact that the track info is being displayed.
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * The string value only needs to match between onSaveInstanceState and onCreate, which both
	 * use this constant.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";

	// For remembering the state of track info dialog.
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Adopts the bound AudioService, shares one playlist object with it, and then runs any pending
	 * auto-play. The UI can only reflect service state after this callback, so updatePlaybackUi
	 * runs here first.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// audioService can still be null after this line, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			updatePlaybackUi();
			// A paused service still playing this playlist is shown by blinking the current time,
			// the same as a Paused state broadcast would do.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Three cases. If the service holds a non-empty playlist that is the same list, the
			// activity adopts the service's object so both share one index and state. If the
			// service holds a different non-empty list, neither side changes. If it holds nothing
			// or an empty list, the activity's playlist is given to the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Swapping in the service's object also requires pointing the adapter at it,
					// or the rows would keep showing the old copy's current track.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track from the intent wins over autoPlayPending; the early return
				// skips the track-0 fallback, and both requests are cleared so they do not repeat
				// on a later reconnect.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; the audioService reference stays until onDestroy, so
			// the null checks elsewhere do not detect a lost connection.
			audioServiceBound = false;
		}

	};

	/**
	 * On connection, points the cache service at its data file, preloads it, and then starts
	 * CacheSyncTask. The task relies on audioCacheService being set, so it has to start after the
	 * assignment.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent(CACHE_FILENAME);
			audioCacheService.preload(CACHE_KEY);
			// A new task is created per connection because an AsyncTask can only be executed once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio31697.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the pending adapter as well, since it belongs to the lost connection.
			pendingAdapter = null;
		}

	};

	// Toggles the visibility of the current time while blinking.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text and reschedules itself every 1000 ms for as long as the
	 * service reports playing, so the loop ends by itself at pause or stop. A position of -1 means
	 * unknown and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// seekBar is only looked up in the Stopped broadcast handler and is cleared in
				// onStop, so this branch runs only after such a broadcast; otherwise only the time
				// text updates.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio31697.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar the loop is posted on the time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio31697.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Evaluates to "radio_event": "Radio" lowercased gives "radio", and "_event" is appended.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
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
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31697_activity_title);
	}

	/**
	 * Candidate parent activity class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode comes from the playlist, then the service, then the saved preference, and
		// defaults to SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			// Reached only when neither the playlist nor the service exists. The saved name is
			// written by setShuffleMode as mode.name(), so valueOf maps it back; a name that is
			// not a ShuffleMode constant would throw IllegalArgumentException.
			String savedMode = getPreferences2().getString("PLAYLIST_MODE", null);
			mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Builds the controls, restores dialog and refresh state from the bundle, then either asks the
	 * playlist manager for the playlist or builds it from resources. The services are bound later
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31697_activity_title);

		// Replaces the stub with the radio control bar; NO_ID lets the inflated root keep the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// If inflation produced nothing, the stub is hidden so no empty space is left.
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
		// pattern, so whichever runs first fills the fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// No null check is made here, and later code calls recyclerView.getAdapter() relying on
		// this lookup succeeding.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean showingInfo = false;
		// Restores what onSaveInstanceState wrote. The local showingInfo also counts an
		// in-progress info fetch, so the playlist load below passes a max age of 0 when either
		// dialog was up.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item means the progress dialog was showing, which counts the same as
			// showing the info dialog.
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READLY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The intent extras are read only on a fresh start, so a recreated activity does not
		// repeat the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// The playlist is set up here only when the manager is not already loading or expanding.
		// If it is busy, the result will arrive through the PlaylistManagerReceiver that onStart
		// registers.
		if (!Radio31697_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31697_track_types, R.array.Radio31697_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86400000 ms, which is 86400000 / 3600000 = 24 hours, or 0 while track
				// info is shown.
				loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
			} else {
				// Non-expandable tracks are built straight from the four parallel resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio31697_track_files,
						R.array.Radio31697_track_titles,
						R.array.Radio31697_track_descriptions,
						R.array.Radio31697_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On recreation the expandable and refresh flags came from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31697_track_types, R.array.Radio31697_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets the refresh progress indicator back.
			if (Radio31697_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys control the music stream while this activity has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded when a default display is available.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to resolve the color from the toolbar theme attribute.
		applyThemeColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch color; in that case the control bar background is left alone and only
		// the theme color is applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(themeColor);
	}

	private void applyThemeColor(int themeColor) {
		// -1 is the sentinel for "resolve from the theme". If the toolbar_theme attribute does not
		// resolve, this.themeColor keeps its previous value and is applied as it stands.
		if (themeColor == -1) {
			int attrResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		// The accent defaults to the theme color and is replaced by the themed accent when the
		// attribute resolves.
		themeAccentColor = this.themeColor;
		int attrResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrResId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), this.themeColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so they take the theme color while
		// keeping their shape.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackNameText = (TextView) findViewById(R.id.track_title);
		if (trackNameText != null) {
			trackNameText.setTextColor(this.themeColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.themeColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Control bar and indicator clicks. Play, pause and stop need a bound service. Previous and
	 * next go to the service when it is playing this playlist, and otherwise only move this
	 * playlist's index locally and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service before starting it, so pressing play always
			// switches the service to this list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// An explicit intent to the service's own class, carrying the service's own
					// action string and a null data URI.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the playlist's current index, or at 0 when there is no playlist.
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Moving locally only changes which row is marked current; playback starts from
				// there on the next play.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each press moves on from the playlist's current repeat mode.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * The time view is found once and cached; if the layout has no time_current view, the text is
	 * silently dropped.
	 */
	private void setCurrentTimeText(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * Also records the text in statusText, which is saved in the instance state and compared
	 * against no_track by the state broadcasts.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Makes the given index current and asks the service to play it. Nothing is sent when the
	 * adapter has no item at that index, but the playlist index has already moved by then.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter's item decides whether the index can be played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackUi fetch the service's
			// now-playing text again.
			titleView = null;
			// When not yet bound, the method binds and returns; the UI is then refreshed by
			// onServiceConnected instead of here.
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager to load FILENAME if it is no older than the given age; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.action.LOAD", null,
				this, Radio31697_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * A named preferences file, so any component opening the same name shares these modes, unlike
	 * the per-activity getPreferences file that holds the list position.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The activity's and the service's playlists can be different objects, so both are updated,
	 * and the mode is persisted for getPlaylistMode's fallback. A null or empty message means no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's playlist is updated separately for the case where it holds a different
		// object than the activity.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast shows.
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE.
	 * Playlists built or received in this class are still set to OFF rather than reading this
	 * value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				// commit writes synchronously.
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int menuIndex) {
		// Each entry's item id is the track index and its group id is the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(menuIndex)) {
			AudioItem item = playlist.getItem(menuIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is only offered when the playlist returns an item for this index.
				menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entries also require telephony, as decided by hasPhone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 marks items not built by this class, which go to the superclass.
		int menuIndex = item.getItemId();
		if (menuIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Records the item and shows progress dialog 3; onPrepareDialog(3) then starts the actual
		// fetch.
		if (groupId == 6) {
			// Show track info.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// For the sound groups, a granted system-settings write permission goes straight to
			// the storage permission check; otherwise the user is first sent to the settings
			// screen, and onActivityResult resumes the request.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setAsSoundChecked(1, menuIndex);
					} else {
						requestWriteSettingsFor(1, menuIndex);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setAsSoundChecked(2, menuIndex);
					} else {
						requestWriteSettingsFor(2, menuIndex);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setAsSoundChecked(3, menuIndex);
					} else {
						requestWriteSettingsFor(3, menuIndex);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					// Share text comes from buildShareText, with the app name as fallback;
					// failures only show a toast.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuIndex);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							// Launch share intent.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Download, then play. A PLAY intent for AudioService, carrying the track, the
			// playlist id, the manager prefix and a nested pending reload of the playlist, is
			// wrapped in a PendingIntent that the cache service fires when the download finishes.
			// It goes straight to the bound cache service or, if unbound, through a DOWNLOAD
			// intent.
			case 11:
				// Download the file and play it when done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuIndex);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {

						// The outer and nested PendingIntents get separate request codes from
						// RequestCodes.next(); PendingIntents to the same component with equal
						// intents and the same code would otherwise be treated as one.
						int requestCode = RequestCodes.next();
						Playlist autoplayPlaylist = playlist;
						String title = audioItem.title;
						Intent autoplayIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", menuIndex);
						autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
						if (autoplayPlaylist != null) {
							autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", autoplayPlaylist.id);
						}
						autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31697_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
						}

						Intent loadIntent = Radio31697_PlaylistManager.buildLoadIntent(this, FILENAME);
						autoplayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Flags 0 means no FLAG_UPDATE_CURRENT, so an existing matching
						// PendingIntent keeps its old extras.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (pendingIntent != null) {
							// The final true in queueDownload matches the AUTOPLAY extra used on
							// the intent path.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Download only. Uses the bound cache service when available, otherwise the same
			// DOWNLOAD intent without autoplay.
			case 12:
				// Download the file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuIndex);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Live streams and items that are not downloadable fall through to the
						// break and return true without doing anything.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(menuIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case 14:
			// Both groups start the given track.
			case 15:
				playTrack(menuIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop only act when the selected index is the current track of the list the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;

			case 18:
				// Reset the play position.
				if (audioService != null && playlist != null) {
					// The current track is rewound in the service and in the cache record; any
					// other track only has its cached progress cleared, which needs the cache
					// service.
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						// Progress is keyed by the track's uri.
						audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Groups that reach a break return true even when nothing was done.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsFor uses for the system settings screen. If
		// the permission is now granted, the stored sound request continues; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAsSoundChecked(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callback does not show dialogs on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and player state every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from stopped: an EXPANDED status starts expansion again, and a SAVED status reloads
		// the file with a 24 hour max age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio31697_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerMode(this);

		// BIND_AUTO_CREATE creates the service if needed. audioBindRequested stays true until
		// onStop, so a repeated onStart before the connection arrives does not bind twice.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound independently; its connection starts CacheSyncTask.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so two writes to FILENAME do not
		// overlap.
		if (playlistExpandable && !Radio31697_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again, while audioService itself
		// stays set until onDestroy.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again; updatePlaybackUi also refetches
		// the title because titleView is null.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving pendingItem lets onCreate know the progress dialog was open.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READLY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	// Brings the loaded playlist in line with the one the audio service is playing.
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// If the service has a playlist that is the same list as the loaded one, the service's
		// current track and state are copied into the loaded list. The loaded list is then given
		// to the service. When the service's list is a different one, the method returns without
		// handing anything over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist already matches the activity's, the index copy is
				// skipped and only the state is taken over.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's index is kept when the loaded list holds the same item there.
					// Otherwise the current item is searched for, first by identity and then by
					// uri. Example: the service is on index 3, but the loaded list has that track
					// at 5, so indexOf gives 5.
					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSame(loadedPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that could not be found (-1) leaves the loaded list's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the rows show playing or paused
				// correctly.
				loadedPlaylist.state = audioService.getState();
			}
			// Also reached when the service has no playlist, which hands it the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the activity's playlist;
	 * NOT_LOADED falls back to expansion; PLAYLIST_SAVED is ignored; ERROR only hides the refresh
	 * action for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service against
				// the previous playlist.
				boolean isSameListPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Called while the old playlist is still current, so the old list's shuffle mode
				// carries over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio31697_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					// Saved again right after loading, with the shuffle and repeat modes applied
					// here.
					savePlaylist();
					if (isSameListPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED but without saving here, since expandPlaylist asks the manager to
				// save after expanding; the refresh progress is then hidden.
				boolean isSameListPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio31697_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (isSameListPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if (!"com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status extra is not a PlaylistStatus name; a missing extra
				// is skipped.
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread and reads the activity's fields directly through the activity
	 * reference. With a bound audio service it also reconciles PLAYING, STREAMING and PAUSED
	 * states for the current track; without one it only reconciles downloaded and preserved flags.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Assigned right after construction and before execute in the cache connection callback.
		 */
		Radio31697 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Becomes true when any status changed, which tells onPostExecute to redraw the list.
			boolean updateList = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// onWifi and mobileConnected are taken once per run, from isCacheAvailable and
				// isDownloadAllowed respectively.
				boolean onWifi = NetworkState.isCacheAvailable();
				boolean mobileConnected = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, items are compared with AudioItem.empty()
					// instead, and the current-track branch below also requires
					// playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled each time, so onStop's cancel ends it between
					// items.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameTrack(currentItem);
						if (activity.audioCacheService.isReady(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A preserved item whose file is gone, or whose cache is unavailable,
							// loses the flag. A downloaded item becomes preserved when its file
							// exists and the cache is available, and otherwise is reset to NONE.
							if (cacheItem.preserved) {
								if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setPreserved(uri, false);
									updateList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setPreserved(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
							// QUEUED items start downloading once downloads are allowed, provided
							// they are downloadable and not live. PLAYING or STREAMING items that
							// are not the service's current track are set to STOPPED.
							CacheItem.CacheState oldState = cacheItem.state;
							if (mobileConnected && oldState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((oldState == CacheItem.CacheState.PLAYING
											|| oldState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updateList = true;
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while it plays, PAUSED when paused, and unchanged in any other state.
						if (playingThisPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							updateList = true;
						}
					}
				} else {
					// Without an audio service only the preserved and downloaded reconciliation
					// runs; items that are neither preserved nor DOWNLOADED are skipped.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isReady(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.preserved) {
								if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setPreserved(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setPreserved(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updateList = true;
						}
					}
				}
			}

			// Boxed because the task is untyped; onPostExecute unboxes it.
			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the run was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object updateList) {
			Boolean updateListObj = (Boolean) updateList;
			if (!isCancelled() && updateListObj.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks that the
	 * resolved cache path exists on disk.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getPath(filename)).exists();
	}

	/**
	 * Shows the current playlist, restores the scroll position that savePlaybackState stored, and
	 * then handles any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31697));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is written by savePlaybackState and defaults to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play only interrupts a stopped service or one paused on another list. Example:
		// autoPlayTrack 2 with the service paused on another list plays track 2; with the service
		// already playing, nothing starts. In both cases autoPlayTrack is reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A service paused on this same list is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Refreshes title, time and buttons only while the service is playing this playlist; otherwise
	 * the controls keep what they show.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// If we have current track information, get it. Otherwise, set the time to 0.
			if (audioService.isActive()) {
				// If the title is not known yet, get it now.
				if (titleView == null) {
					// A null titleView means no title has been set since the view cache was
					// cleared, so the now-playing text is fetched.
					setTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Starts the progressUpdater loop, which keeps rescheduling itself while the
				// service plays.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to write the playlist to FILENAME. The playlist is handed over through
	 * setLoadedPlaylist before the service starts, so the manager has it when the SAVE intent
	 * arrives.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.action.SAVE", null,
				this, Radio31697_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", FILENAME);
		// Must come before startService.
		Radio31697_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the service holds the same list, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's state and current
	 * index, in the per-activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), when no row is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Save the state of the player for use when player
						// is started next.
						prefEditor.putString("playerState", playlist.state.name());
						// Stores -1 when the playlist has no current track.
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the progress shown while fetching.
	 * Each is created once until removeDialog, while onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing the dialog with OK or by cancelling clears the flag, so
								// it is not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			// An indeterminate spinner; the fetch itself is started by onPrepareDialog(3).
			case 3:
				ProgressDialog dataProgressDlg = new ProgressDialog(this);
				dataProgressDlg.setMessage(getString(R.string.getting_track_info));
				dataProgressDlg.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
				// builds a new one; with no task running, cancelling only closes it.
				dataProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dataProgressDlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem,
		// since it is prepared every time it is shown.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream info, description) shows its heading,
				// divider and text only when its value is non-empty, and hides all three
				// otherwise.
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The saved scroll offset is restored only when the description section is
						// shown, and it is posted so that it applies after layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == 3) {
			// Picks the fetch by item kind: a StreamInfoTask for live streams, an AssetInfoTask
			// for bundled assets, and a RemoteInfoTask otherwise. Each path ends by switching from
			// dialog 3 to dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams show stream info rather than tag data.
				if (item.type.isLiveStream()) {
					// A uri that returned nothing last time is not fetched again. Example: stream
					// X returns null, so lastBadHtml becomes X, and the next request for X shows
					// empty info at once.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(ShoutcastInfo shoutcastInfo) {
								if (shoutcastInfo == null) {
									// Remembers the stream that returned no info so isNewBadHtml
									// skips it next time.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, shoutcastInfo);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A known bad stream goes straight to the info dialog with empty stream info.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				// The listener for non-stream items. It prefers the fetched title and falls back
				// to the item's title, takes the description from the item, and clears the stream
				// section.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
						// An empty or null fetched title falls back to the item's own title.
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Asset paths are prefixed by the playlist folder when it is non-empty: folder
				// "radio" with uri "a.mp3" gives "radio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException exception) {
						// If the asset cannot be opened, the dialog still switches, showing only
						// the item's own title and description.
						exception.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							// Posted, so the dialog switch happens after onPrepareDialog returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(item, ShoutcastInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is fetched by uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after a restore without one, the progress dialog
			// is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Formats the item as "title (artist, album, year)" using only the parts present, appends the
	 * uri when it is public, and wraps the result in the listening_to string. Example: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String trackName = audioItem.title;
			// Without a title, only the uri is used; with neither, an empty string goes into
			// listening_to.
			if (trackName != null && trackName.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of artist, album or year is
				// present.
				if (haveArtist || haveAlbum || haveYear) {
					trackName += " (";
					if (haveArtist) {
						trackName += artist;
						if (haveAlbum) {
							trackName += ", " + album;
						}
						if (haveYear) {
							trackName += ", " + year;
						}
					} else if (haveAlbum) {
						trackName += album;
						if (haveYear) {
							trackName += ", " + year;
						}
					} else if (haveYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// A public uri is appended after a space.
				shareText = audioItem.hasPublicUrl() ? (trackName.length() > 0) ? trackName + " " + audioItem.uri
						: trackName + audioItem.uri : trackName;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Shows exactly one of play and pause. Playing counts only when the service is playing this
	 * playlist, so a different list playing still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show either the play or the pause button.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null
				&& message.length() > 0) {
			// The toast is created once with empty text and then re-texted on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, so it has to check which button was pressed; the
	 * cancel listener handles back or an outside touch.
	 */
	private void showConfirmDialog(String message, Dialog.OnClickListener yesNoListener, Dialog.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showRefreshAction() {
		// The refresh item only exists once the options menu is created.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			// The request is satisfied now, so there is nothing to replay.
			startProgressWhenReady = false;
		} else {
			// onCreateOptionsMenu will expand the item once it exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the share and refresh items according to the flags, and keeps a reference to refresh
	 * so progress can be expanded and collapsed later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A deferred showRefreshAction is replayed now that refreshItem exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Also cancels any deferred request so a later menu creation does not show progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions. The shuffle cases leave handled false, so the superclass also sees them and
	 * its result decides the return value; repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";
				// With an active service, the share text is the now-playing text (unless it is the
				// no_track text) plus the current item's public uri. Otherwise it is built from
				// the playlist's current item, and finally from the app name.
				if (audioService != null && audioService.isActive()) {
					AudioItem ai;
					String trackName = audioService.getNowPlayingText();
					if (trackName != null
							&& trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}
					ai = audioService.getCurrentItem();
					if (ai != null && ai.hasPublicUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the playlist has a current track.
					shareText = buildShareText(playlist.getCurrentItem());
				}
				// Empty text falls back to the app name.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				// Launch share intent.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle menu items change the mode without a toast.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The repeat items apply the mode without a toast, and only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items go to the superclass, and its result is returned.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types set by setAsSoundChecked. A result of 0 is
	 * PERMISSION_GRANTED. Pending fields are cleared for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array (an interrupted request) counts as denied.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the audio service's local broadcasts to the control bar. Every broadcast is ignored
	 * unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for another list would otherwise overwrite this activity's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(statusString)) {

					// While preparing, the title is shown, the pause button is shown early,
					// blinking stops, and the time resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The only place seekBar is looked up, so the progress loops drive a seek bar
					// only after a stop has been seen.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared after a stop unless it is null or already shows
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused is shown by blinking the time until playing or stopping stops the
					// blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					default:
						break;
				}
				// Redrawn for every state so the rows reflect the new current track state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra is treated as 0.
				if (seekBar != null) {
					int adjustedPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(adjustedPosition);
					setCurrentTimeText(TimeFormatter.format(adjustedPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped, incoming text is
				// blanked unless statusText is null or already no_track. Example: stopped with
				// title "Song" showing, new text "X" gives "".
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				}
				setTitleText(titleText);

			} else if (!"com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is ignored; an ERROR broadcast puts its message in the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Fills the trackInfo fields from the item and optional stream info. Artist, album and year
	 * are always set to empty strings, so those sections are hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// Compared by reference with the value ShoutcastInfo.empty() returns, so only a different
		// object counts as real stream info.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? item.title + newLine + newLine + shoutcastInfo.getSongTitle()
					: item.title;
			// A non-zero status shows online. The stream section lists current and unique
			// listeners, peak, maximum and bitrate on separate lines.
			shoutcastText = getString(shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners),
							Integer.valueOf(shoutcastInfo.uniqueListeners))
					+ newLine
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastInfo.peakListeners))
					+ newLine
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastInfo.maxListeners))
					+ newLine
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream info carries no tag data, so these sections are emptied.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a task callback. It clears the fetch bookkeeping at once and posts the switch
	 * from dialog 3 to dialog 2 to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Cleared before posting, so onSaveInstanceState no longer records a fetch as in progress.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The info dialog is opened from the handler, on the thread that created it.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri and for the last stream that returned no info.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * From API 23, writing system settings needs an explicit grant; earlier versions allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, then makes sure storage write permission is held before setting the
	 * sound. Without it, a rationale dialog or the system prompt is shown, and
	 * onRequestPermissionsResult finishes using the type as its request code.
	 */
	private void setAsSoundChecked(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = trackIndex;
		// checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means not
		// granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When a rationale is due, the request is only made after the user confirms; declining
			// or cancelling clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Radio31697.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
									return;
								}
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			// The type is the request code, so onRequestPermissionsResult maps it back to the
			// ringtone type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Permission already held, so the sound is set now and the pending fields are cleared.
		switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Opens the system write-settings screen for this package after the user confirms.
	 * onActivityResult, with code 50, resumes the stored request, and declining or cancelling
	 * clears it.
	 */
	private void requestWriteSettingsFor(int requestCode, int trackIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Action string of the system screen for managing this app's
							// write-settings permission.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
							startActivityForResult(intent, 50);
							return;
						}
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Hands the track to SetRingtoneService after checking that storage is mounted, the index is
	 * valid, the item is not a live stream, and that a ringtone is requested only on a device with
	 * telephony.
	 */
	private void setAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		// Every failure shows a toast that names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams have no file that could be used as a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need telephony; notification and alarm sounds are allowed
					// without it.
					if (!hasPhone()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The folder is sent along so the service can resolve the item's path the same
					// way as asset lookups here.
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names.
	 */
	private String getRingtoneTypeName(int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			// Callers only pass the three constants, so any other value is a programming error.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}

	/**
	 * Rebuilds the playlist from resources in the manager service. An empty, configured playlist
	 * is handed over through setLoadedPlaylist, along with the four resource array ids; the
	 * manager expands it, saves to FILENAME and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31697.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio31697_PlaylistManager.class);
		// Same configuration as the local build in onCreate, but without tracks; the manager adds
		// them.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio31697_PlaylistManager.setLoadedPlaylist(builder.build());

		// The four arrays are parallel: the same index in each describes one track.
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31697_track_files);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31697_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31697_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31697_track_types);

		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", FILENAME);
		// Makes the manager save after expanding, which is why the EXPANDED handler does not save.
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress shows until the EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

}
