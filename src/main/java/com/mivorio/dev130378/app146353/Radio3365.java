/*
 * Runs a radio playlist screen that drives a separately bound audio playback service and an audio
 * cache service, and keeps its controls in step with them through local broadcasts. On creation it
 * either builds the playlist straight from resource arrays or asks Radio3365_PlaylistManager to
 * load or expand a saved copy; the manager answers by broadcast, passing the list through its
 * static current-playlist holder, and PlaylistManagerReceiver installs it and hands it to the
 * playback service. onStart binds both services and registers the three receivers, and onStop
 * undoes each step in the same order, so those fields are only live between the two calls.
 * Buttons, list clicks and the context and options menus become intents sent to the services,
 * while service broadcasts update the title, time, seek bar and play/pause buttons. Track details
 * are fetched into fields and shown through dialog 3 (progress) and dialog 2 (info).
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

public class Radio3365 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean isEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	/**
	 * Lowercasing "Radio" and appending the suffix gives "radio_event".
	 */
	private static String eventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio3365_activity_title);
	}

	/**
	 * Repeat mode forced onto each playlist that the manager delivers, so a loaded list always
	 * starts with repeat OFF.
	 */
	private static Playlist.RepeatMode RepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Precedence: a saved "PLAYLIST_MODE" name wins, then the mode of the current playlist, then
	 * the mode of the service's list, then SEQUENTIAL. For example, with "SHUFFLE" saved the
	 * result is SHUFFLE even if the playlist says SEQUENTIAL. valueOf throws
	 * IllegalArgumentException if the saved text is not the name of a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode defaultPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode != null)
			return shuffleMode;
		if (playlist != null)
			return playlist.shuffleMode;
		else if (audioService != null)
			return audioService.getShuffleMode();
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Receives playback service broadcasts and applies them to the controls, but only while the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is dropped when another playlist is active, so this screen never shows
			// another list's state or position.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState constant name; valueOf fails on null
				// or on an unknown name.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				// Preparing shows the pause button, stops any pause blinking and forces the time
				// view visible (a blink tick may have left it invisible), then resets the progress
				// to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// Clears the title unless it already shows the no-track placeholder, so a
					// stopped player leaves the placeholder as it is.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlayerUi also restarts the once-a-second progress polling while
					// playing.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					// While paused the blinker flashes the elapsed time view.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change rebinds all rows so they can show which item is playing,
				// paused or stopped; recyclerView is set in onCreate before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {

				// The same position value drives both the seek bar and the time text through
				// TimeFormatter; without a seek bar only the text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track placeholder; when the service is
				// stopped and the title does not already show that placeholder, the title is
				// blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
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
	 * Applies the results of playlist manager requests: installs a loaded or expanded list, starts
	 * an expand when nothing could be loaded, and collapses the refresh spinner on expand errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced so it compares against the list shown until
				// now; a service with no playlist also counts as a match, so it will be given the
				// new list.
				boolean isPlaySameList = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				// The loaded list's own repeat and shuffle modes are overwritten with this
				// screen's defaults.
				Playlist.RepeatMode repeatMode = RepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
				// The manager passes the playlist through its static holder rather than in the
				// intent.
				Playlist loadedList = Radio3365_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order: align the service's list and current index with the new list, rebind
					// the rows, then send the list back to the manager to be saved.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					// isPlaySameList is true only when audioService was non-null, so this call
					// cannot reach a null service.
					if (isPlaySameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy, so the list is rebuilt from the resource arrays by an
				// expand request.
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same install steps as for a loaded list, but without saving here;
				// refreshPlaylist already asks the manager to save after expanding.
				boolean isPlaySameList = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = RepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
				Playlist loadedList = Radio3365_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					if (isPlaySameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is collapsed even when the manager delivered no list.
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen, by collapsing the refresh spinner.
				String statusString = intent
						.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;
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
	 * -1 means the app name resource has not been resolved yet; onCreate fills it once.
	 */
	int appNameResId = -1;

	/**
	 * These codes equal MENU_CONTEXT_RINGTONE, _NOTIFICATION and _ALARM, which are passed as the
	 * pending type, so the code alone selects the sound kind: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int REQUEST_CODE_FILE_SAVE_PERMISSIONS = 1;
	private static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS = 2;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSIONS = 50;
	/**
	 * Remember a ringtone request across the permission dialogs and the settings screen; -1 in
	 * either means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Cache reconciliation task started when the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheSyncTask syncTask;

	/**
	 * Read from the podcast preferences in every onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;

	/**
	 * This screen's playlist; on connection it may be replaced by the service's own instance when
	 * both describe the same list.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on connection and cleared in onDestroy; every use is null-checked because the service
	 * may not be bound yet.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheListener;

	/**
	 * Inflated once by onCreateDialog for dialog 2 and filled by onPrepareDialog each time it is
	 * shown.
	 */
	private View infoDialogView;
	/**
	 * Scroll offset of the description in dialog 2, saved so it survives recreation.
	 */
	int infoScrollY;
	/**
	 * The trackInfo fields hold the text shown in dialog 2 and are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null while dialog 3 is working, and saved so a
	 * recreated screen restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running details task, kept so cancelling dialog 3 or destroying the screen can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * A live stream whose URI equals this value skips the stream-info lookup in onPrepareDialog.
	 */
	volatile String lastBadHtml;

	private Toast toast = null;

	/**
	 * ARGB white with alpha 0xdf, kept when the theme supplies no toolbar text color.
	 */
	private int textColor = 0xdfffffff;
	private int textColorAlt = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Track index from the launching intent, played once the service and list are both ready; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track arrays describe a list the manager must expand; such lists are loaded,
	 * expanded and saved through Radio3365_PlaylistManager.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set when the framework retains state for a configuration change and cleared in every
	 * onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Refresh menu item whose action view acts as the spinner; null when the menu has not been
	 * created or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * later.
	 */
	private boolean progressStarted;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, saved and restored so the title survives recreation.
	 */
	private String statusText;
	/**
	 * serviceBinding marks a bind already requested, so onStart and playTrack do not bind twice
	 * before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context and options menus; with these values only the share items
	 * are offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Visibility used on the next blink tick; it flips every tick.
	 */
	private boolean blinkState = false;
	/**
	 * Each tick toggles the elapsed time view between visible and invisible, giving the paused
	 * display its flashing effect.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE
						: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private TextView trackTitleView;
	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service for the position and updates the seek bar and time text, then reposts
	 * itself after one second only while the service is still playing, so polling ends on its own
	 * when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Receives the playback service, refreshes the controls, reconciles playlists and runs any
	 * pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Later steps null-check audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// If the service already holds a non-empty list that is the same as ours, the screen
			// adopts the service's instance so both share one current index and state; if the
			// service holds none, it is given ours. A different non-empty list is left alone.
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSameAs(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
									.getAdapter());
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					// Auto-play waits for this callback because playTrack needs a bound service;
					// an explicit track index wins over playing the first track.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache at its current data file, preloads this screen's cache file, then starts
	 * the sync task that reconciles the list with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.preload("Radio3365_cache.dat");
			syncTask = new PlaylistCacheSyncTask();
			syncTask.activity = Radio3365.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Walks every playlist item in the background and reconciles its cache entry with the files on
	 * disk and with the current playback state; it returns whether any entry changed, so
	 * onPostExecute rebinds the list only then.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Radio3365 activity;

		@Override
		protected Object doInBackground(Object[] arg0) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Read once per run: whether caching is available and whether downloads are
				// allowed.
				boolean cacheEnabled = NetworkState.isCacheAvailable();
				boolean cleanEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service is playing another list, current is an empty item, so no
					// row counts as the current track.
					boolean isPlayingThis = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isPlayingThis ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int dimension = activity.playlist.size();
					for (int i = 0; i < dimension && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							// Only items the cache service reports as ready are checked against
							// disk.
							if (activity.audioCacheService.isReady(source)) {
								CacheItem existing = activity.audioCacheService
										.getItem(source);
								// A preserved entry keeps the flag only when caching is available
								// and its file exists on disk; otherwise the flag is cleared.
								if (existing.preserved) {
									boolean keepCache = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											if (existing.fileName != null
													&& existing.fileName.length() > 0) {
												keepCache = (new File(
														activity.audioCacheService
																.getPath(existing.fileName)))
														.exists();
											}
										}
									}
									if (!keepCache) {
										activity.audioCacheService.setPreserved(source,
												false);
										changed = true;
									}
								} else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepCache = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											if (existing.fileName != null
													&& existing.fileName.length() > 0) {
												keepCache = (new File(
														activity.audioCacheService
																.getPath(existing.fileName)))
														.exists();
											}
										}
									}
									if (keepCache) {
										activity.audioCacheService.setPreserved(source,
												true);
									} else {
										activity.audioCacheService.setStatus(source,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = existing.state;
								// Queued entries are started when downloads are allowed, except
								// items that are not downloadable or are live streams.
								if (cleanEnabled
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type
													.isLiveStream()) {
										activity.audioCacheService
												.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& !(isPlayingThis && isCurrent)) {
									activity.audioCacheService.setStatus(source,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int dimension = activity.playlist.size();
					for (int i = 0; i < dimension && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.uri;
							if (activity.audioCacheService.isReady(source)) {
								CacheItem existing = activity.audioCacheService
										.getItem(source);
								if (existing.preserved) {
									boolean keepCache = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											if (existing.fileName != null
													&& existing.fileName.length() > 0) {
												keepCache = (new File(
														activity.audioCacheService
																.getPath(existing.fileName)))
														.exists();
											}
										}
									}
									if (!keepCache) {
										activity.audioCacheService.setPreserved(source,
												false);
										changed = true;
									}
								} else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepCache = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											if (existing.fileName != null
													&& existing.fileName.length() > 0) {
												keepCache = (new File(
														activity.audioCacheService
																.getPath(existing.fileName)))
														.exists();
											}
										}
									}
									if (keepCache) {
										activity.audioCacheService.setPreserved(source,
												true);
									} else {
										activity.audioCacheService.setStatus(source,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task (onStop cancels it) never touches the list.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Selects the track, gives the playlist to the service and sends its play action with the
	 * track index. Clearing trackTitleView makes refreshPlayerUi rewrite the title from the
	 * service, since it only does so when that field is null.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no item at that position, nothing is
		// started.
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent startPlayIntent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				startPlayIntent
						.putExtra(
								"com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
								position);
				startService(startPlayIntent);
				trackTitleView = null;
				// Starting a play before the first bind completes also binds, so the connection
				// callback can refresh the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startPlayIntent, serviceConnection,
							BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play starts at the playlist's current index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startPlayIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					startPlayIntent
							.putExtra(
									"com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex()
											: 0);
					startPlayIntent
							.putExtra(
									"com.mivorio.dev130378.app146353.extra.PLAYER_TYPE",
									3);
					startService(startPlayIntent);
					eventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it is playing this list;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast
								.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast
								.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The saved preference decides what counts as the current mode, so with "SHUFFLE"
				// saved the tap switches to SEQUENTIAL.
				if (defaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it is
				// treated as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Context menu items use these values as group ids and the track position as item id;
	 * onContextItemSelected reads both back.
	 */
	static final private int MENU_CONTEXT_RINGTONE = 1;
	static final private int MENU_CONTEXT_NOTIFICATION = 2;

	static final private int MENU_CONTEXT_ALARM = 3;
	static final private int MENU_CONTEXT_SHARE = 4;

	static final private int MENU_CONTEXT_PLAY = 11;
	static final private int MENU_CONTEXT_DOWNLOAD = 12;
	static final private int MENU_CONTEXT_CANCEL = 13;
	static final private int MENU_CONTEXT_PLAY_1 = 14;
	static final private int MENU_CONTEXT_PLAY_2 = 15;
	static final private int MENU_CONTEXT_PAUSE = 16;
	static final private int MENU_CONTEXT_STOP = 17;
	static final private int MENU_CONTEXT_REDOWNLOAD = 18;
	static final private int MENU_CONTEXT_DELETE = 19;

	static final private int MENU_CONTEXT_TRACK_INFO = 6;

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CONTEXT_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs a device with telephony as well as the feature switch.
			if (ringtoneEnabled && isPhone()) {
				menu.add(MENU_CONTEXT_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_CONTEXT_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_CONTEXT_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(MENU_CONTEXT_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Before API 23 the system setting is granted at install time, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so the ringtone option stays available.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code passed as which.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Saves the request, then shows the rationale dialog or asks for WRITE_EXTERNAL_STORAGE
	 * directly, using the type as the request code so onRequestPermissionsResult knows which sound
	 * to set. With permission already granted it sets the sound at once and clears the pending
	 * request.
	 */
	private void requestStoragePermission(int typeRingtoneNotificationOrAlarm,
			int trackIndex) {

		pendingPermissionType = typeRingtoneNotificationOrAlarm;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio3365.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								typeRingtoneNotificationOrAlarm);
			}
		} else {
			// Maps the type to a RingtoneManager kind: 1 ringtone, 2 notification, 3 alarm.
			switch (typeRingtoneNotificationOrAlarm) {
			case REQUEST_CODE_FILE_SAVE_PERMISSIONS:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS:

				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks for confirmation, then opens the system screen where this package can be allowed to
	 * modify system settings; the answer arrives in onActivityResult under
	 * REQUEST_CODE_SETTINGS_PERMISSIONS.
	 */
	private void requestWriteSettingsPermission(
			int typeRingtoneNotificationOrAlarm, int trackIndex) {
		pendingPermissionType = typeRingtoneNotificationOrAlarm;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev130378.app146353"));
							startActivityForResult(intent,
									REQUEST_CODE_SETTINGS_PERMISSIONS);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device is a phone; each failure shows
	 * its own toast. On success the item, playlist folder and type are passed to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager kinds are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio3365_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean showTrackInfo = false;
		// A dialog that was showing or a fetch that was pending makes showTrackInfo true, which
		// changes the maximum age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				showTrackInfo = true;
			}
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated screen does not start
		// playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is idle, an expandable list is loaded from its saved file and a fixed
		// list is built from the resource arrays at once; if it is busy, its broadcast will
		// deliver the list and only the spinner is restored.
		if (!Radio3365_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio3365_track_types,
					R.array.Radio3365_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead while track
				// info is involved.
				long maxAgeMillisecs = 0;
				if (!showingTrackInfo && !showTrackInfo) {
					// one day
					maxAgeMillisecs = 86400000L;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Fixed list: tracks, titles, descriptions and types come from parallel resource
				// arrays; the class name serves as the playlist id.
				Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(
						this);
				plb.path = "Radio3365/radio_playlist_146353_130378_3365";
				plb = plb.addTracks(this,
						R.array.Radio3365_track_files,
						R.array.Radio3365_track_titles,
						R.array.Radio3365_track_descriptions,
						R.array.Radio3365_track_types);
				plb.expandMode = Playlist.ExpandMode.AUTOMATIC;
				plb.shuffleMode = defaultPlaylistMode();
				plb.repeatMode = Playlist.RepeatMode.OFF;
				plb.id = getClass().getName();
				playlist = plb.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio3365_track_types,
						R.array.Radio3365_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio3365_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * With -1 the text color comes from the toolbar theme (left unchanged if the attribute is
	 * missing); any other value is used as given. The accent color is derived for the alternate
	 * color, and the play, pause and stop icons and the title and time texts are tinted.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		textColorAlt = textColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar color was found, so the control bar keeps its background; the text
		// color is still applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoDialogView = inflater
					.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								// Removing rather than dismissing makes the next showDialog(3)
								// call onPrepareDialog again, which starts a new fetch.
								removeDialog(3);
							}
						}
					});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1) {
					if (pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionType,
								pendingTrackIndex);
					}
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is), the playlist state name and its current
	 * index in this activity's own preferences; refreshList reads "listIndex" back to restore the
	 * scroll.
	 */
	private void savePosition() {
		int posn = 0;
		if (layoutManager != null) {
			posn = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (posn == -1)
				posn = 0;
			android.content.SharedPreferences p = getPreferences(0);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", posn);
					if (playlist != null) {
						e.putString("playerState",
								playlist.state
										.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_FILE_SAVE_PERMISSIONS: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case REQUEST_CODE_EXTERNAL_STORAGE_PERMISSIONS: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoDialogView != null) {

				TextView display = (TextView) infoDialogView
						.findViewById(R.id.title_text);
				if (display != null) {
					display
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				View editArtistHeading = infoDialogView
						.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				display = (TextView) infoDialogView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (display != null) {
						display.setText(trackInfoArtist);
						display.setVisibility(View.VISIBLE);
					}
				} else {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (display != null)
						display.setVisibility(View.GONE);
				}
				editArtistHeading = infoDialogView
						.findViewById(R.id.album_heading);
				artistLine = infoDialogView.findViewById(R.id.album_line);
				display = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (display != null) {
						display.setText(trackInfoAlbum);
						display.setVisibility(View.VISIBLE);
					}
				} else {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (display != null)
						display.setVisibility(View.GONE);
				}
				editArtistHeading = infoDialogView.findViewById(R.id.year_heading);
				artistLine = infoDialogView.findViewById(R.id.year_line);
				display = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (display != null) {
						display.setText(trackInfoYear);
						display.setVisibility(View.VISIBLE);
					}
				} else {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (display != null)
						display.setVisibility(View.GONE);
				}
				editArtistHeading = infoDialogView
						.findViewById(R.id.shoutcast_heading);
				artistLine = infoDialogView.findViewById(R.id.shoutcast_line);
				display = (TextView) infoDialogView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (display != null) {
						display.setText(trackInfoShoutcast);
						display.setVisibility(View.VISIBLE);
					}
				} else {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (display != null)
						display.setVisibility(View.GONE);
				}
				editArtistHeading = infoDialogView
						.findViewById(R.id.description_heading);
				artistLine = infoDialogView.findViewById(R.id.description_line);
				display = (TextView) infoDialogView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (display != null) {
						display.setText(trackInfoDescription);
						display.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the restored text has been laid
						// out.
						final ScrollView scrollView = (ScrollView) infoDialogView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView
											.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (editArtistHeading != null)
						editArtistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (display != null)
						display.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams use StreamInfoTask unless their URI is the one in lastBadHtml; assets
			// are read through a file descriptor with AssetInfoTask; anything else goes to
			// RemoteInfoTask.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewMetadata(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(
								new StreamInfoTask.Listener() {
									@Override
									public void onStreamInfo(ShoutcastInfo info) {
										showTrackInfo(item, info);
									}
								});
						metadataTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = item;
				// Shared result handler for asset and remote lookups: it stores the fields, swaps
				// the progress dialog for the info dialog and resets its scroll.
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album,
							String artist, String year) {
						metadataTask = null;
						pendingTrackItem = null;
						trackInfoTitle = title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						removeDialog(3);
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					metadataTask = assetTask;
					try {
						String path = item.uri;
						if (playlist != null && playlist.folder != null
								&& !"".equals(playlist.folder)) {
							path = playlist.folder + "/"
									+ path;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfoFields(item, null);
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				metadataTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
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
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml.
	 */
	private boolean hasNewMetadata(String source) {
		return (source != null && !source.equals(lastBadHtml));
	}

	/**
	 * With real stream info, the song title follows the item title after a blank line and the
	 * station text lists status, listeners, peak, maximum and bitrate, one per line; with null or
	 * the shared empty value only the title and description are set. Artist, album and year are
	 * always cleared.
	 */
	private void setTrackInfoFields(AudioItem item, ShoutcastInfo result) {
		String statusText;
		if (result != null && result != ShoutcastInfo.empty()) {
			String sep = System.getProperty("line.separator");
			// For example, item "Station" with song "Tune" gives "Station", two line separators,
			// then "Tune"; an empty song title leaves just "Station".
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title
					+ sep + sep + result.getSongTitle() : item.title;
			statusText = getString(result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ sep
					+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)
					+ sep
					+ getString(R.string.metadata_peak_listeners,
							result.peakListeners)
					+ sep
					+ getString(R.string.metadata_max_listeners,
							result.maxListeners)
					+ sep
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			statusText = "";
		}

		trackInfoShoutcast = statusText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio3365_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// one day
					long maxAgeMillisecs = 86400000L;
					loadPlaylist(maxAgeMillisecs);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent(
					"com.mivorio.dev130378.app146353.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent
					.putExtra(
							"com.mivorio.dev130378.app146353.extra.PLAYER_TYPE",
							3);
			bindService(startServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio3365_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The list is placed in the manager's static holder before SAVE is sent, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent outIntent = new Intent(
				"com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.SAVE", null,
				this, Radio3365_PlaylistManager.class);
		outIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
				"Radio3365_playlist.json");
		Radio3365_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(outIntent);
	}

	/**
	 * Updates the controls only when the service is playing this list; an inactive service shows
	 * "0:00", and polling starts only while playing.
	 */
	private void refreshPlayerUi() {
		AudioService audioService = this.audioService;
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter
						.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}

			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The view is looked up lazily because onStop does not clear it but the control bar may be
	 * inflated late.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * If the menu does not exist yet, progressStarted records the request and onCreateOptionsMenu
	 * shows the spinner once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		} else {
			// shown later, once the options menu exists
			progressStarted = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int context = item.getItemId();
		if (context != -1) {
			int requestId = 0;
			int type = item.getGroupId();
			switch (type) {
			case MENU_CONTEXT_RINGTONE:
				if (ringtoneEnabled) {
					// Sound items first need permission to write system settings, then external
					// storage access.
					if (canWriteSettings()) {
						requestStoragePermission(
								MENU_CONTEXT_RINGTONE, context);
					} else {
						requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE,
								context);
					}
					return true;
				}
				break;
			case MENU_CONTEXT_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(
								MENU_CONTEXT_NOTIFICATION, context);
					} else {
						requestWriteSettingsPermission(
								MENU_CONTEXT_NOTIFICATION, context);
					}
					return true;
				}
				break;
			case MENU_CONTEXT_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(
								MENU_CONTEXT_ALARM, context);
					} else {
						requestWriteSettingsPermission(
								MENU_CONTEXT_ALARM, context);
					}
					return true;
				}
				break;
			// Shares a text describing the item; if that text is empty the app name is used
			// instead.
			case MENU_CONTEXT_SHARE:
				if (shareItemEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(context);
						if (shareItem != null) {
							String sb = listeningToText(shareItem);
							if (sb.length() == 0) {
								sb = getString(
										R.string.listening_to,
										AppInfo.getAppName(this,
												appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sb);
						} else {
							requestId = R.string.error_could_not_get_selected_item;
							Toast
									.makeText(this, requestId,
											Toast.LENGTH_LONG).show();
						}
					} else {
						requestId = R.string.error_no_playlist;
						Toast.makeText(this, requestId, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Plays a downloadable item by queueing its download with a pending PLAY intent that
			// carries the index, playlist id, manager prefix and title, plus a pending LOAD intent
			// for the saved list. Each pending intent gets its own RequestCodes value so they do
			// not overwrite each other.
			case MENU_CONTEXT_PLAY:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(context);
					if (playItem != null && playItem.isDownloadable()
							&& !playItem.type
									.isLiveStream()) {
						int pendingIntentId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = (playItem.title);
						Intent intent = new Intent(
								"com.mivorio.dev130378.app146353.audio.action.PLAY", null,
								this, AudioService.class);
						intent
								.putExtra(
										"com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
										context);
						intent
								.putExtra(
										"com.mivorio.dev130378.app146353.extra.PLAYER_TYPE",
										3);
						if (currentPlaylist != null) {
							intent.putExtra(
									"com.mivorio.dev130378.app146353.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						intent
								.putExtra(
										"com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
										Radio3365_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra(
									"com.mivorio.dev130378.app146353.extra.TITLE",
									title);
						}
						Intent loadIntent = Radio3365_PlaylistManager
								.createLoadIntent(this,
										"Radio3365_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent
								.getService(this, RequestCodes.next(),
										loadIntent, 0);
						intent
								.putExtra(
										"com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
										loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent
								.getService(this, pendingIntentId,
										intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(playItem.uri, false,
										true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.mivorio.dev130378.app146353.extra.FROM_URI",
												playItem.uri);
								downloadIntent
										.putExtra(
												"com.mivorio.dev130378.app146353.extra.AUTOPLAY",
												true);
								downloadIntent
										.putExtra(
												"com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT",
												pendingIntent);
								startService(downloadIntent);
							}
							eventPrefix();
							getActivityTitleForAnalytics();
						} else {
							requestId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, requestId,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without auto-play, either directly through the bound cache service or by
			// intent.
			case MENU_CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(context);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(downloadItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent
									.putExtra(
											"com.mivorio.dev130378.app146353.extra.FROM_URI",
											downloadItem.uri);
							intent
									.putExtra(
											"com.mivorio.dev130378.app146353.extra.AUTOPLAY",
											false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case MENU_CONTEXT_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItem(context);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
						return true;
					}
				}
				break;
			case MENU_CONTEXT_DELETE:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(context);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(deleteItem.uri);
							return true;
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev130378.app146353.extra.FROM_URI",
									deleteItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
			// Resets the cached progress of the item to 0; if it is the service's current track,
			// playback also seeks to 0. requestId here only flags that the rows need redrawing.
			case MENU_CONTEXT_REDOWNLOAD:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(context)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(context), 0);
						}
						requestId = 1;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(context), 0);
						requestId = 1;
					}
					if (requestId != 0) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_CONTEXT_PLAY_1:
			case MENU_CONTEXT_PLAY_2:
				playTrack(context);
				eventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the service's current track in this list.
			case MENU_CONTEXT_PAUSE:
				if (audioService != null
						&& playlist != null
						&& playlist
								.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(context)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent outIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(outIntent);
					return true;
				}
				break;
			case MENU_CONTEXT_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist
								.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(context)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent outIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(outIntent);
					return true;
				}
				break;
			// Stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
			case MENU_CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(context);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingTrackItem = infoItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Any handled group returns true, even when its checks failed and nothing happened.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts that are present, then appends the
	 * URI when it is public; without a title it uses the URI alone. For example, title "Song",
	 * album "A" and year "2000" give "Song (A, 2000)". The result is wrapped in the listening_to
	 * string.
	 */
	private String listeningToText(AudioItem item) {
		String title = "";
		if (item != null) {
			String round = item.title;
			if (round != null && round.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					round += " (";
					if (hasAlbum) {
						round += album;
						if (hasArtist) {
							round += ", " + artist;
						}
						if (hasYear) {
							round += (", " + year);
						}
					} else if (hasArtist) {
						round += artist;
						if (hasYear) {
							round += (", " + year);
						}
					} else if (hasYear) {
						round += year;
					}
					round += ")";
				}
				title = round;
				if (item.hasPublicUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String source = item.uri;
				if (source != null && source.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the manager to load the saved list file; the maximum age travels with the request.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent outIntent = new Intent(
				"com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.LOAD", null,
				this, Radio3365_PlaylistManager.class);
		outIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
				"Radio3365_playlist.json");
		outIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(outIntent);
	}

	/**
	 * Places a playlist built without tracks, with this screen's modes and id, in the manager's
	 * holder, then sends the resource array ids to be expanded and saved afterwards, and shows the
	 * spinner until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void refreshPlaylist() {
		Intent outIntent = new Intent(
				"com.mivorio.dev130378.app146353.Radio3365.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio3365_PlaylistManager.class);
		Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
		plb.path = "Radio3365/radio_playlist_146353_130378_3365";
		plb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		plb.shuffleMode = defaultPlaylistMode();
		plb.repeatMode = Playlist.RepeatMode.OFF;
		plb.id = getClass()
				.getName();
		Radio3365_PlaylistManager
				.setCurrentPlaylist(plb.build());

		outIntent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio3365_track_files);
		outIntent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio3365_track_titles);
		outIntent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio3365_track_descriptions);
		outIntent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio3365_track_types);
		outIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
				"Radio3365_playlist.json");
		outIntent.putExtra(
				"com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(outIntent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps in the current list, restores the saved scroll
	 * position, then runs any pending auto-play if the service is already bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_radio3365));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		android.content.SharedPreferences p = getPreferences(0);
		if (p != null) {
			int posn = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(posn);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on another list, so
				// it never interrupts playback of this list.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSameAs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSameAs)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Preferences file holding the shuffle and repeat mode names.
	 */
	private SharedPreferences getPrefs() {

		return this.getSharedPreferences(
				"com.mivorio.dev130378.app146353.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Pause is shown and play hidden only while playing this list; anything else shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The list identity test used throughout to decide whether service state belongs to this
	 * screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * statusText is updated even when the title view is missing, so the text survives until the
	 * view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog switch to the main thread's queue, since
	 * the task reports back through a callback.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFields(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one still on screen; empty or null
	 * messages are ignored.
	 */
	private void showToast(final String message) {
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
	 * Applies the mode to this list and to the service's list, then saves its name under
	 * "PLAYLIST_MODE", which defaultPlaylistMode reads first.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode shuffleMode, String messageStr) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}
		if (messageStr != null && messageStr.length() > 0) {
			showToast(messageStr);
		}
	}

	/**
	 * Applies the mode through the service and to this list, then saves its name under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String messageStr) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if (messageStr != null && messageStr.length() > 0) {
			showToast(messageStr);
		}
	}

	/**
	 * When the service holds a list that does not match the current one but is the same playlist,
	 * finds the service's current item in the new list (by its old index, then by item, then by
	 * URI), makes it current and copies the playback state. For example, if the service is on
	 * index 4 and that item now sits at 6, the new list's current index becomes 6. A different
	 * playlist returns without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null) {
			if (newPlaylist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null) {
					Playlist.prepare();
					if (!serviceList.matches(playlist)) {
						if (!serviceList.isSameAs(newPlaylist)) {
							return;
						}
						int position = serviceList.getCurrentIndex();
						if (position == -1
								|| !AudioItem.isSame(
										newPlaylist.getItem(position),
										audioService
												.getCurrentItem())) {
							AudioItem currentItem = audioService
									.getCurrentItem();
							if (currentItem != null) {
								position = newPlaylist.indexOf(currentItem);
								if (position == -1) {
									position = newPlaylist
											.indexOfUri(currentItem.uri);
								}
							} else {
								position = -1;
							}
						}
						if (newPlaylist.isValidIndex(position)) {
							newPlaylist.setCurrentIndex(position);
						}
					}
					newPlaylist.state = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 3;
			}

		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		switch (menuItem.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			handled = true;

			savePosition();

			refreshPlaylist();
			eventPrefix();
			getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent outIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(outIntent);
			}
			break;

		// Shares the service's now-playing text and public URI when it is active, otherwise the
		// current playlist item; falls back to the app name when no text results.
		case R.id.share:
			handled = true;

			String sb = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText
								.equals(getString(R.string.no_track))) {
					sb = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.hasPublicUrl()) {
					if (sb.length() > 0) {
						sb += " ";
					}
					sb += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sb = listeningToText(playlist.getCurrentItem());
			}
			if (sb.length() == 0) {
				sb = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sb);
			startActivity(shareIntent);
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

}
