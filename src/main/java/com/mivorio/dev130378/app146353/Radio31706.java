/*
 * Runs the screen for one radio playlist: it gets the track list into a RecyclerView and drives
 * playback through a bound AudioService, mirroring that service's state in the play and pause
 * buttons, time text, seek bar and title. onCreate either asks Radio31706_PlaylistManager to load
 * or expand the list or builds it in place. PlaylistManagerReceiver then adopts the manager's
 * current playlist, syncs it into the service and refreshes the adapter. onStart binds the player
 * and cache services and registers the local receivers, and onStop saves, unbinds and unregisters,
 * so service-dependent code checks audioService for null. Most display updates pass through
 * isPlayingThisPlaylist, so another screen's playback is ignored, and context menu actions carry
 * the action in the group id and the track index in the item id.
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
 * Screen for one radio playlist: binds the audio service, follows its local broadcasts, loads or
 * expands the playlist through Radio31706_PlaylistManager, and offers per-track context actions
 * such as setting a ringtone, sharing, caching and showing track info.
 */
public class Radio31706 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Obtained in onCreate before anything else uses it; onStart registers the three receivers
	 * with it and onStop unregisters them, so only local broadcasts from inside this app reach
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers one only when the field is null, and onStop unregisters it and nulls the
	 * field.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Static, so one instance is shared by every copy of this screen; only isParentReachable
	 * consults it.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	/**
	 * Stays -1 until onCreate looks it up through AppInfo; both share paths pass it to
	 * AppInfo.getAppName when no track text is available.
	 */
	int appNameResId = -1;

	/**
	 * A sound request waiting on a permission step: pendingType is 1 for ringtone, 2 for
	 * notification, 3 for alarm, and both fields are -1 when nothing is pending. They live only in
	 * memory and are not written to the saved instance state.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Taken from the palette swatch in onToolbarSwatchReady and used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Read again from PodcastPreferences on every onStart, so a change made elsewhere applies when
	 * the screen comes back.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;
	/**
	 * Created on the first showToast call and then reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * ARGB tints for the controls, mostly opaque white to begin with; applyThemeColor replaces
	 * foregroundColor and derives accentColor from it and the toolbar theme.
	 */
	private int foregroundColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
	 * marks a bind already sent, so onStart does not issue a second one before the first connects.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags choose which context menu entries onCreateContextMenu adds and which
	 * onContextItemSelected acts on. The ringtone, notification and alarm entries start switched
	 * off, and sharing starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Holds the visibility the next blink tick applies; the tick then flips it, so successive
	 * ticks alternate between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built while the activity is constructed on the main thread, so Runnables posted from lookup
	 * callbacks run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Vertical offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
	 * onCreate restores it, and refreshTrackInfoViews applies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog (2), filled by showTrackInfo or the tag callbacks and saved
	 * across recreation. refreshTrackInfoViews hides any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once by onCreateDialog(2) and kept so refreshTrackInfoViews and onSaveInstanceState
	 * can reach the dialog's child views.
	 */
	View trackInfoView;

	/**
	 * The track whose info is being fetched behind the progress dialog (3). It is parcelled into
	 * the saved state, and onCreate treats its presence as a lookup still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, kept so cancelling dialog 3 or destroying the screen can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewSource to skip lookups for a URL recorded as bad; saved and restored under
	 * the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Index taken from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
	 * whichever of onServiceConnected and updateList first has both a playlist and a service, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays need the playlist manager to expand them. It decides whether
	 * onRestart reloads or re-expands the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * This screen's list. It can be replaced by the manager's instance or by the service's, so
	 * other code compares lists with isSameAs rather than by reference.
	 */
	private Playlist playlist;
	private ImageButton playButton;

	/**
	 * The refresh menu item whose action view acts as the progress spinner. It is null until
	 * onCreateOptionsMenu runs, and stays null when the list is not expandable.
	 */
	private MenuItem refreshItem;
	/**
	 * progressPending remembers a spinner request made before the menu existed; needRefreshAction
	 * says whether the menu keeps the refresh item. Both are saved and restored across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be open. Its OK button and its cancel clear it, and it is
	 * saved so a recreated screen reopens the info.
	 */
	boolean showingTrackInfo;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is
	 * compared with the no-track string and restored after recreation.
	 */
	private String statusText;
	/**
	 * Found lazily with findViewById and cached. Every use checks for null first, because the
	 * controls come from a ViewStub whose inflation can fail.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Set in onCreate and then used without a null check by playTrack, the state broadcast handler
	 * and the prev and next buttons.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Binding callbacks for AudioService. On connect they reconcile this screen's playlist with
	 * the service's and run any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through a reference that can already be cleared, so
			// audioService may be null here; the code below checks it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The flag is raised before updateNowPlaying and any auto-play, so playTrack below
			// sees the service as bound and does not bind again.
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null) {
				// A playlist left paused by an earlier visit starts the time display blinking
				// again.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused &&
							blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is handed this playlist without auto-start, so binding alone
				// never starts audio.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// 3 is the player type every request from this screen sends; the same value
					// appears in the PLAYER_TYPE extras of the play and bind intents.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Taking the service's own instance means later moves of the current index are
					// seen by both the service and the adapter.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play runs once: the requested index wins, otherwise track 0 when
				// autoPlayPending is set, and both flags are cleared so a rebind does not play
				// again.
				if (autoPlayTrack >= 0) {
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
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};


	/**
	 * Binding callbacks for AudioCacheService. Each connection starts a CacheSyncTask that
	 * reconciles cache state for the whole list.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// Same pattern as the player binding; the cache service is assumed non-null
					// here.
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheBound = true;
					audioCacheService.setCurrent("audio_cache.dat");
					audioCacheService.preload("Radio31706_cache.dat");
					// The sync starts only once the service is bound, because doInBackground does
					// nothing while audioCacheService is null. onStop cancels it.
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.execute();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					// Clearing cacheServiceConnection lets a later bind create a fresh connection.
					cacheServiceConnection = null;
				}
			};

	/**
	 * Builds the "listening to" text. Example: title "Song", artist "A", year "1999", no album
	 * gives "Song (A, 1999)"; with no title the URL alone is used, and with neither the argument
	 * is an empty string.
	 */
	private String formatTrackText(AudioItem item) {
		String latestTrackText = "";
		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				latestTrackText = title;

				// Artist, album and year are joined by comma and space in that fixed order.
				// Example: title "Song", no artist, album "B", year "2001" gives "Song (B, 2001)";
				// album alone gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					latestTrackText += " (";
					if (hasArtist) {
						latestTrackText += artist;
						if (hasAlbum) {
							latestTrackText += ", ";
							latestTrackText += album;
						}
						if (hasYear) {
							latestTrackText += ", ";
							latestTrackText += year;
						}
					} else if (hasAlbum) {
						latestTrackText += album;
						if (hasYear) {
							latestTrackText += ", ";
							latestTrackText += year;
						}
					} else if (hasYear) {
						latestTrackText += year;
					}
					latestTrackText += ")";
				}
				// The URL is added after the title only when the item asks for it.
				if (item.hasPublicUrl()) {
					// latestTrackText already holds the non-empty title at this point, so the
					// separating space is always added before the URL.
					if (latestTrackText.length() > 0) {
						latestTrackText += ' ';
					}
					latestTrackText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					latestTrackText = item.uri;
				}
			}
		}
		// Whatever was built, including an empty string, is wrapped in the listening_to format, so
		// the result is never null.
		return getString(R.string.listening_to, latestTrackText);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31706_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean enabled = true;


	/**
	 * Routes a ringtone, notification or alarm request (type 1, 2 or 3) through the storage
	 * permission. Type and index are kept in fields because the answer arrives later in
	 * onRequestPermissionsResult, which receives the type as its request code.
	 */
	private void startSetSound(final int type, final int index) {
		// The fields are set before any branch because the rationale dialog's OK button and the
		// later permission result both read them.
		pendingType = type;
		pendingIndex = index;
		// When the storage permission is already granted the sound is set at once; otherwise the
		// request waits for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType is passed as the request code so the result
										// callback can tell which sound kind was asked for.
										ActivityCompat.requestPermissions(Radio31706.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling clears the pending request so a
										// later result cannot apply a stale index.
										pendingType = -1;
										pendingIndex = -1;
										break;
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// When the permission is already granted the work runs at once, and the pending fields
			// are cleared straight away.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; a file older than maximumAge
	 * milliseconds is not used, and 0 forces a reload. The answer comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maximumAge) {
		// This uses the same file name as saveCurrentPlaylist and expandPlaylist, so load, save
		// and expand all work on one JSON file.
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.LOAD",
				null,
				this,
				Radio31706_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31706_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/**
	 * Called from Radio31706TrackDownloadListener with the lookup result. The dialog work is posted
	 * to the main thread, and the task fields are cleared first so the progress dialog's cancel
	 * does not cancel a finished task.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		clearTrackInfoState();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is closed before dialog 2 opens. removeDialog also
					// discards it, so the next lookup builds a fresh one through onCreateDialog.
					removeDialog(3);
					// No result, or the shared empty result, shows only the item's own title and
					// description.
					if (result == null || result == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// line.separator is "\n" on Android. Example: title "Jazz" with song title
						// "Live Set" becomes "Jazz\n\nLive Set"; an empty song title leaves just
						// "Jazz".
						String s = System.getProperty("line.separator");
						// A known station name goes two line breaks below the title; otherwise
						// only the title is shown.
						trackInfoTitle = result.getSongTitle().length() > 0 ?
								(item.title + s + s + result.getSongTitle()) : item.title;
						// The first line reads online for any non-zero status and offline for 0.
						// The listener counts, the peak, the maximum and the bitrate follow one
						// per line.
						trackInfoShoutcast = "" +
								getString(result.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								s +
								getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) +
								s +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) +
								s +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) +
								s +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					// These fields are cleared so the dialog does not show tags left over from an
					// earlier file lookup; refreshTrackInfoViews hides the empty sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDialog();
					// The flag must be true before showDialog, because onPrepareDialog(2) refills
					// the views only while it is set.
					showingTrackInfo = true;
					showDialog(2);
					// The return value is not used here.
					isNewSource(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup behind the progress dialog (3): the task and its item are dropped, so the
	 * dialog's cancel no longer cancels a task that has finished.
	 */
	void clearTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The track info dialog (2) opens at the top of its text.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * A URL counts as new unless it equals the last one recorded as bad; a null URL never counts
	 * as new.
	 */
	private boolean isNewSource(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty, so callers can treat
	 * all of these as a missing file.
	 */
	private boolean isCachedFilePresent(String name) {
		return audioCacheService != null && name != null && name.length() > 0
				&& new File(audioCacheService.getPath(name)).exists();
	}

	private CacheLoader cacheServiceConnection;
	/**
	 * The current reconciliation run. A fresh one starts on every cache connection, and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * True from the cache connection until onStop or a disconnect; onStart binds the cache service
	 * only while it is false.
	 */
	private boolean cacheBound;


	/**
	 * True only when the service's playlist is the same list as this screen's; broadcasts and
	 * controls use it to ignore other players.
	 */
	private boolean isPlayingThisPlaylist() {
		return  audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Unknown types throw, so callers must pass one of the three RingtoneManager types.
	 */
	private String getSoundName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * The checks run in order: storage mounted, playlist present, index valid, item not live,
	 * telephony for ringtones. Each failure shows a long toast and stops, and only a request that
	 * passes them all reaches SetRingtoneService.
	 */
	private void setAsSound(final int index, int ringtoneType) {
		// Sound files need mounted external storage, so the request stops with a message when it
		// is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName
					(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			// isValidIndex guards getItem, so an index left stale after the list was replaced
			// leads to the error toast.
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				// A live stream has no file that could be set as a sound.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Devices without telephony cannot take a ringtone; notification and alarm sounds
				// are still allowed.
				if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The actual copy and registration happen in SetRingtoneService; its result comes
				// back to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
				// The folder goes along because item URIs can be relative to it, as the asset
				// lookup in onPrepareDialog also assumes.
				intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The mode is written to this screen's playlist, the service's playlist and preferences, so
	 * the views stay in step and the choice survives a restart.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = mode;
			}
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread, so the mode is stored before
				// the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same three-way update as shuffle mode, under the preference key REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike shuffle, repeat is passed to the service through its setter rather than by
		// assigning the field on the service's playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request and sends the user to the system write-settings page;
	 * onActivityResult with code 50 resumes it.
	 */
	private void requestWriteSettings(final int requestCode, int index) {
		// The request is stored in the same two fields startSetSound uses, so onActivityResult can
		// replay it with the same type and index.
		pendingType = requestCode;
		pendingIndex = index;
		showConfirmDialog(getString(R.string
						.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
								// Only request code 50 is handled in onActivityResult; any other
								// code there just goes to the superclass.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return ("Radio" + "_event").toLowerCase();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. A back
	 * press or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create();
		dialog.show();
	}

	/**
	 * A single Toast is reused so quick repeated messages replace one another instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is made with empty text and then setText fills in each message, so one
				// instance serves every call.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A preferences file shared under the audio activity's name, separate from getPreferences,
	 * which savePosition and updateList use for this activity alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The mode comes from this screen's playlist, then the service, and is SEQUENTIAL when
	 * neither is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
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
	 * Playing state from another playlist is shown as stopped, so the play button stays visible on
	 * this screen.
	 */
	private void updatePlayPause(boolean playing) {
		if (playing) {
			playing = isPlayingThisPlaylist();
		}
		// With both buttons present, exactly one of play and pause is visible after this runs.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the seek bar and time once a second, and reschedules itself only while the service
	 * is playing, so it stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition feeds both the seek bar progress and the formatted time, so the
					// bar's range must be in the same unit as the position.
					int position = audioService.getPosition();
					// -1 means no position; the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Each run schedules at most one more, one second later, and only while
						// the service reports playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Assumes currentTimeView was already looked up; it is found by
						// setTimeText just above.
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The time view is cached on first use; if the layout has no such view the text is dropped.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Each tick flips the time text's visibility; used to blink the time while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Saves the top fully visible row and the playlist's state and index to the activity
	 * preferences; updateList reads listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, as with an empty list; 0
			// is stored instead so scrollToPosition later gets a valid row.
			if (topRow == RecyclerView.NO_POSITION) {
				topRow = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topRow);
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
	 * Builds an empty playlist with the same storage key and settings and publishes it as current
	 * before the manager fills it from the track arrays; the answer arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio31706_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Radio31706/radio_playlist_146353_130378_31706";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name, the same id the in-place builder in onCreate uses, so lists
		// built either way carry one id.
		expander.id = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio31706_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio31706_track_files);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio31706_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Radio31706_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio31706_track_types);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31706_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts after the request is sent; PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status stops it again.
		startRefreshProgress();
	}

	/**
	 * If the menu item does not exist yet, the spinner request is remembered and run by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			// Expanding the item's action view is what shows the spinner; collapseActionView in
			// stopRefreshProgress hides it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * With no TelephonyManager the device is treated as a phone.
	 */
	private boolean hasPhone() {
		// PHONE_TYPE_NONE marks a device without a voice radio, such as a Wi-Fi-only tablet, and
		// makes this return false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates or refreshes the adapter, restores the saved scroll row, and runs a pending
	 * auto-play.
	 */
	private void updateList() {
		// Without the list view nothing is set up, and a pending auto-play request stays pending.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed three times: as context, as item click listener and as
			// context menu listener.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio31706));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// This is the row saved by savePosition, or 0 when nothing has been saved yet.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}

		}
		// While the service is not bound the auto-play request stays set, and onServiceConnected
		// runs it once the binding arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only while the service is preparing, or paused on a different
				// list, so it does not cut into audio that is already playing.
				if (audioService.isStopped() ||
						audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !same) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the current track if it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service's current track when the new list is the same playlist, by matching
		// the item first and then its URL; a different list is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// The comparison is with this screen's list, not with newPlaylist. When it holds,
				// no index is carried over, and only the playback state and the list itself are
				// handed to the service.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service is on index 4 of the old list. If item 4 of the new
					// list is the same track, 4 is kept; otherwise the service's current item is
					// looked up by identity and then by URI, giving for instance 6 after a
					// reorder.
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the service's current
					// item.
					if (index == -1 ||
							!AudioItem.isSame(newPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the rows show the live state.
				newPlaylist.state = audioService.getState();
			}
			// The service receives the new list whenever both exist, except in the early return
			// for a different playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows the audio service's broadcasts; anything sent while another playlist is playing is
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The check comes before the action is read, so even ERROR broadcasts sent while
			// another playlist plays leave this screen unchanged.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// Stopped undoes everything the playing states set: the bar goes to 0, the
						// time to 0:00, play is shown again and blinking stops.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPause(false);
						// Visibility is forced back after stopping the blink, because the last
						// tick may have left the time hidden.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clearing the title keeps the text when it is already the no-track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button, so a tap during buffering sends
					// the pause action rather than a second play.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Paused leaves the time and the bar where they are and starts the blink; a
					// later Playing, Preparing or Stopped stops it again.
					case Paused:
						updatePlayPause(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						// updateNowPlaying restarts the one-second progress updates, which stopped
						// rescheduling themselves while playback was not running.
						updateNowPlaying();
						updatePlayPause(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
				}
				// Redrawn on every state change so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent; the seek bar is moved only if it
				// has already been looked up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					int progress = position;
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// An empty text from the service is shown as the no-track string.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						// While stopped, a real title is blanked.
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				// The error text replaces the title and is kept in statusText like any other
				// title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Follows the playlist manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// startPlayback is decided before playlist is replaced, so isSameAs compares the
			// service's list with this screen's previous one.
			boolean startPlayback = false;
			if ("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					// The service gets the new list only if it has none or is already on this
					// playlist, so another screen's playback is not replaced.
					startPlayback = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist);
				}
				// Repeat is always reset to OFF for a loaded list; shuffle comes from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio31706_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters: the service gets the list with its carried-over index
					// first, the adapter shows it next, and the list is saved back last.
					syncServicePlaylist(playlist);
					updateList();
					// Saving right after a load rewrites the file with the reset repeat and
					// shuffle values and publishes this list as the manager's current one.
					saveCurrentPlaylist();
					if (startPlayback) {
						// audioService is not null here, because startPlayback can only be true
						// when it was set.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused &&
									blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built again from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// An expanded list is handled like a loaded one, except that no save is requested
				// here and the spinner is stopped at the end.
				if (audioService != null) {
					startPlayback = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio31706_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when the manager had no playlist, so a failed
				// expansion does not leave it running.
				stopRefreshProgress();
			} else if ("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored, while an unknown status name makes valueOf throw.
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus =
						stateName != null ? PlaylistStatus.valueOf(stateName) : null;
				if (playlistStatus != null) {
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						// Loading and saving errors leave the screen as it is.
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Moves the playlist to the index and asks the service to play it; if the service is not yet
	 * bound, binding with the same intent lets onServiceConnected refresh the display.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the playlist even when the adapter then has no item for it, so
			// the selection moves without playback.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				// TRACK_INDEX names the row the service should start; the same intent is reused
				// for the bind below when no binding exists yet.
				intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so updateNowPlaying sets the title again for the new track.
				trackTitleView = null;
				if (serviceBound) {
					updateNowPlaying();
				} else {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Publishes the current list to the manager and asks it to write the JSON file.
	 */
	private void saveCurrentPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.action.SAVE", null,
				this, Radio31706_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31706_playlist.json");
		// The list must be published before the SAVE request, because the intent carries only the
		// file name.
		Radio31706_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the title, time and play/pause state only when the service is on this playlist, and
	 * starts the one-second progress updates while it plays.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is set only while the view is not cached; playTrack clears the cache
				// to force a refresh for the new track.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPause(audioService.isPlaying());
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the no-track
	 * comparisons still see the latest text.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings request; if the grant is now present the stored sound request
		// is retried.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both values must be set; startSetSound then goes on to the storage permission
				// step.
				if (pendingType != -1 && pendingIndex != -1) {
					startSetSound(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because onStart, which always follows onCreate, registers the receivers
		// with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio31706_activity_title);

		// The radio controls layout replaces the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 keeps the inflated view's own id, so later lookups of music_controls find it.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after the stub is inflated, because they live in the inflated
		// controls layout.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the list that adapter changes do not alter its own size, which
		// spares it extra layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// trackInfoPending becomes true when the info dialog was open, or a lookup was in
		// progress, when the state was saved.
		boolean trackInfoPending = false;
		// Restores the dialog and status fields; an unfinished info lookup reopens the track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so a rotation does not start the track a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already working, its broadcast will deliver the list; only the refresh
		// spinner is set up here.
		if (!Radio31706_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is worked out from the types and files arrays, and only an expandable
			// list gets the refresh menu item.
			playlistExpandable = Playlist.isExpandable(this, R.array
					.Radio31706_track_types, R.array
					.Radio31706_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With the track info to show again the list is loaded from scratch (age 0);
				// otherwise a saved file up to a day old is used (86400000 ms = 24 h).
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
			} else {
				// A list that needs no expansion is built in place from the resource arrays.
				Playlist.PlaylistBuilder expander =
						new Playlist.PlaylistBuilder(this);
				expander.path = "Radio31706/radio_playlist_146353_130378_31706";
				expander = expander.addTracks(this,
						R.array.Radio31706_track_files,
						R.array.Radio31706_track_titles,
						R.array.Radio31706_track_descriptions,
						R.array.Radio31706_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				// An in-place list never passes through the manager, so updateList runs at once
				// and nothing is saved for it.
				playlist = expander.build();
				updateList();
			}
		} else {
			// After recreation the restored flags already hold these values, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array
						.Radio31706_track_types,
						R.array
								.Radio31706_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion in progress shows the spinner; a load in progress does not.
			if (Radio31706_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means use the toolbar theme's default colour.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress shown while it loads;
	 * onPrepareDialog fills both.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// onCreateDialog runs once per dialog id until removeDialog, so the view is
				// inflated once here, and onPrepareDialog refills it every time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout
						.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both ways of closing the dialog clear the flag, so a
										// later recreation does not reopen it.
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

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup so showTrackInfo is not
						// called for it later.
						if (infoTask != null) {
							// cancel(true) asks the task to stop and interrupts its thread if it
							// is running; dialog 3 is then discarded.
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either forced into the toolbar with its own icon or removed from the
		// menu entirely.
		if (shareActionEnabled) {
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
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only the info lookup is cancelled here; the services and receivers were already released in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll row is saved first because the expanded list replaces the adapter's
				// data.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.share:
				// Example: with the service active, now-playing text "Song" and a current item
				// with a public URL u, the text is the listening_to text for "Song", a space, then
				// u.
				String sharedText = "";
				// The live service title is preferred; the playlist's current item is the
				// fallback, and the app name is used last.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.hasPublicUrl()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += curItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						sharedText = formatTrackText(
								playlist.getCurrentItem());
					}
				}
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries are consumed only when a playlist exists; without one they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null,
							this,
							audioService.getClass()));
				}
				// The stop entry counts as handled even when no service is bound.
				consumed = true;
				break;
		}
		// Unhandled items, including the shuffle choices, go on to the superclass.
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The scroll row is saved on every pause, so updateList can restore it after a reload or a
	 * recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields, once the dialog exists.
	 */
	void refreshTrackInfoViews() {
		// Every section is hidden when its text is empty, so stale values from an earlier track are
		// not shown.
		if (trackInfoView != null) {
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id
					.title_text);
			if (titleTextView != null) {
				// A missing title falls back to the no-title string instead of hiding the title
				// section.
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			// Each section has a heading view, a line view and a text view, and all three are
			// shown or hidden together.
			View sectionArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View sectionArtistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id
					.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (sectionArtistHeading != null) {
					sectionArtistHeading.setVisibility(View.VISIBLE);
				}
				if (sectionArtistLine != null) {
					sectionArtistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (sectionArtistHeading != null) {
					sectionArtistHeading.setVisibility(View.GONE);
				}
				if (sectionArtistLine != null) {
					sectionArtistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View sectionAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
			View sectionAlbumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id
					.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (sectionAlbumHeading != null) {
					sectionAlbumHeading.setVisibility(View.VISIBLE);
				}
				if (sectionAlbumLine != null) {
					sectionAlbumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (sectionAlbumHeading != null) {
					sectionAlbumHeading.setVisibility(View.GONE);
				}
				if (sectionAlbumLine != null) {
					sectionAlbumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View sectionYearHeading = trackInfoView.findViewById(R.id.year_heading);
			View sectionYearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id
					.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (sectionYearHeading != null) {
					sectionYearHeading.setVisibility(View.VISIBLE);
				}
				if (sectionYearLine != null) {
					sectionYearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (sectionYearHeading != null) {
					sectionYearHeading.setVisibility(View.GONE);
				}
				if (sectionYearLine != null) {
					sectionYearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View sectionShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View sectionShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id
					.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (sectionShoutcastHeading != null) {
					sectionShoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (sectionShoutcastLine != null) {
					sectionShoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (sectionShoutcastHeading != null) {
					sectionShoutcastHeading.setVisibility(View.GONE);
				}
				if (sectionShoutcastLine != null) {
					sectionShoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View sectionDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View sectionDescriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id
					.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (sectionDescriptionHeading != null) {
					sectionDescriptionHeading.setVisibility(View.VISIBLE);
				}
				if (sectionDescriptionLine != null) {
					sectionDescriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The saved offset is applied only in the description branch, so with no
					// description the dialog keeps its current scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
							(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								// Posted so the scroll happens after layout; the saved
								// offset is restored across rotation.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (sectionDescriptionHeading != null) {
					sectionDescriptionHeading.setVisibility(View.GONE);
				}
				if (sectionDescriptionLine != null) {
					sectionDescriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// onPrepareDialog runs on every showDialog, so the info views are refilled each
				// time dialog 2 opens while the flag is set.
				if (showingTrackInfo) {
					refreshTrackInfoViews();
				}
				break;
			case 3:
				// Picks how to fetch the info: a Fetcher for live URLs not recorded as bad, an
				// asset reader for local files, and a tag reader for other remote items.
				final AudioItem item = pendingItem;
				if (item != null) {
					final StreamInfoTask.Listener callback = new Radio31706TrackDownloadListener(this, item);
					// A file's tags (artist, album, year) are shown with its title and description.
					final TrackInfoTask.Listener tagsCallback = new Radio31706TrackInfoCallback(this, item);
					if (item.type.isLiveStream()) {
						// A URL recorded as bad skips the network lookup and shows only the item's
						// own fields through the empty result.
						if (isNewSource(item.uri)) {
							pendingItem = item;
							StreamInfoTask fetcher = new StreamInfoTask(callback);
							infoTask = fetcher;
							fetcher.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(tagsCallback);
							infoTask = task;
							try {
								String url = item.uri;
								// Local file names are relative to the playlist folder when it has
								// one.
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3"; a null or empty folder leaves the uri as it is.
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}

								// openFd works only for assets stored uncompressed; a compressed
								// asset throws an IOException and takes the catch branch.
								AssetFileDescriptor descriptor = getAssets().openFd(url);
								task.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								e.printStackTrace();
								// An asset that can't be opened shows its title and description.
								if (handler != null) {
									handler.post(new Radio31706ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(tagsCallback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item the progress dialog is closed at once, with a toast.
					if (handler != null) {
						handler.post(new Radio31706ToastRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type used by startSetSound; every outcome clears the pending
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, which the system delivers when the request is
				// interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other request codes go to the superclass, and the pending fields are still
				// cleared below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play always hands this screen's list to the service first, so pressing
						// play takes over from another playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(
								audioService.getPlayAction(),
								null, this,
								audioService.getClass());
						// Plays the playlist's current index, or 0 when there is no playlist.
						intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE",
								3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					// Pause and stop are sent even when the service is playing another playlist.
					if (audioService != null) {
						startService(new Intent(
								audioService.getPauseAction(),
								null, this,
								audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(
								audioService.getStopAction(),
								null, this,
								audioService.getClass()));
					}
					break;
				// Without playback on this list only the selection moves; no audio starts.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						startService(new Intent(
								audioService.getPreviousAction(),
								null, this,
								audioService.getClass()));
					} else {
						if (playlist != null) {
							// previous and next move only the selection, and the adapter redraw
							// shows the new current row.
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						startService(new Intent(
								audioService.getNextAction(),
								null, this,
								audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));

					}
					break;
				case R.id.indicator_repeat:
					// Each tap moves the playlist's current mode on to the next one.
					Playlist.RepeatMode repeatMode = playlist != null ?
							playlist.repeatMode : Playlist.RepeatMode.OFF;
					// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
					// the current mode is taken as OFF, so a tap moves to ONE_TRACK.
					switch (repeatMode) {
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
					}
					break;
			}
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the screen, the list is expanded again or reloaded, depending on what the
		// manager last did.
		if (playlistExpandable) {
			AdHelper.refresh();
			// Any other stored status, such as one left by an error, leaves the list as it is.
			PlaylistStatus status = Radio31706_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, status and menu flags that onCreate reads back, including the scroll
	 * offset of the info dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a lookup is pending; onCreate treats its presence as a
		// reason to reopen the info.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read from the view only while dialog 2 is up; otherwise no
		// offset is written and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, after any preference change made while the screen was stopped.
		streamType = PodcastPreferences.getPlayerMode(this);

		// bindRequested stops a second bind while the first is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service for this binding if it is not already running;
			// the START action and the player type travel in the bind intent.
			Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START",
					null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered here and removed in onStop, so they only run while the screen
		// is visible.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			// TRACK_CHANGED is part of the filter, but AudioServiceReceiver has no branch for it,
			// so it is received and ignored.
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146353.Radio31706.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls in case the service was already bound and playing when the screen
		// came back.
		updateNowPlaying();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on leaving unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio31706_PlaylistManager.isSavingOrExpanding(this)) {
				saveCurrentPlaylist();
			}
		}
		// The sync task reads audioCacheService in the background, so it is cancelled before the
		// cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are cleared so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed on leaving; onRestart may expand the list again, and that
		// restarts the spinner.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// A vibrantColor of -1 means no swatch colour, so the controls keep their background; the
		// text colour is applied either way.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * -1 means use the theme colour; if the theme has none, the last foregroundColor is kept.
	 */
	private void applyThemeColor(int fontColor) {

		if (fontColor == -1) {
			final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				fontColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				foregroundColor = fontColor;
			}
		} else {
			foregroundColor = fontColor;
		}
		// The accent starts equal to the foreground and is replaced by the toolbar theme's accent
		// when that theme resolves.
		accentColor = foregroundColor;

		final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor =
					ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
							foregroundColor);
		}

		// SRC_IN keeps each icon's shape and replaces its colour with foregroundColor.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(foregroundColor);
		}
		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(foregroundColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION for a row that is being removed, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids name the action and item ids carry the track index; onContextItemSelected
	 * decodes both.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info, and groups 1 to 4 are the sound and share actions
				// matched in onContextItemSelected.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry is also left out on devices without telephony, the same check
				// setAsSound applies.
				if (hasPhone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateContextMenu.
		int index = menuItem.getItemId();
		// An item id of -1 carries no index and goes straight to the superclass.
		if (index != -1) {
			Intent intent = null;
			boolean trackEvent = false;
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Setting a system sound needs write-settings access first and storage
						// access after it.
						if (canWriteSettings()) {
							startSetSound(1,index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							startSetSound(2,index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							startSetSound(3,index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						String errorMessage =
								getString(R.string.error_could_not_get_selected_item);
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								// formatTrackText always returns the "listening to" text, so the
								// empty check never applies.
								String sharedText = formatTrackText(item);
								if (sharedText.length() == 0) {
									sharedText = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
								errorMessage = null;
							}
						} else {
							errorMessage = getString(R.string.error_no_playlist);
						}
						if (errorMessage != null) {
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.type.isLiveStream();
							// Setting pendingItem before showDialog(3) is what lets
							// onPrepareDialog start the lookup for this track.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							// Group 11 caches the track and attaches a PendingIntent that plays
							// this index, with AUTOPLAY set; only downloadable, non-live items
							// qualify.
							if (currentItem.isDownloadable() && !(currentItem.type.isLiveStream())) {
								PendingIntent pendingIntent;
								{
									// Separate request codes keep the two PendingIntents from
									// replacing each other.
									int requestCode = RequestCodes.next();
									Playlist mPlaylist = playlist;
									String mForTitle = currentItem.title;
									Intent playIntent = new Intent(
											"com.mivorio.dev130378.app146353.audio.action.PLAY",
											null, this,
											AudioService.class);
									playIntent.putExtra(
											"com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
									playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE",
											3);
									if (mPlaylist != null) {
										playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID",
												mPlaylist.id);
									}
									playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
											Radio31706_PlaylistManager.getPrefix());
									if (mForTitle != null && !mForTitle.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE",
												mForTitle);
									}
									Intent loadIntent = Radio31706_PlaylistManager.createLoadIntent(this,
											"Radio31706_playlist.json");
									// The load intent lets the service rebuild this playlist if it
									// starts without one.
									playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													RequestCodes.next(),
													loadIntent, 0));
									pendingIntent = PendingIntent.getService(this,
											requestCode,
											playIntent, 0);
								}
								if (pendingIntent != null) {
									// With the cache service bound, the request goes through its
									// method; otherwise a DOWNLOAD intent starts the service with
									// the same URI and play intent.
									if (audioCacheService != null) {
										audioCacheService.queueDownload(currentItem.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent
												= new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
												currentItem.uri);
										downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY",
												true);
										downloadIntent.putExtra(
												"com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									trackEvent = true;
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Group 12 caches without playing: it uses the bound service's download call, or a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (currentItem.isDownloadable() && !(currentItem.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.download(currentItem.uri);
								} else {
									intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
											currentItem.uri);
									intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the request is dropped.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both just play the chosen track.
				case 14:
				case 15:
					playTrack(index);
					trackEvent = true;
					break;
				// The pause and stop entries act only when the service is on this list and the
				// index is valid.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Group 18 restarts the track from 0: it seeks the live player when this list is
				// playing, and clears the stored progress whenever the cache service is bound.
				case 18:
					if (audioService != null && playlist != null) {
						boolean handled = false;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							// The stored progress is reset even for a list that is not playing, as
							// long as the cache service is bound.
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							handled = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								handled = true;
							}
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletion goes through the bound cache service, or through a DELETE intent when
				// it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(currentItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
										currentItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			if (trackEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			// Every handled group returns true, even when its action found nothing to do.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... params) {
			// changed decides whether onPostExecute redraws the list.
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Storage and network are sampled once per run, so a change during the loop is not
				// seen until the next run.
				boolean storageAvailable = NetworkState.isCacheAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// track, so no item here counts as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on every row, so onStop can end a long run between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							// Only URLs for which the cache reports isReady are reconciled; the
							// others are skipped.
							if (audioCacheService.isReady(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.preserved) {
									// A row marked downloaded whose file is gone, or whose storage
									// is unavailable, is demoted so the list stops offering local
									// playback.
									if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
										audioCacheService.setPreserved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setPreserved(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// This reads the cacheItem captured before the setState calls
								// above; whether it reflects them depends on
								// AudioCacheService.getItem.
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED row restarts its download only while downloads are
								// allowed and the item is downloadable and not live.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps
									// whatever cache state it already has.
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flag is reconciled; playback
					// states are left alone because there is nothing to compare them with.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.isReady(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A preserved row whose file is still present, or a row that is
								// not DOWNLOADED, needs no change and is skipped, so changed stays
								// as it was.
								if (cacheItem.preserved) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setPreserved(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setPreserved(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when a cache entry was changed and the task was not
			// cancelled.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
