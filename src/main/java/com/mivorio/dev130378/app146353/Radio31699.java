/*
 * Shows a radio playlist screen whose playback runs in a bound AudioService. A bound
 * AudioCacheService keeps downloads and cache records, and Radio31699_PlaylistManager loads,
 * expands and saves the playlist through started-service intents. The activity's playlist field is
 * the shared state: it is built locally from resource arrays or adopted from the playlist manager
 * or the service, then handed to both the service and the list adapter. Controls send play, pause,
 * stop, previous and next intents to the service, which reports back through local broadcasts that
 * update the title, time text, buttons and list. onStart binds both services and registers three
 * local receivers, and onStop unbinds and unregisters them. Context menus add a track info dialog,
 * sharing, and setting a track as ringtone, notification or alarm sound behind a two-step
 * permission flow.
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
import java.util.Map;

public class Radio31699 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * URI of the last live stream whose stream-info lookup returned null or ShoutcastInfo.empty().
	 * isNewBadHtml compares against it, so opening track info for that same stream skips the query
	 * and shows the item's own data. It is saved under the "LastBad7Html" key and restored in
	 * onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * Text for the track info dialog (id 2). setTrackInfo and the TrackInfoTask listener fill
	 * these fields, and onPrepareDialog copies them into the views, hiding any section whose value
	 * is null or empty. They are saved and restored with the instance state, so a recreated dialog
	 * shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackDescription;
	String trackShoutcast;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState while
	 * the dialog is showing, reset to 0 for every newly fetched track, and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched behind the progress dialog (id 3). onPrepareDialog
	 * reads it to choose and start a fetch task. It is saved as a parcelable so a recreated
	 * activity restarts the fetch, and it is cleared once results arrive or the progress dialog is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built
	 * directly. It selects the load/expand path in onCreate, the reload in onRestart and the save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager broadcastManager;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * available; loadListAdapter and onServiceConnected clear it once both are present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean resumeNeeded;
	/**
	 * Set when a refresh started before the options menu existed, so onCreateOptionsMenu can
	 * expand the refresh action view later; saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Controls whether the refresh item stays in the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored; the Stopped and now-playing handlers compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * True while the track info dialog should be visible. onPrepareDialog fills that dialog only
	 * when this is set, and the dialog's OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * Resource id of the app name, -1 until onCreate resolves it; used for the share text
	 * fallback.
	 */
	int appNameResId = -1;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and playlist position, held while a
	 * permission screen or dialog is open. -1 in both means nothing is pending, and each exit of
	 * the permission flow resets them.
	 */
	private int pendingPermissionA = -1;
	private int pendingPermissionB = -1;
	/**
	 * Set by the two service connections; audioService is also nulled in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheHandle;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerMode sourceType = PlayerMode.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing another toast.
	 */
	private Toast unsetToast = null;
	private int toolbarColor;
	/**
	 * Control tint colours; applyThemeColors replaces both from the toolbar theme or the swatch
	 * colour.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Together these keep onStart from binding the player service twice. serviceStarting is set
	 * before the bind and serviceBound when the connection arrives; onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private static boolean enabled = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * True from the cache service connecting until onStop unbinds it or the service disconnects.
	 */
	private boolean cacheBound;
	/**
	 * Running cache reconciliation, started when the cache service connects and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Visibility the time text gets on the next blinker tick; flipped on each tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted here run on the main thread; the info-fetch
	 * listeners use it to swap dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Fetch started in onPrepareDialog for dialog 3; cancelled when that dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
	 * can reach its views.
	 */
	private View trackInfoView;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start. -1 means
	 * none, and it is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31699_activity_title);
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

	/**
	 * Parent reachability is decided by the shared static ParentChecker declared below, keyed by
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Constant feature switches for this screen; callers evaluate them where the seek bar, time
	 * display, now-playing text and caching apply.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCachingAllowed() {
		return false;
	}

	/**
	 * Builds the share text for one item. With a title, any artist, album and year go in
	 * parentheses in that order, separated by commas, and the URI is appended when the item has a
	 * public URL. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)". Without a title the URI alone is used, and a null item leaves the description empty.
	 * The result always passes through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Parentheses appear only when at least one of artist, album or year is non-empty;
				// otherwise the title stands alone.
				if (hasArtist || hasAlbum || hasYear) {
					description = title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else { // no artist
						if (hasAlbum) {
							description += album;
							if (hasYear)
								description += ", " + year;
						}
						else if (hasYear)
							description += year;
					}
					description += ")";
				}
				else
					description = title;
				// The separating space is added only when something precedes the URL.
				if (item.hasPublicUrl()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
			else {// !hasTitle
				// With no usable title the URI is the fallback; the description stays empty when
				// the URI is null or empty too.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Second step of setting a ringtone, after write-settings access. Without
	 * WRITE_EXTERNAL_STORAGE it asks for the permission and returns, showing a rationale dialog
	 * first when the platform asks for one. The request code is the ringtone kind, so
	 * onRequestPermissionsResult can map codes 1, 2 and 3 back to a type and finish with the
	 * stored position. If the permission is already held, the ringtone is set at once and the
	 * pending values are cleared.
	 */
	private void requestRingtoneStorage(int ringtoneType, int position) {
		pendingPermissionA = ringtoneType;
		pendingPermissionB = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored kind is the request code; any other button, or
								// cancelling the dialog, drops the pending request.
								ActivityCompat.requestPermissions(Radio31699.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionA);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancel request
								pendingPermissionA = -1;
								pendingPermissionB = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionA = -1;
						pendingPermissionB = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}
		// Maps the menu group number to RingtoneManager types: 1 ringtone, 2 notification, 3
		// alarm. Any other value sets nothing but still clears the pending state.
		switch (ringtoneType) {
			case 1:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionA = -1;
		pendingPermissionB = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * the saved copy may have. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.LOAD", null, this, Radio31699_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31699_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Completion path for live-stream info. It clears the fetch state at once, then on the main
	 * thread swaps the progress dialog for the track info dialog, filled from the item and
	 * whatever Shoutcast data arrived.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards dialog 3 entirely, so a later request builds a fresh
					// progress dialog.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which can be a
	 * different object. It then persists the mode as "PLAYLIST_MODE" in the audio preferences with
	 * a synchronous commit. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern for repeat mode: the service is told through setRepeatMode, the local playlist
	 * field is set directly, and "REPEAT_MODE" is persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Fills the dialog fields from a track and optional stream info. Info other than
	 * ShoutcastInfo.empty() is compared by reference. With such info, the Shoutcast text becomes
	 * five lines: status, current and unique listeners, peak, maximum and bitrate. Artist, album
	 * and year are blanked here; the tag-based path sets them after this call.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// For example, item title "Station" and song "Tune" give "Station", two line
			// separators, then "Tune"; an empty song title keeps just "Station".
			trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * The same click listener serves both buttons, so it must branch on the which argument.
	 * Dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty messages are ignored; the toast is created once with empty text and reused
	 * afterwards.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (unsetToast == null)
				unsetToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (unsetToast != null) {
				unsetToast.setText(message);
				unsetToast.show();
			}
		}
	}

	/**
	 * Recolours the player controls. -1 means use the text colour of the toolbar theme, keeping
	 * the previous normalColor if that theme attribute does not resolve. activeColor starts as
	 * normalColor and becomes the theme's accent when the theme resolves. Play, pause, stop and
	 * the title and time texts all receive normalColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			normalColor = color;
		activeColor = normalColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(normalColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(normalColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks preconditions in order before handing the work to SetRingtoneService: external
	 * storage mounted, a playlist, a valid position, a track that is not a live stream, and
	 * telephony support when the type is a ringtone. Each failure shows a long toast and stops.
	 * ringtoneType is a RingtoneManager type value, which getRingtoneTypeName also expects.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item itself, the playlist folder and the type; its
					// result arrives as a RINGTONE_SET or ERROR broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Turns a RingtoneManager type into its display string. TYPE_ALARM (4) maps to alarm_sound,
	 * TYPE_RINGTONE (1) to ringtone and TYPE_NOTIFICATION (2) to notification_sound; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	/**
	 * Preferences stored under a fixed name, separate from the activity-private ones used for the
	 * list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Result of the write-settings screen opened by requestWriteSettingsPermission with
			// request code 50. If access is now granted and both pending values are set, the flow
			// continues to the storage permission step; if not, the pending request is dropped.
			// Other codes only reach the superclass.
			case 50:
				// write settings permission
				if (canWriteSettings()) {
					// permission granted
					if (pendingPermissionA != -1 && pendingPermissionB != -1) {
						requestRingtoneStorage(pendingPermissionA, pendingPermissionB);
					}
				}
				else {
					// permission not granted
					pendingPermissionA = -1;
					pendingPermissionB = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play gives the local playlist to the service and starts a play
	 * intent at the playlist's current index, or 0 without a playlist. Pause and stop only send
	 * intents. Previous and next go through the service when it holds this playlist; otherwise
	 * they move the local playlist's cursor and redraw the list so the highlighted row changes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Intents target the bound service's own class and action names, so they are
					// built only while audioService is set; without it the click has no effect.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
					startService(playIntent);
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
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// The service path is taken only when the service's playlist is the same as this
				// one; a service playing another playlist is left alone.
				boolean fromService = isPlayingThisPlaylist();
				if (fromService) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				boolean fromService = isPlayingThisPlaylist();
				if (fromService) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
				// getPlaylistMode.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each click moves on from the local playlist's current repeat mode.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which is how onContextItemSelected recovers the
	 * target. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Each optional entry depends on its flag; the ringtone entry also needs a device with
			// telephony.
			if (ringtoneAllowed && isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the menu group, using the item id as the playlist position; an id of -1 goes
	 * straight to the superclass. Groups that break without their own return still end at the
	 * final return true, so only the default case and -1 reach the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		Intent intent = null;
		boolean alreadyHandled = false;
		switch (menuItem.getGroupId()) {
			// Ringtone-type groups first need system write-settings access. With it, the storage
			// step runs immediately; without it, the settings prompt stores the kind and position
			// for onActivityResult.
			case 1:
				if (!ringtoneAllowed)
					break;
				if (canWriteSettings()) {
					requestRingtoneStorage(1, position);
				}
				else
					requestWriteSettingsPermission(1, position);
				return true;

			case 2:
				if (!notificationAllowed)
					break;
				if (canWriteSettings()) {
					requestRingtoneStorage(2, position);
				}
				else
					requestWriteSettingsPermission(2, position);
				return true;

			case 3:
				if (!alarmAllowed)
					break;
				if (canWriteSettings()) {
					requestRingtoneStorage(3, position);
				}
				else
					requestWriteSettingsPermission(3, position);
				return true;

			// Share sends the describeTrack text as a plain-text ACTION_SEND, replacing an empty
			// description with the app name line. A missing playlist or item shows an error toast
			// instead.
			case 4:
				if (!shareAllowed)
					break;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String description = describeTrack(item);
						if (description.length() == 0)
							description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) {
					startActivity(intent);
					return true;
				}
				break;

			// Track info remembers the item and shows the progress dialog; onPrepareDialog for
			// dialog 3 starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				return true;

			// Download, then play. A play PendingIntent for AudioService carries the track index,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
			// playlist; it is handed to the cache service along with the download. The bound cache
			// service queues it directly; otherwise a DOWNLOAD intent starts the service with the
			// same data.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							String successfulPlayAction = "com.mivorio.dev130378.app146353.audio.action.PLAY";
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(), because PendingIntents that differ only in
							// extras would otherwise be matched as the same one.
							int successfulPlayCode = RequestCodes.next();
							PendingIntent successfulPlayPending;
							Playlist playlist = this.playlist;
							String fileName = item.title;
							Intent successfulPlayIntent = new Intent(successfulPlayAction, null, this, AudioService.class);
							successfulPlayIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
							successfulPlayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								successfulPlayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", playlist.id);
							String playlistServicePrefix = Radio31699_PlaylistManager.getPrefix();
							successfulPlayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", playlistServicePrefix);
							if (fileName != null && !fileName.isEmpty())
								successfulPlayIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", fileName);
							Intent loadPlaylistIntent =
									Radio31699_PlaylistManager.createLoadIntent(this, "Radio31699_playlist.json");
							int requestCode = RequestCodes.next();
							PendingIntent loadPlaylistPending = PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0);
							successfulPlayIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
							successfulPlayPending = PendingIntent.getService(this, successfulPlayCode, successfulPlayIntent, 0);
							boolean autoplay = (successfulPlayPending != null);
							if (autoplay) {
								if (audioCacheService != null)
									audioCacheService.queueDownload(item.uri, false, true, successfulPlayPending);
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", successfulPlayPending);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Download without autoplay, only for downloadable items that are not live streams;
			// other items fall to the closing return true without any action.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.uri);
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
				}
				break;

			// Cancelling works only through the bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			// Both groups play the chosen row through playTrack.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service already holds this playlist and the
			// position is valid; autostart is turned off before the intent is sent.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// Restart from the beginning. When the service holds this playlist, it seeks to 0 and
			// the cached progress for the row's URI is reset; otherwise only the cached progress
			// is reset, and only when the cache service is bound. The list is then redrawn so the
			// row's progress display changes.
			case 18:
				alreadyHandled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						alreadyHandled = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						alreadyHandled = true;
					}
					if (alreadyHandled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(item.uri);
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;

			// Unknown groups are left to the superclass.
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Builds the screen, restores state, then gets the playlist in one of three ways. It asks the
	 * manager to load it when the track arrays need expansion, builds it locally from the resource
	 * arrays otherwise, or waits for the manager's broadcast when a load or expansion is already
	 * running. Binding to the service happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio31699_activity_title);
		// The control bar is inflated from a stub using radio_controls; with View.NO_ID the
		// inflated layout keeps its own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		// set when the track info dialog is being shown or fetched
		boolean trackInfoPending = false;
		// Restores the dialog text, the pending fetch item, the status text and the refresh flags;
		// a saved pending item also counts as track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
		// replay the track.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// The manager is idle, so whether expansion is needed is decided now.
		if (!Radio31699_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31699_track_types,
					R.array.Radio31699_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Passes a max age of 86400000 normally, and 0 while the track info dialog is
				// showing or being fetched.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built in place with repeat OFF, the current shuffle
				// mode and the class name as id, and the adapter is attached immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio31699/radio_playlist_146353_130378_31699";
				builder = builder.addTracks(this, R.array.Radio31699_track_files,
						R.array.Radio31699_track_titles,
						R.array.Radio31699_track_descriptions, R.array.Radio31699_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				loadListAdapter();
			}
		}
		else {
			// The manager is busy and its broadcast will deliver the playlist. On a fresh start
			// the flags are recomputed, otherwise the restored ones stand, and an expansion in
			// progress shows the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31699_track_types,
						R.array.Radio31699_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio31699_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
		// supplies them.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two dialogs on demand. Id 2 is the track info dialog, whose view is kept in
	 * trackInfoView; id 3 is an indeterminate progress dialog whose cancel stops the fetch and
	 * discards the dialog. Their contents are set in onPrepareDialog on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling does nothing once the task has finished and cleared trackInfoTask.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar when shareVisible is set, and removed otherwise. The
	 * refresh item stays only when refreshNeeded is set and is remembered so updateRefreshAction
	 * can expand it; a refresh requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				updateRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Superclass overload that receives the inflater; its result is the return value.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an outstanding fetch and drops the pending item, so no dialog is shown after
	 * destruction.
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
	 * Options handled here set alreadyHandled. The shuffle items do not, so the superclass still
	 * sees them after the mode changes and the return value is whatever it reports. The repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean alreadyHandled = false;
		switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					alreadyHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					alreadyHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					alreadyHandled = true;
				}
				break;
			case R.id.goto_current_track:
				alreadyHandled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				alreadyHandled = true;
				break;
			// The visible position is saved before the expansion replaces the list, so
			// loadListAdapter can scroll back to it.
			case R.id.refresh:
				savePositionState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				alreadyHandled = true;
				break;
			// Share text comes from the service when it is active: its now-playing text, unless
			// that equals the no_track string, plus the current item's public URL. Otherwise the
			// local playlist's current item is described. An empty result falls back to the app
			// name line.
			case R.id.share:
				String description = "";
				AudioItem current;
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, title);
					current = audioService.getCurrentItem();
					if (current != null && current.hasPublicUrl()) {
						if (description.length() > 0)
							description += " ";
						description += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					current = playlist.getCurrentItem();
					description = describeTrack(current);
				}
				if (description.length() == 0)
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				alreadyHandled = true;
				break;
			default:
				break;
		}
		if (!alreadyHandled) {
			boolean result = super.onOptionsItemSelected(menuItem);
			if (result) {
				alreadyHandled = true;
			}
		}

		return alreadyHandled ? true : false;
	}

	/**
	 * Saves the list position and playback cursor each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePositionState();
		resumeNeeded = false;
	}

	/**
	 * Dialog 2 copies the saved fields into its views; each section's heading, divider line and
	 * text are shown together when the value is non-empty and hidden together otherwise. Dialog 3
	 * starts the fetch for pendingTrackItem, choosing the task by the kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled when showingTrackInfo is false or the view was never inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = (trackTitle != null && trackTitle.length() > 0) ?
								trackTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else { // artist not available
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else { // album not available
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else { // year not available
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else { // shoutcast not available
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is restored by posting, so scrollTo runs
							// after the dialog has laid out; this only happens when a description
							// is present.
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
					}
					else { // description not available
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			// Picks the fetch by item kind: live streams use StreamInfoTask, asset items
			// AssetInfoTask on the opened file descriptor, and anything else RemoteInfoTask on the
			// URI. A null pending item only removes the progress dialog.
			case 3:
				AudioItem item = pendingTrackItem;
				if (item != null) {
					final AudioItem finalItem = item;
					if (item.type.isLiveStream()) {
						// A stream that last returned no info is not queried again; the dialog
						// opens with the item's own data.
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.Listener handler = new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(ShoutcastInfo info) {
									// remember streams that gave no info
									if (info == null || info == ShoutcastInfo.empty())
										lastBadHtml = finalItem.uri;
									showTrackInfo(finalItem, info);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(handler);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
						else
							showTrackInfo(item, ShoutcastInfo.empty());
					}
					else {
						pendingTrackItem = item;
						// For tag results, the four values are keyed into a map and the fetch
						// state is cleared. On the main thread, the base info from the item is set
						// first and then overridden: the title only when non-empty, and artist,
						// album and year as given. Null or empty values are hidden by
						// onPrepareDialog.
						TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(String title, String album, String artist, String year) {
								// The tags go into the map by the keys the dialog code reads.
								final Map<String, String> metadata = new java.util.HashMap<String, String>();
								metadata.put("title", title);
								metadata.put("artist", artist);
								metadata.put("album", album);
								metadata.put("year", year);
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											setTrackInfo(finalItem, ShoutcastInfo.empty());
											if (metadata != null) {
												String title = metadata.get("title");
												if (title != null && title.length() > 0)
													trackTitle = title;
												trackArtist = metadata.get("artist");
												trackAlbum = metadata.get("album");
												trackYear = metadata.get("year");
											}
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Asset paths join the playlist folder and the item URI; for example,
						// folder "music" and URI "a.mp3" open "music/a.mp3". Without a folder, the
						// URI is opened as is.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
							trackInfoTask = assetInfoTask;
							try {
								String fileName = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								String fileUri;
								if (audioFolder != null && !"".equals(audioFolder))
									fileUri = audioFolder + "/" + fileName;
								else
									fileUri = fileName;
								assetInfoTask.execute(getAssets().openFd(fileUri));
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still opens with the
								// item's own data.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											setTrackInfo(finalItem, ShoutcastInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(handler);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				}
				else {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone kinds used in requestRingtoneStorage; a grant
	 * finishes the job with the stored position. The pending values are cleared afterwards
	 * whatever the outcome, including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission granted
					setRingtoneFromTrack(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission granted
					setRingtoneFromTrack(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission granted
					setRingtoneFromTrack(pendingPermissionB, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionA = -1;
		pendingPermissionB = -1;
	}

	/**
	 * When the activity returns to an expandable playlist, the manager's stored status decides the
	 * refresh. EXPANDED triggers a new expansion, SAVED reloads the file with the 86400000 max
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio31699_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);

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
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumeNeeded = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog and refresh state go into the bundle; the scroll offset is read from the live dialog
	 * only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player mode and binds AudioService with a START intent unless it is already bound
	 * or binding. It then binds the cache service and registers the audio, ringtone and playlist
	 * receivers on the local broadcast manager. Each receiver is registered only when its field is
	 * null, and onStop unregisters and nulls it, so registrations stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sourceType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START",
					null,
					this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// Brings the controls in line with a service that was still bound when this start began.
		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds both services and unregisters all three
	 * receivers. Clearing trackTitleView makes the next refreshPlaybackUi fetch the now-playing
	 * text again, since that method sets the title only when the view is not cached.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio31699_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(playlistConnection);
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
		stopRefreshSpinner();
	}

	/**
	 * A swatch colour of -1 leaves the control bar background unchanged; the normal colour is
	 * passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int normalColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(normalColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the time display once a second while playing. It reads the service position and
	 * shows "0:00" for -1. It reposts itself with a 1000 ms delay only while the service is still
	 * playing, so the loop ends by itself on pause or stop. The post goes to the seek bar when
	 * there is one, otherwise to the time text view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else { // no seek bar
					isTimeDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles cache records with the files on disk and with playback, in the background. For
	 * each playlist item with a ready cache record, it corrects the preserved flag against file
	 * existence, restarts queued downloads, and marks PLAYING or STREAMING entries that are no
	 * longer current as STOPPED. The service's current item then gets PLAYING, STREAMING or
	 * PAUSED. The result says whether anything changed, so onPostExecute can redraw the list. It
	 * reads the activity's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio31699 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheListChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingAllowed = NetworkState.isCacheAvailable();
				boolean downloadingAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCachedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() is used when the service plays another playlist, so no row
					// is treated as current.
					AudioItem serviceItem = isCachedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked for each item, so onStop's cancel ends the loop
					// early.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameTrack(serviceItem);
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A preserved record loses its flag when its file is missing or
								// caching is unavailable.
								if (cacheItem.preserved) {
									boolean cacheFileExists = false;
									if (cachingAllowed && activity.audioCacheService != null) {
										String path = cacheItem.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(activity.audioCacheService.getPath(path));
											if (file.exists())
												cacheFileExists = true;
										}
									}
									if (!cacheFileExists) {
										activity.audioCacheService.setPreserved(uri, false);
										cacheListChanged = true;
									}
								}
								else {// not preserved
									// A downloaded but unpreserved record becomes preserved if its
									// file exists, and is reset to NONE otherwise.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileExists = false;
										if (cachingAllowed && activity.audioCacheService != null) {
											String path = cacheItem.fileName;
											if (path != null && path.length() > 0) {
												File file = new File(activity.audioCacheService.getPath(path));
												if (file.exists())
													cacheFileExists = true;
											}
										}
										if (cacheFileExists)
											activity.audioCacheService.setPreserved(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										cacheListChanged = true;
									}
								}
								// Queued downloads are restarted only when downloading is allowed
								// and the item is downloadable and not a live stream.
								CacheItem.CacheState progressState = cacheItem.state;
								if (downloadingAllowed && progressState == CacheItem.CacheState.QUEUED) {
									// restart a download that is still queued
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if (progressState == CacheItem.CacheState.PLAYING
										|| progressState == CacheItem.CacheState.STREAMING) {
									// A playing or streaming state is kept only on the service's
									// current item of this playlist.
									if (!isCachedPlaylist || !current) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheListChanged = true;
									}
								}
							}
							// The current item's state mirrors the service as streaming, playing
							// or paused; a stopped service leaves it unchanged.
							if (isCachedPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									cacheListChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheListChanged = true;
								}
							}
						}
					}
				}
				else { // no audio service
					// Without the player service only the file checks run.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.preserved) {
									boolean cacheFileExists = false;
									if (cachingAllowed && activity.audioCacheService != null) {
										String path = cacheItem.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(activity.audioCacheService.getPath(path));
											if (file.exists())
												cacheFileExists = true;
										}
									}
									if (!cacheFileExists) {
										activity.audioCacheService.setPreserved(uri, false);
										cacheListChanged = true;
									} // else the file exists and we're allowed to access it
								}
								else {// not preserved
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileExists = false;
										if (cachingAllowed && activity.audioCacheService != null) {
											String path = cacheItem.fileName;
											if (path != null && path.length() > 0) {
												File file = new File(activity.audioCacheService.getPath(path));
												if (file.exists())
													cacheFileExists = true;
											}
										}
										if (cacheFileExists)
											activity.audioCacheService.setPreserved(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										cacheListChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(cacheListChanged);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only when a change was made and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean cacheListChanged = (Boolean) result;
			if (!isCancelled()) {
				if (cacheListChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True for a non-null URL that differs from the last stream that gave no info; null yields
	 * false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew = false;
		if (url != null && !url.equals(lastBadHtml))
			isNew = true;
		return isNew;
	}

	/**
	 * Starts a refresh through the manager. A playlist with this screen's path, id and modes goes
	 * into the manager's static current-playlist slot. The EXPAND intent carries the resource ids
	 * of the track arrays, the JSON filename and a flag to save afterwards. The spinner shows
	 * right away; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31699_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio31699/radio_playlist_146353_130378_31699";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio31699_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31699_track_files);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31699_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31699_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31699_track_types);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31699_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Attaches or updates the list adapter for the current playlist, scrolls to the saved
	 * "listIndex", and handles autoplay when the service is bound. A requested track plays only
	 * when the service is stopped, or paused on another playlist, and the request is consumed
	 * either way. Without a service, the request is left for onServiceConnected.
	 */
	private void loadListAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31699));
		}
		else { // adapter already assigned
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int mTrackIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(mTrackIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service's
	 * playlist matches neither the local playlist nor the loaded one, the service is left alone.
	 * Otherwise the service's current index is kept when the loaded list has the same item there;
	 * if not, the item is searched by identity and then by URI, and a valid result becomes the
	 * loaded list's current index. The service's playback state is copied before the list is set.
	 */
	private void attachPlaylistToService(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return; // the service is playing something else
					int index = servicePlaylist.getCurrentIndex();
					// verify track index hasn't changed
					if (index == -1 || !AudioItem.isSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						// For example, if the service played index 3 and rows shifted after
						// expansion, indexOf or indexOfUri finds the item at its new index, say 5.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the local cursor, then plays through the service only when the adapter has an item at
	 * that index and the service is bound. trackTitleView is cleared so refreshPlaybackUi reloads
	 * the now-playing text. If the service is not bound yet, the play intent doubles as the bind
	 * intent.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Below Android 6.0 there is no runtime write-settings permission, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as not phone-capable; a
	 * missing manager counts as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		else
			return true;
	}

	/**
	 * The mode comes from the local playlist, then the service, and is SEQUENTIAL when neither is
	 * available.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * First step of the ringtone flow. It stores the kind and position, then opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there. Declining or cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionA = ringtoneType;
		pendingPermissionB = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// cancel
						pendingPermissionA = -1;
						pendingPermissionB = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionA = -1;
				pendingPermissionB = -1;
			}
		});
	}

	/**
	 * Saves the first fully visible row (0 when there is none), plus the playlist's state name and
	 * current index, in the activity's private preferences; loadListAdapter reads "listIndex"
	 * back.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Records the text before touching the view, so it is kept even without a view and can be
	 * saved.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets refreshInProgress
	 * so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void updateRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		refreshInProgress = pending;
	}

	/**
	 * Collapses the refresh spinner and clears the deferred-refresh flag.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * On connect, takes the service from the binder, updates the controls and starts the blinker
	 * if the service is paused on this playlist. It then reconciles playlists: a service with an
	 * empty playlist receives the local one, while a service that already holds the same playlist
	 * has its instance adopted. A requested track index takes priority over autoPlayPending, and
	 * both are cleared after playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance means the list adapter and the service work
					// on one object and share one cursor.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					isCachingAllowed();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				isCachingAllowed();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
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
	 * On connect, selects the shared cache file, preloads this screen's cache data and starts a
	 * CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.preload("Radio31699_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio31699.this;
			cacheTask.execute();
			isCachingAllowed();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
			isCachingAllowed();
		}
	};

	/**
	 * Toggles the time text's visibility on each tick, so the time blinks while playback is
	 * paused; the Preparing, Playing and Stopped handlers stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Shows pause instead of play only when playback is running and the service holds this
	 * playlist; in every other case play is visible and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean same = false;
		if (playing) {
			same = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (same)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (same)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service is bound, a playlist is loaded, and the service's playlist is the same
	 * as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean same = false;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			same = true;
		return same;
	}

	/**
	 * Refreshes the controls only when the service holds this playlist. An active service supplies
	 * the title (when the title view is not cached) and the position, and when playing it starts
	 * progressUpdater after one second. An inactive service resets the time to "0:00".
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * The playlist is placed in the manager's static current-playlist slot before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.action.SAVE", null, this, Radio31699_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31699_playlist.json");
		Radio31699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative positions are ignored; any other row is played through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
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
			isCachingAllowed();
		}
	}

	/**
	 * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
	 * manager's playlist, reset repeat to OFF, keep the current shuffle mode, and attach it to the
	 * service and the adapter. The loaded case also saves it back and refreshes the controls.
	 * PLAYLIST_NOT_LOADED falls back to an expansion, and an ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check if playing this playlist
				boolean isPlaying = false;
				// Decided before the playlist is replaced, because isSameAs compares with the old
				// local list; a service with no playlist also gets the new one.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						isPlaying = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist tempList = Radio31699_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					loadListAdapter();
					// The newly loaded playlist is written back to the JSON file at once.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
					isCachingAllowed();
				}
			}
			else if ("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist listInfo = Radio31699_PlaylistManager.getCurrentPlaylist();
				if (listInfo != null) {
					playlist = listInfo;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					attachPlaylistToService(playlist);
					loadListAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingAllowed();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if (!"com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app146353.Radio31699.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status string
					// that names no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to the player service only while it holds this playlist. STATE_CHANGED updates the
	 * title, buttons, blinker and time for the new state and redraws the list. POSITION_CHANGED
	 * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
	 * message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean eventForThisList = isPlayingThisPlaylist();
			if (!eventForThisList)
				return;
			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button and resets progress before any position
					// arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blinking time display; Preparing, Playing and Stopped stop
					// it and make the time visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					// The seek bar is looked up here if it was not cached; if there is none, the
					// reset is skipped.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				// Change the progress bar
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else { // no seek bar
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Empty text is replaced by no_track. New text that arrives while the service
					// is stopped blanks the title instead, unless the title currently shows
					// no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

}
