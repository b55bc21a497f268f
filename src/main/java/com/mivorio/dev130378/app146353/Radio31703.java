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
import android.support.v4.view.MenuItemCompat;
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

public class Radio31703
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * String resource id of the app name; -1 means not resolved yet, and onCreate fills it from
	 * AppInfo. It supplies the fallback share text when a track or the service yields no text.
	 */
	int appNameResId = -1;
	/**
	 * Which sound is being set (1 ringtone, 2 notification, 3 alarm, matching the context-menu
	 * groups) while a permission prompt or the write-settings screen is open; -1 when no request
	 * is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index waiting for the permission flow; onActivityResult resumes the flow only when
	 * both this and permissionRequestCode are not -1, and every decline or completion path resets
	 * both.
	 */
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in playbackConnection.onServiceConnected from the binder's reference, which can yield
	 * null; onDestroy clears it, so every caller tests it before use.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service binds; when it is null the cache actions fall back to sending
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The playlist this screen lists. It can be replaced by the service's own instance when both
	 * hold the same playlist, or by the manager's freshly loaded or expanded one, after which both
	 * sides may share one object.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A single Toast reused by showToast so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Starting value that stays in place until applyThemeColors derives a colour from the toolbar
	 * theme or receives one from onToolbarSwatchReady.
	 */
	private int foregroundColor = -536870913;
	/**
	 * Overwritten with foregroundColor, then with a colour derived from the toolbar colour, each
	 * time applyThemeColors runs.
	 */
	private int accentColor = -536870913;

	private int toolbarColor;
	/**
	 * True from onServiceConnected until onStop unbinds; playTrack binds again when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set while a bind request is outstanding so onStart does not issue a second bindService;
	 * onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean audioCacheBound;
	/**
	 * These flags gate both the entries added in onCreateContextMenu and the handling in
	 * onContextItemSelected, so a sound or share action runs only when its flag is true at
	 * selection time as well.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Started afresh each time the cache service connects and cancelled in onStop; its result
	 * decides whether the list is redrawn.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar with an icon
	 * and removing it.
	 */
	private boolean showShareAction = true;

	/**
	 * The refresh item is captured only when needRefreshAction is set; while it is null,
	 * showRefreshItem records the request in startProgressWhenReady for onCreateOptionsMenu to
	 * apply.
	 */
	private MenuItem refreshMenuItem = null;

	/**
	 * These views are looked up lazily; onStop clears trackTitleView and seekBar, and playTrack
	 * clears trackTitleView, so the next use finds them again and refreshPlaybackUi reloads the
	 * title.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Phase of the pause blink: the next tick shows the time view when true and hides it when
	 * false.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread; track-info callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies the current phase and then flips it, so successive ticks alternate
			// visible and invisible; stopBlinking restores visibility so the time is never left
			// hidden.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop without an explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing is updated while unbound; refreshPlaybackUi starts the loop again after
			// binding.
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeekPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time reads 0:00;
					// otherwise the position goes through TimeFormatter for the label and straight
					// to the seek bar.
					if (currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						String msg = TimeFormatter.format(currentSeekPosition);
						setCurrentTimeText(msg);
					} else {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// repeat the progress updater every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				// Without a seek bar only the time label is updated, and the repeat is posted on
				// the time view instead of the seek bar.
				int currentSeekPosition = audioService.getPosition();
				if (currentSeekPosition != -1) {
					String msg = TimeFormatter.format(currentSeekPosition);
					setCurrentTimeText(msg);
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// repeat the progress updater every second
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int screenRotation = -1;
	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start track 0 when no specific track was asked for; onCreate sets it false and
	 * the consumers clear it after use.
	 */
	private boolean autoPlayPending;

	/**
	 * Last text passed to setTrackTitle; saved and restored as "StatusText", and compared with the
	 * no_track string to decide whether a title may be blanked.
	 */
	private String statusText;
	/**
	 * Background metadata fetch for dialog 3; cancelled when that dialog is cancelled or the
	 * activity is destroyed, and cleared when its result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable, so after recreation the
	 * restored dialog 3 finds it in onPrepareDialog and starts a new fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
	 * and onCreate uses it to choose the playlist reload age.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isDifferentFromLastHtml and carried across recreation under the key
	 * "LastBad7Html"; volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Set when the refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for playlists that the
	 * manager loads or expands.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the playlist comes through Radio31703_PlaylistManager; it controls saving in
	 * onStop and reloading in onRestart and is kept in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean debugEnabled = true;

	// Handle service binding
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; if it yields null, the later checks
			// skip the UI and playlist work.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Syncs the controls first, then resumes the blink when the service is paused on this
			// playlist, because a paused state produces no new broadcast.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists on each connection: an empty service adopts ours
			// without autostarting, while a service already holding tracks is left alone unless it
			// holds the same playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null service playlist and a service playlist of size 0 take the same path.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no tracks, so send our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// The service has a playlist with tracks, so update our playlist from the service
					if (playlist.isSameAs(servicePlaylist)) {
						// The activity adopts the service's object so the current index and state
						// seen in the list match the service, and the adapter is repointed to that
						// object.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// Autoplay runs after reconciliation so playTrack sends the agreed playlist; an
				// explicit track wins over the plain pending flag, which plays track 0.
				if (autoPlayTrack >= 0) {
					// A track requested by the starting intent
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Runs on every cache bind: it selects and preloads cache files, then starts a new
			// CacheSyncTask that compares the playlist against the cache in the background.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.preload("Radio31703_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio31703.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			cacheLoader = null;
		}
	};

	private CacheLoader cacheLoader;

	/**
	 * Builds the share text for one track. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)", followed by a space and the URI when hasPublicUrl is true. A
	 * track without a title uses its URI alone, and a track with neither gives an empty name; the
	 * result is formatted through listening_to, so it is never null.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = null;
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesised part lists artist, album and year in that order, with ", "
				// between those present.
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (item.hasPublicUrl()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				nowPlayingText = name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// A null item or an item without title and URI ends up here, giving listening_to formatted
		// with an empty name.
		if (nowPlayingText == null) {
			nowPlayingText = "";
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the request first so the dialog callbacks and onRequestPermissionsResult can find the
	 * track. With storage permission already granted, setRingtone runs at once and the request is
	 * cleared; otherwise a rationale dialog or a direct request follows, using the sound code as
	 * the request code so onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
	 */
	private void startSetRingtoneWithPermission(int which, int trackIndex)
	{
		permissionRequestCode = which;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int choice)
						{
							switch (choice) {
							// The stored code, not the caller's argument, is used because this
							// runs later from the dialog.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio31703.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
								break;

							// Cancel and any other button drop the pending request, so a later
							// permission result has no track to act on.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
			}

		} else {
			// Already got the needed permission
			switch (which) {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; another code sets nothing
			// but still clears the pending state.
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * along. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.action.LOAD",
				null, this,
				Radio31703_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31703_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from stream-info callbacks and error paths, not necessarily on the main thread. The
	 * task references are cleared at once; the dialog work is posted to handler, where the
	 * progress dialog 3 is removed, the fields are filled and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by reference, so only that exact value, or
					// null, means no stream data.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						// With stream data the title becomes the track title, a blank line, then
						// the song title; the stats block joins the status, listener, peak,
						// maximum and bitrate lines with the platform line separator, and a
						// non-zero status selects the online string.
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast =
								getString((info.status != 0)
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + nl
										+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
										+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
										+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
										+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, which may be the
	 * same object, then stores the enum name under PLAYLIST_MODE so getCurrentPlaylistMode can
	 * restore it with valueOf; commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		// Save shuffle mode
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the repeat mode through the service and directly on the activity playlist, stores its
	 * name under REPEAT_MODE, and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save repeat mode
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button code; dismissing
	 * with back or a tap outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg,
								  DialogInterface.OnClickListener listener,
								  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Swaps the two buttons so at most one of play and pause shows: pause appears only while
	 * playing and the service holds this playlist, so playback of another playlist still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks the file
	 * at the path the cache service reports for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; null gives false. onPrepareDialog
	 * uses it to decide whether to fetch stream info for a live stream.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult re-checks canWriteSettings and continues into the
	 * storage-permission step with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int which, int trackIndex)
	{
		permissionRequestCode = which;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int choice)
				{
					switch (choice) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Pushes a newly loaded or expanded playlist into the service. If the service already holds a
	 * playlist that neither matches the activity's playlist nor is the same as the new one, it
	 * returns without touching the service, which keeps whatever it is playing.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the playlists differ but are the same playlist, the service's current track
				// is carried over into the new instance.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the track that the service is on
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 4, but the new list has a track inserted
					// earlier so that item sits at 5. The item at 4 no longer matches, indexOf
					// finds it at 5, and the new list's current index becomes 5; the URI lookup
					// covers items that are equal only by URI.
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so the list shows the right
				// playing or paused marker.
				newPlaylist.state = audioService.getState();
			}
			// Reached also when the service has no playlist, so an empty service simply adopts the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages show nothing; the single Toast is created on first use and then only
	 * has its text replaced.
	 */
	private void showToast(String message)
	{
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

	/**
	 * A colour of -1 means resolve from the toolbar theme and use the contrast colour of that
	 * theme colour; any other value is used directly. If the theme attribute does not resolve,
	 * foregroundColor keeps its previous value.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getThemeColor(this, attr);
				color = ThemeUtils.getContrastColor(color);
				foregroundColor = color;
			}
		} else {
			foregroundColor = color;
		}

		// The accent starts as the foreground and is replaced by a colour derived from the toolbar
		// colour and the foreground when the theme attribute resolves.
		accentColor = foregroundColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			int toolbarColor = ThemeUtils.getThemeColor(this, attr);
			accentColor = ThemeUtils.getAccentColor(toolbarColor, foregroundColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
		// their colour; the title and time texts take the same foreground colour.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(foregroundColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(foregroundColor);
		}
		v = (ImageView) findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that it is not a live stream and, for the ringtone type, that the device has
	 * a phone. The first failure shows a long toast and stops; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams are refused because there is no fixed file to set as a sound.
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast t = Toast.makeText(
								this,
								msg,
								Toast.LENGTH_LONG
						);
						t.show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a phone
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast t = Toast.makeText(
								this,
								msg,
								Toast.LENGTH_LONG
						);
						t.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);

				} else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast t = Toast.makeText(
							this,
							msg,
							Toast.LENGTH_LONG
					);
					t.show();
				}

			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast t = Toast.makeText(
						this,
						msg,
						Toast.LENGTH_LONG
				);
				t.show();
			}

		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast t = Toast.makeText(
					this,
					msg,
					Toast.LENGTH_LONG
			);
			t.show();
		}
	}

	/**
	 * Looks up the time view on first use and ignores the text if the layout has no such view.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the index on the activity playlist, takes the item from the adapter, and only when both
	 * an item and a service exist sends the playlist and a play intent with the index. Without an
	 * adapter, which refreshPlaylistView creates, nothing plays.
	 */
	private void playTrack(int newTrackIndex)
	{
        // Set new track index
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        // Play the selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(newTrackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", newTrackIndex);
                startService(intent);
                // Clearing the view reference makes refreshPlaybackUi look it up again and load
                // the new now-playing text, since it sets the title only when this is null.
                trackTitleView = null;

                // Binding after the start intent lets onServiceConnected refresh the UI once
                // connected; when already bound the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent,
                            playbackConnection,
                            Context.BIND_AUTO_CREATE);

                } else {
                    refreshPlaybackUi();
                }
            }
        }
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still survives in the
	 * saved state and can be restored.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist descriptor without tracks (path key, automatic expansion, current shuffle
	 * mode, repeat off, class name as id), hands it to the manager through its static setter, then
	 * sends EXPAND with the resource array ids and the save flag.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio31703_PlaylistManager.class);

		Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;

		String playlistKey = "Radio31703/radio_playlist_146353_130378_31703";
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = playlistKey;
		playlistBuilder.expandMode = expandMode;
		playlistBuilder.shuffleMode = getCurrentPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();

		// The manager reads the playlist from this static slot, so it has to be set before the
		// service is started.
		Radio31703_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio31703_track_files);
		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio31703_track_titles);
		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio31703_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio31703_track_types);
		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
				"Radio31703_playlist.json");
		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The manager answers with PLAYLIST_EXPANDED or an ERROR status; PlaylistManagerReceiver
		// hides the refresh progress shown below in both cases.
		startService(intent);

		showRefreshItem();
	}

	/**
	 * The first call creates the adapter and later calls repoint it to the current playlist. It
	 * then scrolls to the row stored as "listIndex" by savePlaybackState, defaulting to 0.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_radio31703));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the position of the list
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playing, if requested
		if (playlist != null && audioService != null) {
			// A pending autoplay starts only when the service is stopped, or paused on a different
			// playlist, so an ongoing session of this playlist is not restarted; the request is
			// dropped either way.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
				|| (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
				|| (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared settings file for shuffle and repeat modes; the list position lives in the activity's
	 * own preferences from getPreferences instead.
	 */
	private SharedPreferences getSettingsPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the activity playlist, else from the service, else from the saved
	 * PLAYLIST_MODE name, else SEQUENTIAL. Enum.valueOf throws on a stored name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getCurrentPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			SharedPreferences prefs = getSettingsPreferences();
			String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
			shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist
	 * state name and current index, in the activity's own preferences. Nothing is stored when the
	 * layout manager does not exist yet.
	 */
	private void savePlaybackState()
	{
		// Save the position of the list
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when bound and the activity's playlist is the same as the service's; the receivers
	 * and button handlers use it to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
		);
	}

	/**
	 * Shows the time view after stopping the timer so the blink cannot end in the hidden phase.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23, changing system sounds needs the write-settings grant checked at runtime;
	 * earlier versions are treated as permitted.
	 */
	private boolean canWriteSettings()
	{
		boolean permitted;
		if (Build.VERSION.SDK_INT >= 23) {
			permitted = Settings.System.canWrite(this);
		} else {
			permitted = true;
		}
		return permitted;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Finds the seek bar if needed, zeroes it and resets the label to 0:00.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the deferred flag, so a menu built later does not start the progress again.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. While the service is active it shows
	 * the position (0:00 for -1) and starts the one-second poll when playing; an inactive service
	 * shows 0:00. The play/pause buttons follow in both cases.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			String msg;
			if (audioService.isActive()) {
				// The title is set only when the view reference was cleared, by onStop or
				// playTrack, so broadcast-driven titles are not overwritten on every refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentSeekPosition = audioService.getPosition();
				if (currentSeekPosition != -1) {
					msg = TimeFormatter.format(currentSeekPosition);
					setCurrentTimeText(msg);
				} else {
					msg = "0:00";
					setCurrentTimeText(msg);
				}
				if (audioService.isPlaying()) {
					// post the progress updater
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				msg = "0:00";
				setCurrentTimeText(msg);
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter and asks it to write the
	 * playlist file, answered by PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.action.SAVE",
				null,
				this,
				Radio31703_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
				"Radio31703_playlist.json");

		Radio31703_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Invalid indexes add nothing, and the info entry appears
	 * only when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone, matching the check setRingtone makes.
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio31703_activity_title);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the grant was given, the flow continues to the storage-permission step; if not, the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					startSetRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the activity playlist and its current index, or 0 without a playlist. Previous
	 * and next go to the service only when it plays this playlist; otherwise they just move the
	 * activity playlist's cursor and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String msg = getString(R.string.error_no_playlist);
					Toast t = Toast.makeText(
							this,
							msg,
							Toast.LENGTH_LONG
					);
					t.show();
				}
			}

		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String msg = getString(R.string.error_no_playlist);
					Toast t = Toast.makeText(
							this,
							msg,
							Toast.LENGTH_LONG
					);
					t.show();
				}
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, including a
			// saved one when no playlist exists yet.
			if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist it acts as
			// OFF and sets ONE_TRACK.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The item id is the track index set in onCreateContextMenu; -1 means the item does not belong
	 * to a track and goes to the superclass. Sound groups need the write-settings grant before the
	 * storage-permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1: // set ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					startSetRingtoneWithPermission(1, itemIndex);
				} else {
					requestWriteSettingsPermission(1, itemIndex);
				}
			}
			break;

		case 2: // set notification sound
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					startSetRingtoneWithPermission(2, itemIndex);
				} else {
					requestWriteSettingsPermission(2, itemIndex);
				}
			}
			break;

		case 3: // set alarm sound
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					startSetRingtoneWithPermission(3, itemIndex);
				} else {
					requestWriteSettingsPermission(3, itemIndex);
				}
			}
			break;

		case 4: // Share this track
			if (shareAllowed) {
				Intent intent = null;
				String content = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						content = buildNowPlayingText(audioItem);
						// The fallback shares the app name through the same listening_to format.
						if (content.length() == 0) {
							String appName = AppInfo.getAppName(this, appNameResId);
							content = getString(R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, content);
					} else {
						String msg = getString(R.string.error_could_not_get_selected_item);
						Toast t = Toast.makeText(
								this,
								msg,
								Toast.LENGTH_LONG
						);
						t.show();
					}
				} else {
					String msg = getString(R.string.error_no_playlist);
					Toast t = Toast.makeText(
							this,
							msg,
							Toast.LENGTH_LONG
					);
					t.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog starts
		// the actual metadata fetch.
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;

		// Builds a PendingIntent that tells AudioService to play this track with its playlist id,
		// manager prefix and title, plus a nested PendingIntent to reload the playlist file; the
		// cache downloads the track and then fires it. Separate request codes from
		// RequestCodes.next keep the two PendingIntents from being matched as one.
		case 11: // Play track now
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", itemIndex);
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
							Radio31703_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
					}
					Intent loadIntent = Radio31703_PlaylistManager.buildLoadIntent(this, "Radio31703_playlist.json");
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the autoplay extras starts the cache service.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same download path without autoplay; live streams and items that are not downloadable
		// are skipped.
		case 12: // Download track now
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it this does nothing.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service holds.
		case 16:
			if (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist())
			&& playlist.isCurrentIndex(itemIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist())
			&& playlist.isCurrentIndex(itemIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Restart from the beginning: for the playing track it seeks to 0 and clears the stored
		// cache progress; for another track it only clears the cache progress, which needs the
		// cache service. The list is redrawn when either succeeded.
		case 18: {
			boolean success = false;
			if (audioService != null
			&& playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					}
					success = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					success = true;
				}

				if (success) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Removes the cached file directly when bound, otherwise through a DELETE intent to the
		// cache service.
		case 19: // Delete local copy of the audio file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved fields, reads the autoplay
	 * extra on a fresh launch, then picks the playlist source: load or build now when the manager
	 * is idle, or wait for its broadcast when it is busy. Colours are applied last, once the
	 * controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31703_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 leaves the inflated layout with its own id instead of assigning one.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		// The layout must contain this view; later code calls recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean retainState;
		// A pending track-info fetch counts as retained state even if no dialog was showing.
		if (savedInstanceState != null) {
			retainState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = retainState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				retainState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			retainState = false;
		}

		// The autoplay extra is read only on a fresh launch, so recreation does not replay the
		// track.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is loading or expanding, the activity waits for its broadcast instead
		// of starting another request.
		if (!Radio31703_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio31703_track_types,
					R.array.Radio31703_track_files);
			if (playlistExpandable) {
				// Ask the playlist manager service to load the previously expanded playlist
				needRefreshAction = true;
				long maxPlaylistAgeMillis = 86400000L;		// 24 hours
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; when track info was showing or
				// being fetched, 0 is passed instead.
				long maxReloadAgeMillis = (!showingTrackInfo && !retainState) ? maxPlaylistAgeMillis : 0L;
				loadPlaylist(maxReloadAgeMillis);

			} else {
				// Not expandable: build our playlist now
				String playlistKey = "Radio31703/radio_playlist_146353_130378_31703";
				// A non-expandable playlist is built from the resource arrays and shown at once,
				// with no manager round trip.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = playlistKey;
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Radio31703_track_files,
						R.array.Radio31703_track_titles,
						R.array.Radio31703_track_descriptions,
						R.array.Radio31703_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getCurrentPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = getClass().getName();

				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the saved expandable flag is kept; a fresh launch recomputes it and
			// the refresh-action flag from the resources.
			if (savedInstanceState == null) {
				// Only decide on a new launch
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio31703_track_types,
						R.array.Radio31703_track_files
				);
			}
			if (Radio31703_PlaylistManager.isExpanding(this)) {
				// Refresh in progress
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		// -1 makes applyThemeColors resolve the foreground from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A swatch of -1 means none, so the controls background stays as is; the title colour is
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor)
	{
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2) {        // track info dialog
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK and on cancel keeps a dismissed dialog from
							// being shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		} else if (id == 3) {
			// Indeterminate progress shown while the metadata task runs; its cancel handler stops
			// the task and removes the dialog so the next showDialog(3) builds a fresh one.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener
					= new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			};
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned to the toolbar with an icon or removed. The refresh item is kept
	 * only when needRefreshAction is set, and a deferred progress request is applied now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater and menu for its own items.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an outstanding metadata fetch and drops the service reference before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle choices leave handled false, so the superclass also gets them; repeat choices count
	 * as handled only with a playlist. Unhandled ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			handled = true;
			String content = "";
			// With an active service the share text comes from its now-playing text, skipped when
			// it equals no_track, plus the playing item's public URL. Example: "Song" with a
			// public URL gives listening_to("Song"), a space, then the URL.
			if (audioService != null && audioService.isActive()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0
						&& !titleText.equals(getString(R.string.no_track))) {
					content = getString(R.string.listening_to, titleText);
				}

				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.hasPublicUrl()) {
					if (content.length() > 0) {
						content += " ";
					}
					content += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without an active service the activity playlist's current track is formatted by
				// buildNowPlayingText.
				AudioItem item2 = playlist.getCurrentItem();
				content = buildNowPlayingText(item2);
			}

			// An empty result shares the app name in the same listening_to format.
			if (content.length() == 0) {
				String appName = AppInfo.getAppName(this, appNameResId);
				content = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);
			break;

		// This screen has no current-track navigation; it shows the no_current_track message.
		case R.id.goto_current_track:
			handled = true;
			String msg = getString(R.string.no_current_track);
			Toast toast = Toast.makeText(
					this,
					msg,
					Toast.LENGTH_LONG
			);
			toast.show();
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.refresh:
			handled = true;
			// The list position is saved first because expansion replaces the playlist and
			// refreshPlaylistView scrolls back to the saved row.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		}

		if (!handled) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause, so refreshPlaylistView
		// can restore them.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the trackInfo fields. A missing title shows track_has_no_title, and
		// each optional row (artist, album, year, stream stats, description) shows its heading,
		// line and text only when its value is non-empty and is GONE otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView infoText;
				View infoHeading;
				View infoLine;

				// title
				infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoText != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() <= 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					infoText.setText(titleText);
				}

				// artist
				infoHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				infoLine = (View) trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				// album
				infoHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				infoLine = (View) trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				// year
				infoHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				infoLine = (View) trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				// Shoutcast stats
				infoHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				// description
				infoHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				infoLine = (View) trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch matching the item: stream info for live streams, asset
			// metadata for bundled files, remote metadata otherwise. With no pending item, the
			// dialog is removed again through a posted call.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// the dialog without stream data.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;

						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackItem = item;

				// The callback clears the task state and posts the dialog swap to handler, since
				// the UI changes must happen on the main thread.
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				// Bundled assets are read through a file descriptor, looked up under the playlist
				// folder when it is non-empty, else by bare name.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = item.uri;
						String folderName = (playlist != null) ? playlist.folder : null;
						String path = (folderName != null && !"".equals(folderName))
								? folderName + "/" + fileName
								: fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, dialog 2 still opens with the title and
						// description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{ item.uri });
				return;
			}

			// Removal is posted so it runs after the dialog framework finishes preparing the
			// dialog.
			if (handler != null) {
				final Radio31703 activity = this;
				handler.post(new Runnable() {
					@Override
					public final void run() {
						activity.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound codes passed to requestPermissions; the stored track
	 * index is used only when the first result is a grant. The pending request is cleared
	 * afterwards on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // set ringtone
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: // set notification sound
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: // set alarm sound
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-driven playlists are refreshed: an EXPANDED status expands again, SAVED
		// reloads the file with a one-day age limit, and other statuses change nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio31703_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAgeMillis = 86400000;		// 24 hours
				loadPlaylist(maxPlaylistAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state and the action flags that onCreate reads back. The dialog's
	 * scroll position is taken from the live view here, since it changes without updating the
	 * field.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Re-read on each start so a preference change is picked up.
		playerType = PodcastPreferences.getPlayerMode(this);

		// Binds with the START action; serviceBinding keeps a second onStart before the connection
		// arrives from binding twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev130378.app146353.audio.action.START",
					null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(intent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, guarded by null, and onStop unregisters it
		// and resets it to null.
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected refreshes again then.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves a manager-driven playlist unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio31703_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before the cache service is unbound, since it calls that
		// service from the background.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The view references are dropped so the next start looks them up again and
		// refreshPlaybackUi reloads the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
	 * holds this playlist, so another playlist's playback does not change this screen.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button, stops the blink and zeroes
				// the progress.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopping blanks the title unless it currently shows the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null) {
						// Keep an error message, clear anything else
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				// Playing refreshes from the service, which also restarts the one-second poll.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused shows play and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the list so the row markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra reads as 0, shown as 0:00.
				if (seekBar != null) {
					int currentSeekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeekPosition);
					String msg = TimeFormatter.format(currentSeekPosition);
					setCurrentTimeText(msg);
				} else {
					int currentSeekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					String msg = TimeFormatter.format(currentSeekPosition);
					setCurrentTimeText(msg);
				}

			} else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked while the service is
				// stopped and the title shows something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and stays in statusText, which the Stopped
				// case leaves alone only when it equals no_track.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
	 * failed load triggers an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the new one goes to the service only if
				// the service has none or holds the same playlist as the old one.
				boolean sendPlaylistToService = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Repeat is reset to OFF and shuffle taken from the effective mode, so those
				// values override whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

				Playlist loadedPlaylist = Radio31703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// The merged playlist is written back through the manager.
					savePlaylist();

					if (sendPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again by expansion.
				expandPlaylist();

			} else if ("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as the loaded case, without saving or a playback refresh; the
				// manager was asked to save after expanding, and the refresh progress ends here.
				boolean sendPlaylistToService = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

				Playlist loadedPlaylist = Radio31703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (sendPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();

			} else if ("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.Radio31703.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache's per-track state with the playlist and the
	 * service. It returns true when at least one entry's state or preserved flag was changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		/**
		 * Assigned by cacheConnection before execute, so the background code reads the activity's
		 * fields through it.
		 */
		Radio31703 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean removed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// keepFiles decides whether downloaded files stay preserved; preferWifi decides
				// whether queued downloads start now.
				boolean keepFiles = NetworkState.isCacheAvailable();
				boolean preferWifi = NetworkState.isDownloadAllowed();

				boolean currentTrack;
				if (activity.audioService != null) {
					// When the service plays another playlist, the current item is empty, so no
					// row here counts as the current track.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int numberOfAudioItems = activity.playlist.size();
					for (int i = 0; i < numberOfAudioItems; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUrl = item.uri;
							currentTrack = item.isSameTrack(currentItem);

							// Only URLs the cache service reports ready are reconciled.
							if (activity.audioCacheService.isReady(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								// A preserved entry loses the flag when caching is off or its file
								// no longer exists.
								if (cacheItem.preserved) {
									boolean needToRemove = !(keepFiles && activity.cachedFileExists(cacheItem.fileName));
									if (needToRemove) {
										activity.audioCacheService.setPreserved(audioUrl, false);
										removed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry becomes preserved while caching is on and
									// its file exists, else goes back to NONE. Example: a
									// downloaded entry whose file is gone ends as NONE.
									boolean needToRemove = !(keepFiles && activity.cachedFileExists(cacheItem.fileName));
									if (!needToRemove) {
										activity.audioCacheService.setPreserved(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									removed = true;
								}

								// The state is read from the entry fetched before the changes
								// above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start when the download flag allows it,
								// skipping live streams and items that are not downloadable.
								if (preferWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current track becomes STOPPED.
									if (!playingPlaylist || !currentTrack) {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
										removed = true;
									}
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (playingPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
									}
									removed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
									removed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the preserved and downloaded rules apply; entries
					// left unchanged continue past the flag update.
					int numberOfAudioItems = activity.playlist.size();
					for (int i = 0; i < numberOfAudioItems; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUrl = item.uri;
							if (activity.audioCacheService.isReady(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								if (cacheItem.preserved) {
									boolean needToRemove = !(keepFiles && activity.cachedFileExists(cacheItem.fileName));
									if (!needToRemove) {
										continue;
									}
									activity.audioCacheService.setPreserved(audioUrl, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needToRemove = !(keepFiles && activity.cachedFileExists(cacheItem.fileName));
									if (!needToRemove) {
										activity.audioCacheService.setPreserved(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								removed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}
			// Boxed because the raw AsyncTask passes Object results to onPostExecute.
			return new Boolean(removed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean removed = ((Boolean) result).booleanValue();
			// A cancelled task does not touch the list.
			if (!isCancelled()) {
				if (removed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
