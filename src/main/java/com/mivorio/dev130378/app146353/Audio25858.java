/*
 * Shows a fixed audio playlist in a list and drives playback, caching and ringtone setting for it
 * through separate services. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes each of these, so the service fields are usable
 * only between the two calls. The playlist field is either built from resource arrays in onCreate
 * or delivered later by Audio25858_PlaylistManager through its PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts. When the service's playlist has the same content, the activity and
 * the player share one playlist object. Player changes reach the screen through
 * AudioServiceReceiver and a once-per-second position poll, and CacheSyncTask reconciles cache
 * states after the cache service connects.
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
import android.view.SubMenu;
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
 * Acts as its own click listener for the player controls and as the adapter's item-click and
 * context-menu listener, so list taps and long-press menus arrive in onItemClick,
 * onCreateContextMenu and onContextItemSelected below.
 */
public class Audio25858 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys for the shuffle and repeat choices, stored by enum name in the PREFS_NAME file and read
	 * back through getRepeatMode and getShuffleMode, so the choice survives playlist reloads.
	 */
	protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys written by savePlaylistState into the activity's own getPreferences file, which is a
	 * different file from PREFS_NAME; refreshList reads the list index back to restore the scroll
	 * position.
	 */
	protected static final String PREF_LIST_INDEX = "listIndex";
	protected static final String PREF_PLAYER_STATE = "playerState";
	protected static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Local broadcast actions for SetRingtoneService results; onStart registers
	 * SetRingtoneReceiver for both of them.
	 */
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET";

	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146353.SetRingtoneService.ERROR";

	// dialog ids
	protected static final int DIALOG_ITEM_INFO = 2;
	/**
	 * Managed dialog ids: DIALOG_GETTING_INFO shows a spinner while onPrepareDialog starts the
	 * lookup task, and DIALOG_ITEM_INFO then shows the collected trackInfo fields.
	 */
	protected static final int DIALOG_GETTING_INFO = 3;

	// context menu groups
	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * Context menu group ids. onCreateContextMenu puts the action in the group and the track index
	 * in the item id, and onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;

	/**
	 * Further group ids handled in onContextItemSelected for cache and playback actions on one
	 * track; each reads the track index from the menu item's id.
	 */
	protected static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	protected static final int CONTEXT_MENU_DOWNLOAD = 12;
	protected static final int CONTEXT_MENU_PIN = 13;
	protected static final int CONTEXT_MENU_PLAY = 14;
	protected static final int CONTEXT_MENU_PLAY_STREAM = 15;
	protected static final int CONTEXT_MENU_PAUSE = 16;
	protected static final int CONTEXT_MENU_STOP = 17;
	protected static final int CONTEXT_MENU_RESET = 18;
	protected static final int CONTEXT_MENU_DELETE = 19;

	// permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult;
	 * setSoundWithPermission maps each to one RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the 1 to 3 permission codes so the two result paths never mix.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Playlist file handed to the playlist manager for load, save and expand, and used to build
	 * the reload intent for download-and-play.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio25858_playlist.json";
	/**
	 * Name of the preferences file holding the repeat and shuffle modes.
	 */
	protected static final String PREFS_NAME = "com.mivorio.dev130378.app146353.AudioActivity";

	private static boolean defaultFlag = true;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; most methods test it
	 * for null because it stays null until binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cache connection's onServiceConnected and onServiceDisconnected or onStop;
	 * onStart binds only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the DIALOG_ITEM_INFO dialog, created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog; saved in onSaveInstanceState
	 * and re-applied after layout in onPrepareDialog, so recreation keeps the reading position.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog; a null or empty value hides that section's heading, line and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved in the instance state and restored in onCreate,
	 * where a restored value counts as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A stream uri equal to this value skips the stream lookup in onPrepareDialog and shows empty
	 * stream info; volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for the track type and file arrays; it decides between
	 * loading through the manager and building in place, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both playlist and service are ready; onCreate sets it
	 * false and whichever consumer runs clears it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Set when the activity hands over a retained instance on a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu starts
	 * the spinner once the refresh item is found. Saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button and cancel clear it, it is saved
	 * across recreation, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves it; used for the fallback share text naming the app.
	 */
	int appNameResId = -1;
	/**
	 * A ringtone request waiting on a permission step: the REQUEST_ code and the track index, both
	 * -1 when nothing is pending. The permission steps reset them when the chain ends or is
	 * declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the player controls (active) and for the shuffle and repeat indicators when off
	 * (inactive); both start equal and applyThemeColors replaces them from the toolbar theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * bindRequested keeps onStart from binding a second time while an earlier bind has not yet
	 * connected; onStop clears both after unbinding.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu actions; each is checked when the menu is built and again when
	 * the action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share action in the toolbar; when false the item is removed from the menu.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Visibility to apply on the next blink tick, flipped after every tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created during construction on the UI thread, so runnables posted to it run on that thread;
	 * the track info paths post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
	 * whichever of refreshList or onServiceConnected first has a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService; on connect it reconciles the two playlists, refreshes the UI and
	 * runs any pending auto-play, and on disconnect it only clears playerBound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the binder's stored reference; updatePlayerUi right
			// after reads it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			playerBound = true;
			updatePlayerUi();

			// A paused service playing this playlist makes the time label blink.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startPausedBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// If the service already holds a playlist with the same content, the activity
				// adopts the service's object so both share its current index, shuffle order and
				// state; if the service holds none, it receives this one. A different non-empty
				// service playlist is left as it is.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoStart(false);
				}

				// A launch request for a specific track wins over autoPlayOnLoad; both are cleared
				// so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			playerBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; each connect starts a fresh CacheSyncTask for the current
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// setCurrent and preload run before CacheSyncTask starts, and the task then queries
			// the service for every track's cache entry.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.preload("Audio25858_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio25858.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// The cache fields are cleared on disconnect, so later calls fall back to start
			// intents for the cache service.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; startPausedBlink
	 * starts it and startTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the service position and reschedules itself after 1000 ms only while the service is
	 * playing, so the chain ends by itself at pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text for a track: the title, then in parentheses whichever of artist, album and
	 * year are present, comma separated, then the uri when hasPublicUrl is true, all passed
	 * through R.string.listening_to. For title Song, artist Band, year 2001, no album and no
	 * public url, the inner text is Song (Band, 2001). With no title the bare uri is used; with
	 * neither, the format receives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String all = "";

		if (item != null) {
			String partial = item.title;
			if ((partial != null) && (partial.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					partial = partial + " (";
					if (hasArtist) {
						partial += artist;
						if (hasAlbum) {
							partial += ", " + album;
						}
						if (hasYear) {
							partial += ", " + year;
						}
					} else if (hasAlbum) {
						partial += album;
						if (hasYear) {
							partial += ", " + year;
						}
					} else if (hasYear) {
						partial += year;
					}
					partial += ")";
				}

				// The public uri is appended after a space so a shared message carries a playable
				// link.
				if (item.hasPublicUrl()) {
					if (partial.length() > 0) {
						partial = partial + " ";
					}
					partial = partial + item.uri;
				}

				all = partial;
			} else {
				partial = item.uri;
				if ((partial != null) && (partial.length() > 0)) {
					all = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, all);
	}

	/**
	 * Entry point of the ringtone chain once write-settings access exists. It records the request
	 * in the pending fields, then either asks for storage permission or, when already granted,
	 * starts SetRingtoneService for the matching RingtoneManager type.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request waits for the user to
			// accept the confirm dialog; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface arg0, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio25858.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The outcome arrives in onRequestPermissionsResult, which reads pendingTrackIndex, so
			// the pending fields are not reset on this path.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission already granted: dispatch at once and then clear the pending pair.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION:
			startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM:
			startSetRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with maxAge as a
	 * millisecond limit; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.LOAD", null, this,
				Audio25858_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the trackInfo fields for a stream. With stream info present, the song title is
	 * appended to the item title and a five-line block lists status, listeners, peak, maximum and
	 * bitrate. Artist, album and year are blanked so onPrepareDialog hides those sections.
	 */
	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo streamInfo) {
		String shoutcastText;
		// The test against ShoutcastInfo.empty() compares references, not content.
		if ((streamInfo != null) && (streamInfo != ShoutcastInfo.empty())) {
			String delimiter = System.getProperty("line.separator");

			// Example: item title Radio X with song Tune gives Radio X, a blank line, then Tune;
			// an empty song title leaves just Radio X.
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + delimiter + delimiter + streamInfo.getSongTitle()
					: item.title;

			String text = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			text += delimiter;
			text += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
			text += delimiter;
			text += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
			text += delimiter;
			text += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
			text += delimiter;
			text += getString(R.string.metadata_bitrate, streamInfo.bitrate);
			shoutcastText = text;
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
	 * Clears the pending lookup at once and posts the dialog switch to the handler so it runs on
	 * the UI thread. DIALOG_GETTING_INFO is removed before DIALOG_ITEM_INFO is shown, so the
	 * spinner does not stay behind the result.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setStreamTrackInfo(item, streamInfo);
					// A fresh result always starts scrolled to the top; only a restored dialog
					// keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ITEM_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon and
	 * switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = 0;

			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, persists the mode name and shows the toast when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist listObj;
		if (audioService != null) {
			listObj = audioService.getPlaylist();
		} else {
			listObj = null;
		}
		if (listObj != null) {
			listObj.shuffleMode = newMode;
			// The service list is reshuffled only when hasSameOrder is false against the
			// activity's playlist; when both fields hold the same object, as after
			// onServiceConnected adopts it, it was already shuffled above.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sequenceEquals = false;
				if (playlist != null) {
					sequenceEquals = (listObj.hasSameOrder(playlist));
				}
				if (!sequenceEquals) {
					listObj.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences SharedPrefs = getPrefs();
		if (SharedPrefs != null) {
			SharedPreferences.Editor editor = SharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE,
						newMode.name());
				// commit writes to disk before returning, unlike apply.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint; ONE_TRACK uses the
	 * repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color = 0;

			switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, updates the indicator,
	 * persists the mode name and shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences SharedPrefs = getPrefs();
		if (SharedPrefs != null) {
			SharedPreferences.Editor editor = SharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE,
						mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on which; back-press or outside-touch
	 * dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service's
	 * playlist is this one. Both views are looked up once and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Asks for write-settings access through a confirm dialog and, on OK, opens the system screen
	 * for this package; its result reaches onActivityResult with REQUEST_WRITE_SETTINGS, which
	 * resumes the chain from the saved pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// keeps the service playlist's current track when it holds the same items
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new list nothing happens; when the service holds no
		// playlist, the new one is simply handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service playlist neither matches the current one nor isSameAs the new
				// one, the method returns and the new list is not given to the service.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when the new list holds the service's current
					// item at that position; otherwise the item is looked up by indexOf, then by
					// uri. Example: the service is at index 3, but the reloaded list has a track
					// inserted earlier, so index 3 holds another item; indexOf finds the playing
					// item at 4 and the new list's cursor moves to 4.
					int currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1)
							|| !AudioItem.isSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own cursor unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() == 0)) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A color of -1 means none was supplied: the text color of the toolbar theme becomes the
	 * active tint when that theme attribute resolves, otherwise the previous active tint stays.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = color;
			}

		} else {
			activeColor = color;
		}

		// The inactive tint is what ThemeUtils.getAccentColor returns for the toolbar theme,
		// falling back to the active tint when there is no toolbar theme; both are then applied to
		// every control, indicator and time label found in the layout.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Runs a chain of checks, each ending in a toast: external storage mounted, a playlist, a
	 * valid index, not a live stream, and telephony for ringtones. Only when all pass is
	 * SetRingtoneService started.
	 */
	private void startSetRingtone(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams are refused with a toast that names the sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony cannot take a ringtone; notification and alarm
					// sounds are still allowed there.
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist folder and the RingtoneManager
					// type; its results come back as BROADCAST_RINGTONE_SET or BROADCAST_ERROR.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends it a play request for
	 * the index, then refreshes the UI or binds if no connection exists yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// When the adapter is missing or returns no item, only the playlist cursor moves and
		// nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// The service has been started in either case; binding here lets onServiceConnected
			// refresh the UI once the connection exists.
			if (!playerBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText keeps the last title even when the view is missing; it is saved across recreation
	 * and compared with R.string.no_track elsewhere to tell an idle player from one showing a
	 * track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Puts a playlist built with no tracks, carrying this screen's path, id and current modes,
	 * into the manager's static slot, then asks the manager to expand the track resource arrays
	 * and save the result to PLAYLIST_FILENAME. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio25858_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.path = "Audio25858/playlist_146353_130378_25858";
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, which download-and-play passes to the service
		// as PLAYLIST_ID.
		pb.id = getClass().getName();
		Audio25858_PlaylistManager.setLoadedPlaylist(pb.build());

		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25858_track_files);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25858_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25858_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25858_track_types);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Installs or updates the list adapter for the current playlist, restores the scroll position
	 * and then runs any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio25858));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		// The first visible row saved by savePlaylistState is restored, 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on another playlist, so a
		// track already playing or paused from this list is not restarted. Example: launched with
		// AutoPlayTrack 2 while the service is paused on this same list, nothing plays and the
		// request is still consumed.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no track request and no autoPlayOnLoad the method returns before the flag
				// reset below.
				if (!autoPlayOnLoad) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the persisted mode name, OFF by default; Enum.valueOf throws IllegalArgumentException
	 * on a name that matches no constant. The playlist, the service and OFF are consulted in that
	 * order only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			String repeatName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playlistMode = null;

		if (prefs != null) {
			String playlistName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistName);
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first fully visible row, 0 when no row is fully visible, and when a playlist
	 * exists its state name and current index, into the activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this one; most broadcast
	 * handling and play-state UI is gated on it, so a service busy with another playlist leaves
	 * this screen idle.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * telephony.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Puts the seek bar at 0 and the time label at 0:00, looking the bar up if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears any remembered request, so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service. When the service's playlist
	 * is this one, the bar is enabled and synced; otherwise everything returns to an idle state
	 * showing R.string.no_track.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up each time because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// isActive gates the duration and position reads; an inactive service leaves the
				// bar enabled but at 0.
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now playing text replaces the title only when no title is
					// shown yet or it still reads no_track, so an error message set by the
					// receiver is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String timeText;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-per-second poll, which stops rescheduling by itself when
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the poll also reach this
						// listener with fromUser false and are ignored.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			// Stops any pause blink and leaves the time label visible.
			startTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to write
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.action.SAVE", null, this,
				Audio25858_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio25858_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startPausedBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void startTimeBlink() {
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative indexes are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the action in its group id and the track index in its item id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its switch and telephony, matching the refusal in
			// startSetRingtone.
			if (ringtoneEnabled && isPhone()) {
				menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio25858_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the material style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles only the write-settings screen: if access was granted, the pending request continues
	 * through setSoundWithPermission, which may still ask for storage permission; otherwise the
	 * pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player control taps by view id; play, pause and stop need a bound service and
	 * return quietly without one.
	 */
	@Override
	public void onClick(View target) {
		if (target == null) {
			return;
		}

		switch (target.getId()) {
		case R.id.play:
		{
			if (audioService == null) {
				return;
			}

			// The service receives this playlist before the play request, so the index below
			// refers to it; with no playlist the index is 0.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case R.id.pause:
		{
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		break;
		case R.id.stop:
		{
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		break;
		case R.id.prev:
		{
			// While this playlist is the service's, the service moves tracks; otherwise only the
			// local cursor moves and the list is redrawn to show it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
		case R.id.next:
		{
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
		case R.id.indicator_shuffle:
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		break;
		case R.id.indicator_repeat:
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
		break;
		}
	}

	/**
	 * Decodes a context menu choice: the item id is the track index and the group id is the
	 * action. Handled actions return true; unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int track = item.getItemId();
		// An item id of -1 is not one of this screen's entries, so the base class handles it.
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info shows the spinner first; onPrepareDialog for DIALOG_GETTING_INFO reads
		// pendingItem and starts the lookup.
		if (groupId == CONTEXT_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(track);
				if (item1 != null) {
					item1.type.isLiveStream();
					pendingItem = item1;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case CONTEXT_RINGTONE:
			if (ringtoneEnabled) {
				// Without write-settings access the chain starts at the system screen; with it,
				// directly at the storage permission check.
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_RINGTONE, track);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, track);
				}
			}
			break;
		case CONTEXT_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_NOTIFICATION, track);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, track);
				}
			}
			break;
		case CONTEXT_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_ALARM, track);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM, track);
				}
			}
			break;
		case CONTEXT_SHARE:
		{
			Intent share = null;
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// The send intent is started only when an item was found; otherwise a
						// toast explains why.
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}

						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (share != null) {
					startActivity(share);
				}
			}
		}
		break;
		// Only downloadable, non-live tracks qualify. A play PendingIntent carrying the track
		// index, playlist id, manager prefix, title and a second PendingIntent that reloads the
		// playlist file is handed to the cache service as its autoplay intent, through the bound
		// service or a DOWNLOAD start intent.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(track);
				if ((item1 != null) && item1.isDownloadable() && (!item1.type.isLiveStream())) {
					// Each PendingIntent gets its own RequestCodes.next() value;
					// PendingIntent.getService with flags 0 returns an existing PendingIntent for
					// an equal intent and request code, so distinct codes keep the intents apart.
					int requestCode = RequestCodes.next();

					Playlist tmpPlaylist = playlist;
					String title = item1.title;

					Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", track);
					intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
					if (tmpPlaylist != null) {
						intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", tmpPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Audio25858_PlaylistManager.getPrefixName());
					if ((title != null) && (!title.isEmpty())) {
						intent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
					}
					Intent loadIntent = Audio25858_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.queueDownload(item1.uri, false, true, pendingIntent);
					} else {
						Intent queueDownload = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						queueDownload.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
						queueDownload.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
						queueDownload.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(queueDownload);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(track);
				if ((item1 != null) && item1.isDownloadable() && (!item1.type.isLiveStream())) {
					// The bound service is used directly; when unbound, a DOWNLOAD intent with
					// AUTOPLAY false starts the cache service instead.
					if (audioCacheService != null) {
						audioCacheService.download(item1.uri);
					} else {
						Intent download = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
						download.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
						startService(download);
					}
				}
			}
			break;
		case CONTEXT_MENU_PIN:
			// Pinning needs the bound cache service; there is no start-intent path for it.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					audioCacheService.setPreserved(audioItem.uri, true);
				}
			}
			break;
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_PLAY_STREAM:
			playTrack(track);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_PAUSE:
			if ((audioService != null) && (playlist != null)) {
				// Pause and stop act only on the track the service is currently playing from this
				// playlist; other rows are ignored.
				boolean doPause = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(track));
				if (doPause) {
					audioService.playerType = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case CONTEXT_MENU_STOP:
			if ((audioService != null) && (playlist != null)) {
				boolean doStop = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(track));
				if (doStop) {
					audioService.playerType = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case CONTEXT_MENU_RESET:
			if ((audioService != null) && (playlist != null)) {
				boolean refreshList = false;
				// Resetting the current track also seeks the player to 0; for any other track only
				// the stored cache progress is zeroed, which needs the bound cache service.
				if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(track))) {
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(track), 0);
					}
					refreshList = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(track), 0);
					refreshList = true;
				}

				if (refreshList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_MENU_DELETE:
			// Deletion goes through the bound service when present and otherwise through a DELETE
			// start intent with the track uri.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent delete = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
						startService(delete);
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
	 * Builds the controls and list, restores saved state, reads any auto-play request, then
	 * chooses how the playlist arrives; services are bound later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio25858_activity_title);

		// The player controls are inflated into the stub; View.NO_ID keeps the inflated root's own
		// id instead of assigning a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view must exist in audio_main; later methods call it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		// Restores the dialog and title state saved in onSaveInstanceState under the same keys. A
		// saved pendingItem means a lookup was interrupted, which counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play request is read only on a fresh start, so recreation after rotation does
		// not play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;
		// Three paths: with the manager idle and an expandable playlist, load the saved file; idle
		// and not expandable, build the playlist from resources at once; with the manager busy,
		// wait for its broadcast.
		if (!Audio25858_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio25858_track_types, R.array.Audio25858_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved file is accepted up to 86400000 ms (24 hours) old; while track info is
				// showing or being restored a max age of 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio25858/playlist_146353_130378_25858";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio25858_track_files,
						R.array.Audio25858_track_titles, R.array.Audio25858_track_descriptions,
						R.array.Audio25858_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Expandability is recomputed only on a fresh start; after recreation the saved
				// value is already in the field.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio25858_track_types, R.array.Audio25858_track_files);
			}

			if (Audio25858_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the tints from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs; each is built once per id and then refreshed through
	 * onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ITEM_INFO:
		{
			// The view is kept in a field because onPrepareDialog fills it each time the dialog is
			// shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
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
		}

		case DIALOG_GETTING_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the lookup and removes the dialog, so the next
			// request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows or removes the share and refresh actions; the refresh item reference is kept so the
	 * spinner can be started or stopped later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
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
		// The refresh action exists only when needRefreshAction is set; a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference, so late callbacks find no
	 * service to use.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items this screen handles return true; unhandled ones, and the two shuffle entries, go to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
		{
			// The scroll position is saved before the expand request, because refreshList restores
			// it when the expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;
		case R.id.share:
		{
			// Share text comes from the service when it is active, with the public uri appended
			// when the item has one; otherwise from the playlist's current item; and as a last
			// resort from the app name.
			String name = "";
			if ((audioService != null) && (audioService.isActive())) {
				String trackName = audioService.getNowPlayingText();
				if ((trackName != null) && (trackName.length() > 0)
						&& (!trackName.equals(getString(R.string.no_track)))) {
					name = getString(R.string.listening_to, trackName);
				}

				AudioItem item1 = audioService.getCurrentItem();
				if ((item1 != null) && item1.hasPublicUrl()) {
					if (name.length() > 0) {
						name = name + " ";
					}
					name = name + item1.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				name = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (name.length() == 0) {
				name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, name);
			startActivity(share);
		}
		break;
		// Both shuffle entries apply the mode and still pass through the base class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		case R.id.stop:
		{
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		default:
			processed = false;
			break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Saves the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Fills the track info view, or starts the lookup behind the spinner, each time one of the
	 * managed dialogs is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_ITEM_INFO:
		{
			// Each section below follows one rule: a non-empty value shows its heading, divider
			// line and text, and an empty one hides all three.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View header2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				header2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				header2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				header2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				header2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// scroll to last position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out the new
							// text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		break;
		case DIALOG_GETTING_INFO:
		{
			// Picks the lookup by track kind: stream info for live streams, asset metadata for
			// bundled files, remote metadata otherwise; the task is stored in pendingTask so it
			// can be cancelled.
			AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// A stream uri equal to lastBadHtml skips the network lookup and shows the
					// item with empty stream info.
					if (isNewHtml(infoItem.uri)) {
						pendingItem = infoItem;
						StreamInfoCallback listener = new StreamInfoCallback(this, infoItem);
						StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{infoItem.uri});
					} else {
						showTrackInfo(infoItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = infoItem;
					TrackInfoCallback listener = new TrackInfoCallback(this, infoItem);
					if (infoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							// Asset names are prefixed with the playlist folder when it is set;
							// for folder audio and uri one.mp3 the asset opened is audio/one.mp3.
							String name = infoItem.uri;
							String dir = playlist.folder;
							if ((dir != null) && (!"".equals(dir))) {
								name = dir + "/" + name;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new TrackInfoErrorNotifier(this, infoItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{infoItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoDialogCloser(this));
				}
			}
		}
		break;
		}
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemResId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem item1 = shuffleMenu.findItem(itemResId);
				if (item1 != null) {
					item1.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemResId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item1 = repeatMenu.findItem(itemResId);
				if (item1 != null) {
					item1.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a ringtone request after the storage permission prompt, using the track index
	 * stored before the prompt.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared whatever the outcome, so a denied request leaves nothing to
		// resume.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to a stopped screen with an expandable playlist, an EXPANDED status starts a new
	 * expansion and a SAVED status reloads the file with a 24-hour limit; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio25858_PlaylistManager.readStatus(this);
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

	/**
	 * Marks that a configuration change is retaining the instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			// The scroll offset is read from the live view only while the dialog is showing;
			// otherwise no offset is written.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the receivers, then redraws the player from whatever the
	 * service reports.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);
		// bindRequested prevents a second bind while the first has not yet connected.
		if (!playerBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only while their field is null, and onStop
		// unregisters them and nulls the field, so each is registered at most once per start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the service connects this shows the idle state; onServiceConnected redraws again.
		updatePlayerUi();
	}

	/**
	 * Saves the playlist if needed, cancels the sync task, unbinds both services and unregisters
	 * the receivers registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written only when the manager is not already saving or expanding.
		if ((playlistExpandable) && (!Audio25858_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// Cancelling here ends the task's loop at its next isCancelled check and suppresses its
		// list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A background of -1 means none was found and the controls keep their background; the text
	 * color then sets the tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			if (BROADCAST_RINGTONE_SET.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a missing saved file triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hasPlaylist is computed before the field is replaced, so it reports whether the
				// service had no playlist or one matching the old one; only then is the new
				// playlist forced onto the service below.
				boolean hasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist)));

				// keep the user's repeat and shuffle selections
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// The manager hands its result through a static slot; a null result leaves the
				// current playlist in place.
				Playlist newPlaylist = Audio25858_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					savePlaylist();

					if (hasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerUi();

					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startPausedBlink();
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist - expand it
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist)));

				// keep the user's repeat and shuffle selections
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio25858_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (hasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner stops whether or not a playlist arrived.
				stopRefreshProgress();
			} else if ("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.Audio25858.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name this enum lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {
		}
	}

	/**
	 * Mirrors the player's broadcasts onto the controls, title and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();

			// Broadcasts from a service playing another playlist are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = i.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				i.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);

				// The state name from the extra is turned into the enum; each state sets the
				// buttons and blink to match.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
				{
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}
				break;
				case Stopped:
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimeBlink();

					// A stopped player clears the title unless it already shows no_track.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
				}
				break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;
				case Paused:
				{
					updatePlayPauseButtons(false);
					startPausedBlink();
				}
				break;
				default:
					break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = i.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = i.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; text arriving while the service is stopped and a
				// title is still shown blanks the title instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				String errorMessage = i.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Walks the playlist in the background and brings each track's cache entry in line with the
	 * files and the player, returning whether anything changed. The activity reference is set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio25858 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean anyChanged = false;

			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				return new Boolean(anyChanged);
			}

			boolean cacheAvailable = NetworkState.isCacheAvailable();
			boolean downloadAllowed = NetworkState.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean playingFromThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem playingFile = playingFromThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int length = activity.playlist.size();
				for (int i = 0; i < length; i++) {
					// Checked each round so cancellation in onStop ends the walk early.
					if (isCancelled()) break;

					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String origPath = item.uri;

						boolean isCurrent = item.isSameTrack(playingFile);

						if (activity.audioCacheService.isReady(origPath)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(origPath);

							// Example: an entry marked DOWNLOADED whose file exists becomes
							// preserved; if the file is gone, or the cache is unavailable, it
							// returns to NONE. A preserved entry whose file is gone loses the
							// flag.
							if (cacheItem.preserved) {
								boolean cacheExists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
								if (!cacheExists) {
									activity.audioCacheService.setPreserved(origPath, false);
									anyChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheExists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
								if (cacheExists) {
									activity.audioCacheService.setPreserved(origPath, true);
								} else {
									activity.audioCacheService.setStatus(origPath, CacheItem.CacheState.NONE);
								}
								anyChanged = true;
							}

							CacheItem.CacheState cacheStatus = cacheItem.state;
							// Queued downloads start only when downloading is allowed; a PLAYING
							// or STREAMING mark on anything but the current track of this playlist
							// is reset to STOPPED.
							if ((downloadAllowed) && (cacheStatus == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable())
										&& (!item.type.isLiveStream())) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (((cacheStatus == CacheItem.CacheState.PLAYING)
									|| (cacheStatus == CacheItem.CacheState.STREAMING))
									&& ((!playingFromThisList) || (!isCurrent))) {
								activity.audioCacheService.setStatus(origPath, CacheItem.CacheState.STOPPED);
								anyChanged = true;
							}
						}

						// The current track's status follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if ((playingFromThisList) && (isCurrent)) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setStatus(origPath,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								anyChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(origPath, CacheItem.CacheState.PAUSED);
								anyChanged = true;
							}
						}
					}
				}
			} else {
				// Without the player only the file checks run; entries needing no change continue
				// without setting anyChanged.
				int length = activity.playlist.size();
				for (int i = 0; i < length; i++) {
					if (isCancelled()) break;

					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String origPath = item.uri;

						if (activity.audioCacheService.isReady(origPath)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(origPath);

							if (cacheItem.preserved) {
								boolean cacheExists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
								if (!cacheExists) {
									activity.audioCacheService.setPreserved(origPath, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheExists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
								if (cacheExists) {
									activity.audioCacheService.setPreserved(origPath, true);
								} else {
									activity.audioCacheService.setStatus(origPath, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							anyChanged = true;
						}
					}
				}
			}
			return new Boolean(anyChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task does not touch the list; otherwise the list is redrawn only when
			// some entry changed.
			if (isCancelled()) return;

			boolean changedAnyValues = ((Boolean)result).booleanValue();
			if (changedAnyValues) {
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
}
