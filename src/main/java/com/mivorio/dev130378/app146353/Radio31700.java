/*
 * Drives a radio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for download state, and it listens to local broadcasts from both services and from the playlist
 * manager. The playlist is either built directly from resource arrays or, when expandable, loaded
 * or expanded by Radio31700_PlaylistManager; that manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast installs the result as currentPlaylist and hands it to the service. Most controls act
 * through the service only when isPlaylistActive shows the service holds this screen's list;
 * otherwise they move only the local selection. Bindings and receivers are set up in onStart and
 * torn down in onStop. Setting a system sound goes through write-settings and storage permission
 * steps that park the request in pendingType and pendingTrack.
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
 * The Radio 31700 player screen, written as Radio31698 is. Its track info comes through the
 * helper classes Radio31700$15 (stream listener), $16 (track-info callback), $17 (the dialog with
 * the item's own text when its tags cannot be read) and $18 (no item: close and tell the user).
 */
public class Radio31700 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean restoreState = true;
	/**
	 * Shared by every instance of this screen. isParentReachable asks it whether the parent named
	 * by the key material can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Path given to every PlaylistBuilder here, both for the list built from resources and for the
	 * template sent with an expand request, so both kinds of playlist carry the same path.
	 */
	private static final String _playlistName = "Radio31700/radio_playlist_146353_130378_31700";
	/**
	 * File name used by the load, expand, save and download-then-play load intents alike. Changing
	 * it for only one of them would make that request read or write a different file from the
	 * others.
	 */
	private static final String _playlistFilename = "Radio31700_playlist.json";

	/**
	 * Stays -1 until onCreate resolves it through AppInfo. Both share fallbacks pass it to
	 * AppInfo.getAppName to name the app in the listening_to text.
	 */
	int appNameResId = -1;

	/**
	 * A parked system-sound request: pendingType holds a menu type 1..3 and pendingTrack a list
	 * row, both -1 when nothing is pending. They survive a trip to the settings screen or a
	 * permission prompt. They are cleared when the user declines and after the request has run.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private PlayerMode playMode = PlayerMode.STREAM;
	/**
	 * A single toast reused by setToastText, so each mode message updates the text of the same
	 * toast instead of creating a new one.
	 */
	private Toast toast = null;

	/**
	 * Last text written to the track title. It is kept even when no view is found, saved and
	 * restored with the instance state, and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Each receiver is non-null exactly while it is registered. onStart creates and registers it
	 * when it is null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only by the cache connection callback and cleared on disconnect or in onStop, so onStart
	 * binds again only when no binding is live.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCache;

	/**
	 * A new task is created on each cache connection. It is cancelled and cleared in onStop so it
	 * does not outlive the binding it reads through.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. It is null until that dialog first
	 * exists, which refreshTrackInfoViews and onSaveInstanceState both check.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info text. It is saved across recreation, applied when the description
	 * section is shown, and reset to 0 by prepareTrackInfoDialog whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Text sections of the info dialog. setTrackInfo fills them, onSaveInstanceState stores them
	 * and onCreate restores them, so a recreated dialog shows the same info; null or empty
	 * sections are hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. The track info action sets it before showDialog(3),
	 * and onPrepareDialog reads it to choose the fetch. It is cleared when info is shown or the
	 * fetch is cancelled, and it is saved as a parcelable so a recreated activity still has it.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * The running info fetch. It is kept so that cancelling dialog 3 or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml: a live stream whose uri equals this value gets empty stream info
	 * without a network call. The value is kept across recreation under the key LastBad7Html, and
	 * volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It decides
	 * whether the screen loads, expands and saves through the manager or builds the list itself,
	 * and it is carried through saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to play track 0 once both the playlist and the service are ready. onCreate sets it
	 * to false; the service connection and setupList clear it after acting on it.
	 */
	private boolean pendingAutoPlay;

	private LocalBroadcastManager localBroadcast;
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item. It is null before the menu is built or when the list is not
	 * expandable, and in either case showRefreshProgress only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when refresh progress was asked for before the menu item existed. onCreateOptionsMenu
	 * starts the progress and clears the flag; hideRefreshProgress also clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true only for expandable
	 * playlists and is carried through saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be up. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog refills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. It is replaced by the service's playlist when that one isSameAs
	 * it, and by whatever the playlist manager delivers after a load or expand.
	 */
	private Playlist currentPlaylist;
	private CacheLoader cacheLoader;

	/**
	 * The controls are looked up lazily. onStop nulls seekBar and trackTitleView so they are found
	 * again after a restart, and while seekBar is null, position updates change only the time
	 * text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Background colour of the controls bar, taken from the toolbar swatch whenever that colour is
	 * not -1.
	 */
	private int toolbarColor;
	/**
	 * Both colours are overwritten by applyColorScheme, from the swatch or from the toolbar theme.
	 * The starting value remains only if neither of these yields a colour.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Decide which context menu entries are offered. Each handler in onContextItemSelected checks
	 * its flag again, so a flag set to false here removes both the entry and its action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, the share action stays in the options menu and is pinned to the toolbar with its
	 * icon; when false, the item is removed.
	 */
	private boolean showShareItem = true;

	/**
	 * Created with the activity, so it is bound to the main thread's looper, and work posted from
	 * fetch callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Binding callback for the player, which Android runs on the main thread after each bind,
	 * including the bind playTrack makes while unbound. It takes the service, refreshes the
	 * controls, reconciles the two playlists and then serves any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps the service in a reference, so get() may yield null; every later
			// use below checks audioService for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refreshes title, time and buttons now that the service can be queried.
			// updatePlayback returns early unless the service already holds this screen's list.
			updatePlayback();

			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (currentPlaylist != null && audioService != null) {
				final Playlist newPlaylist = audioService.getPlaylist();

				if (newPlaylist != null && newPlaylist.size() != 0) {
					// Adopt the service's playlist only when it matches ours, so the list shows
					// the service's live current index and state; a non-matching playlist is left
					// alone and playback of another list is not disturbed.
					if (currentPlaylist.isSameAs(newPlaylist)) {
						currentPlaylist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(newPlaylist);
					}
				} else {
					// The service has no playlist, or an empty one, so it is given this screen's
					// list without being started.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent wins over the generic pending
				// auto-play, and both flags are cleared so neither fires twice.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The cache service is told which index file is current before preloading the
			// per-activity file; swapping these calls would preload against the wrong current
			// file.
			audioCache.setCurrent("audio_cache.dat");
			audioCache.preload("Radio31700_cache.dat");
			// Each connection starts a fresh pass that reconciles the cache entries with the
			// current playlist and player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio31700.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader depends on the bound cache, so it is dropped together with the binding.
			cacheLoader = null;
		}
	};

	private boolean blinkOn = false;
	/**
	 * Toggles the time text each tick while playback is paused; blinkOn flips after every call, so
	 * the text alternates visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private int autoPlayTrack = -1;
	/**
	 * Polls the service position once a second and reschedules itself only while playing, so it
	 * stops on its own when playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Once the service is gone there is nothing to poll, and returning here also ends the
			// chain of reposts.
			if (audioService == null) return;

			if (seekBar != null) {
				final int position = audioService.getPosition();
				// A position of -1 means the service has no position; the seek bar still receives
				// -1 and the time text shows "0:00".
				if (position != -1)  {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// The repost goes to the seek bar when it exists and to the time view
					// otherwise, which keeps the one-second cadence while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Without a seek bar only the time text changes. setTimeText looks up
				// currentTimeView, which the repost below then uses.
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the menu for one row. Each item's id is the row position and its group id selects the
	 * action that onContextItemSelected switches on. With no playlist, or with a position
	 * isValidIndex rejects, the menu stays empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) return;

		// A row without an item gets only the generic title and no track info entry; the sound and
		// share entries are still added by their flags.
		AudioItem item = currentPlaylist.getItem(position);
		if (item != null) {
            menu.setHeaderTitle(item.title);
			// Group 6 is the track info action. Carrying the position as the item id lets the
			// handler find the row again.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, matching the check in
		// setSound that refuses ringtones otherwise.
		final boolean showRingtoneMenu = ringtoneEnabled && isCellularDevice();
        if (showRingtoneMenu) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		// Share is offered for every row while shareEnabled is set, including rows that have no
		// item; the handler then shows an error toast for them.
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31700_activity_title);
    }

	@Override
	protected boolean isDetailActivity() {
        return false;
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50: returning from the system "modify system settings" screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set; they are cleared when the user declines,
				// so a stale return from settings does nothing.
				if (pendingType != -1 && pendingTrack != -1) {
					// Resumes the parked request. setAsSound may still need to ask for the storage
					// permission before it can set the sound.
					setAsSound(pendingType, pendingTrack);
				}
			} else {
				// The settings are still not writable, so the parked request is dropped and no
				// sound is set.
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. A null view or an unknown id does nothing, and play,
	 * pause and stop do nothing until the service is bound.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) return;

		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always hands this screen's playlist to the service first, so the service
				// plays this list even if it held another one.
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				// The intent uses the service's own play action and class, so the command reaches
				// the same service this screen is bound to.
				final Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the service is told to start at track 0.
				final int currentSelection = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
				service.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", currentSelection);
				service.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
				startService(service);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				// Pause and stop are sent whenever the service is bound, without checking which
				// playlist it is on.
				final Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (viewId == R.id.prev) {
			// Only when the service is playing this activity's playlist does the service move
			// tracks; otherwise only the local selection moves and the list redraws.
			if (isPlaylistActive()) {
				final Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every row is redrawn so that the moved selection shows.
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				final Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode mode;
			// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
			// becomes SEQUENTIAL. Each change shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The mode starts from the playlist's current repeat mode, or OFF without one.
			Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The new mode goes to the
			// service, the playlist and the preferences, and a toast names it.
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}

		}
	}

	/**
	 * Dispatches on the group id, which names the action, and uses the item id as the row. Groups
	 * 1 to 4 and 6 come from onCreateContextMenu. Any group not listed below goes to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		// Items whose id is -1 were not added with a list position and are left to the base class.
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1: { // set as ringtone
                // A disabled action breaks out of the switch and reaches the final return true, so
                // the selection is consumed without any effect.
                if (!ringtoneEnabled) break;
                // Writing a system sound needs the write-settings grant on API 23 and later;
                // without it the user is first sent to the settings screen and the choice is kept
                // in pendingType and pendingTrack.
                if (canWriteSettings()) {
                    // Menu type 1 maps to ringtone type 1 in setAsSound. Types 2 and 3 below map
                    // to 2 and 4.
                    setAsSound(1, position);
                } else {
                    requestPermissionForSettings(1, position);
                }
                return true;
			}

			case 2: { // set as notification sound
				if (!notificationEnabled) break;
                if (canWriteSettings()) {
				    setAsSound(2, position);
                } else {
                    requestPermissionForSettings(2, position);
                }
				return true;
			}

			case 3: { // set as alarm sound
                if (!alarmEnabled) break;
                if (canWriteSettings()) {
                    setAsSound(3, position);
                } else {
                    requestPermissionForSettings(3, position);
                }
                return true;
			}

			case 4: { // share track
				if (!shareEnabled) break;
                Intent shareIntent = null;
                if (currentPlaylist != null) {
                    final AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        final String text = buildNowPlayingText(item1);
                        // An empty built text falls back to "listening to <app label>".
                        final String finalText = text.length() != 0 ? text : getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, finalText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // With no item or no playlist an error toast has already been shown, and the case
                // breaks to the final return true.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
				break;
			}

			case 6: { // track info
				if (currentPlaylist != null) {
					final AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null) {
						// The result of this call is not used; live and non-live items both go on
						// to the track info dialog.
						item1.type.isLiveStream();
						gettingTrackInfo = item1;
						showDialog(3);
					}
				}
				return true;
			}

			case 11: { // download, then play
				if (currentPlaylist != null) {
					final AudioItem item1 = currentPlaylist.getItem(position);
					// Live streams have no file to fetch, so only downloadable non-live items are
					// queued.
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// The play and load pending intents use separate request codes so the
						// system does not merge them with one another or with earlier ones.
						final int playRequestCode = RequestCodes.next();
						// Taken as a local copy of currentPlaylist so the id put into the intent
						// comes from the same list the item was read from.
						final Playlist playlist = currentPlaylist;
                        final String title = item1.title;
                        final Intent serviceBase = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                        serviceBase.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                        serviceBase.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);

                        if (playlist != null) serviceBase.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", playlist.id);

                        serviceBase.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) serviceBase.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);

                        // The load intent is built from the same file name the screen loads and
                        // saves, and is wrapped in its own pending intent.
                        final Intent loadIntent = Radio31700_PlaylistManager.createLoadIntent(this, _playlistFilename);
                        PendingIntent loadIntentPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceBase.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

						// This pending intent replays the track through the audio service once the
						// download finishes, and carries the playlist load intent so the service
						// can rebuild the playlist if needed.
						final PendingIntent playIntentPending = PendingIntent.getService(this, playRequestCode, serviceBase, 0);

						if (playIntentPending != null) {
							// When the cache service is not bound, the same request is sent as a
							// start command so the download still runs.
							if (audioCache != null) {
								audioCache.queueDownload(item1.uri, false, true, playIntentPending);
							} else {
								final Intent service = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
								service.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
								service.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(service);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}

			// Uses the same checks as download-then-play but queues no replay. The fallback start
			// command sets AUTOPLAY to false.
			case 12: { // download
				if (currentPlaylist != null) {
					final AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (audioCache != null) {
							audioCache.download(item1.uri);
						} else {
							final Intent dloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
							dloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
							startService(dloadIntent);
						}
					}
				}
				return true;
			}

			// Cancelling needs the bound cache; without it nothing is sent. Download and delete
			// fall back to a start command instead.
			case 13: { // cancel download
				if (currentPlaylist != null && audioCache != null) {
					final AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null) {
						audioCache.cancelDownload(item1.uri);
					}
				}
				return true;
			}

			// Groups 14 and 15 both play the row; playTrack makes it current before it starts the
			// service.
			case 14:
			case 15: { // play
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: { // pause
				// Pause and stop only act when the service is playing this playlist and the
				// position can be played, so another activity's playback is never touched.
				if (audioService == null || currentPlaylist == null ||
						!currentPlaylist.isSameAs(audioService.getPlaylist()) || !currentPlaylist.isValidIndex(position))
					break;

				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);

				return true;
			}

			case 17: { // stop
				if (audioService == null || currentPlaylist == null ||
						!currentPlaylist.isSameAs(audioService.getPlaylist()) || !currentPlaylist.isValidIndex(position))
					break;

				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);

				return true;
			}

			case 18: { // rewind to start
				if (audioService != null && currentPlaylist != null) {
					boolean dirty = false;
					// The live seek applies only to the playlist the service is playing; in all
					// cases the stored progress for the track is reset to 0 if the cache is bound.
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isValidIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCache != null) audioCache.setProgress(currentPlaylist.getUri(position), 0);
						dirty = true;
					} else if (audioCache != null) {
						audioCache.setProgress(currentPlaylist.getUri(position), 0);
						dirty = true;
					}

					// Rows are redrawn only when a progress value was actually reset.
					if (dirty) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// The file is deleted through the bound cache or, failing that, through a DELETE start
			// command to the cache service.
			case 19: { // delete downloaded file
				if (currentPlaylist != null) {
					final AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null) {
						if (audioCache != null) {
							audioCache.deleteCachedFile(item1.uri);
						} else {
							final Intent dloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							dloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
							startService(dloadIntent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Reached when an action is disabled or its preconditions fail; the item still counts as
		// handled.
		return true;
	}

	/**
	 * Inflates the controls, wires up the buttons and the list, restores the track info state, and
	 * then either builds the playlist from resources or asks the playlist manager for it. Saved
	 * state must be read before the load decision, because pending track info changes the allowed
	 * age of the saved playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here because onStart registers all three receivers through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31700_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 keeps the id of the layout's own root, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub has been inflated, so buttons that belong to
		// the controls layout can be found.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// recyclerView is used without a null check from here on and in several later methods, so
		// the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells the list that content changes do not change its own size, so adapter updates do
		// not force it to re-measure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// true while track info is shown or still being fetched
        boolean hasTrackInfo;
		if (savedInstanceState != null) {
			// ShowingTrackInfo records that dialog 2 was up, and a saved GettingTrackInfo item
			// records a fetch under way; either one counts as track info.
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) hasTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts the restored title back on the view at once instead of waiting for a broadcast.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}

		final Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreating the activity does not replay
		// the auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is turned off on every create, so only an AutoPlayTrack extra
		// starts playback.
		pendingAutoPlay = false;

		// While the playlist manager is already loading, no second load is started; its broadcast
		// delivers the playlist later.
		if (!Radio31700_PlaylistManager.isLoading(this)) {

			// Decides from the track type and file arrays whether the manager has to expand the
			// list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31700_track_types, R.array.Radio31700_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A full day (24 * 60 * 60 * 1000 = 86,400,000 ms) is the allowed age of the saved
				// playlist; with track info pending the age is 0 so the saved copy is accepted as
				// is.
				loadPlaylistIfStale(!showingTrackInfo && !hasTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once. The class name becomes the playlist id, the same id that
				// expandPlaylist uses.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = _playlistName;
				final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio31700_track_files, R.array.Radio31700_track_titles, R.array.Radio31700_track_descriptions, R.array.Radio31700_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();

				currentPlaylist = resourceBuilder.build();
				setupList();
			}
		}
		else {
			// After a restore these flags come from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31700_track_types, R.array.Radio31700_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If an expand is already running, its progress shows now, or as soon as the menu is
			// built.
			if (Radio31700_PlaylistManager.isExpanding(this)) showRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColorScheme take its colours from the toolbar theme until a swatch arrives
		// through onToolbarSwatchReady.
		applyColorScheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows fetched track info; dialog 3 is the progress shown while the info is
		// fetched.
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so refreshTrackInfoViews and
				// onSaveInstanceState can reach the dialog's contents.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButtons) {
								// Closing with OK or by cancelling clears the flag, so
								// onPrepareDialog stops refilling the dialog and saved state
								// records it as closed.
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
				break;

			case 3: {
				// An indeterminate spinner. The fetch itself starts in onPrepareDialog each time
				// this dialog is shown.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog so it is created fresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // This inner check repeats the outer one and is always true.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh item exists only for expandable playlists; if progress was requested before
		// the menu existed, it starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch here keeps its callback from showing a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		// Drops the service reference, so a pending progressUpdater stops at its null check.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * note marks the items handled here. Everything else, including the two shuffle items, which
	 * do their work but leave note false, goes on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean note = false;
		switch (id) {
			case R.id.refresh: {
				// The scroll position is saved before the refresh so that setupList can scroll
				// back to it when the expanded list arrives.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				note = true;
				break;
			}

			case R.id.goto_current_track: {
				// This screen has no current-track jump; the item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				note = true;
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat items change nothing without a playlist and then fall through to the
				// base class.
				if (currentPlaylist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					note = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					note = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					note = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				note = true;
				break;
			}

			case R.id.share: {
				// Prefers the service's now-playing text plus the current item's public uri, then
				// the selected playlist item, then the app label. For example, now-playing "Song"
				// with uri "u" gives the listening_to text for "Song" followed by " u".
				String nowPlayingText = "";
				if (audioService != null && audioService.isActive()) {
					final String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as if it were a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasPublicUrl()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += item1.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// A current index of -1 means nothing is selected, so the app label fallback
					// below is used.
					final AudioItem item1 = currentPlaylist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item1);
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				note = true;
				break;
			}
		}

		return note ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the scroll row and the current track here lets setupList restore the scroll on
		// the next load.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// The dialog is reused across shows, so every section is shown or hidden again from
			// the current fields each time.
			case 2: {
				if (showingTrackInfo) refreshTrackInfoViews();
				break;
			}

			case 3: {
				// Set by the track info menu action, or restored from saved state when the
				// activity was recreated during a fetch.
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried only when its uri differs from lastBadHtml;
						// otherwise an empty result is shown without a network call.
						if (isNewBadHtml(item.uri)) {
							gettingTrackInfo = item;
							StreamInfoTask.Listener streamInfoResult = new Radio31700$15(this, item);

							final StreamInfoTask task = new StreamInfoTask(streamInfoResult);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}

					gettingTrackInfo = item;
					TrackInfoTask.Listener result = new Radio31700$16(this, item);

					// An asset is read locally through a file descriptor; any other item is
					// fetched by its uri through RemoteInfoTask.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(result);
						trackInfoTask = task;

						try {
							final String uri = item.uri;
							final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// Asset paths are relative to the playlist folder when one is set,
							// e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							// openFd throws an IOException subclass both for a missing asset and
							// for one stored compressed in the package, and both cases end in the
							// catch below.
							final AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// Without the file's tags the dialog shows the item's own title and
							// description; the runnable also clears the pending fetch.
							if (handler != null) {
								handler.post(new Radio31700$17(this, item));
							}
						}
					} else {
						final RemoteInfoTask task = new RemoteInfoTask(result);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				} else {
					// No item to fetch (for example after a restore lost it), so the progress
					// dialog is closed on the next loop pass and the user is told.
					if (handler != null) {
						handler.post(new Radio31700$18(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes are the menu types 1..3, which map to ringtone types 1, 2 and 4.
		switch (requestCode) {
			case 1: {

				// An empty results array, as happens when the prompt is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrack still holds the row chosen before the prompt, because it is
					// cleared only after this switch.
					setSound(pendingTrack, 1);
				}
				break;
			}

			case 2: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, 2);
				}
				break;
			}

			case 3: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared whatever the outcome, so a later grant cannot replay it.
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the activity, an expanded-but-unsaved playlist is expanded again, while a
		// saved one is reloaded if older than a day.
		if (playlistExpandable) {
			AdHelper.refresh();

			// Any other status, such as a load or expand still running or an error, leaves the
			// list as it is.
			final PlaylistStatus status = Radio31700_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate reads back. The keys here must match the ones read there exactly,
	 * including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending fetch is saved, and onCreate treats its presence as track info in
		// progress.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// last stored value stays.
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * Binds both services, registers the three local receivers and refreshes the playback views.
	 * onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayerMode(this);

		// serviceBinding keeps repeated onStart calls from binding twice before the connection
		// callback arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent service = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
			// Category DEFAULT is added to each filter; a broadcast intent that carries no
			// categories still matches it.
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Updates from a service that is already bound. A fresh bind updates again in
		// onServiceConnected.
		updatePlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on each stop unless a save is already running.
		if (playlistExpandable && !Radio31700_PlaylistManager.isSavingOrExpanding(this)) saveCurrentPlaylist();
		// The task's loops check isCancelled before each item, so cancelling it before the unbind
		// stops it at the next row.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears any deferred start, so a menu rebuilt after
		// the restart shows no stale progress.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A titleColor of -1 leaves the controls' background unchanged. bodyColor goes to
	 * applyColorScheme, where -1 means the toolbar theme's colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		applyColorScheme(bodyColor);
	}

    /**
     * Sets primaryColor from the given colour or, for -1, from the toolbar theme's text colour. It
     * then derives accentColor from the theme and tints the play, pause and stop icons and the
     * title and time texts. When color is -1 and the theme attribute does not resolve,
     * primaryColor keeps its previous value.
     */
    private void applyColorScheme(int color) {
	    int themeRes;
	    // -1 means no swatch colour, so the primary colour comes from the toolbar theme if that
	    // attribute resolves.
	    if (color == -1) {
            themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                final Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
                color = ThemeUtils.getTextColor(themedContext);
                primaryColor = color;
            }
        } else {
	        primaryColor = color;
        }

        // accentColor falls back to primaryColor when the toolbar theme attribute does not
        // resolve.
        accentColor = primaryColor;

	    themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
            accentColor = ThemeUtils.getAccentColor(themedContext, primaryColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon pixel's alpha and replaces its colour, so the icon shapes stay
        // and only their colour changes.
        if (playImageView != null) playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);

        final TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) trackTime.setTextColor(primaryColor);

        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

	/**
	 * Builds "title (artist, album, year) uri", skipping empty parts; e.g. title "Song", year
	 * "1999" and uri "u" give "Song (1999) u". With no title only the uri is used, and the result
	 * is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Parts after the first are joined with ", ". For example, artist "A" and year
				// "1999" with no album add " (A, 1999)" to the title.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ')';
				}
				nowPlayingText = title;
				// The title is non-empty on this path, so the uri, when the item reports a public
				// url, is always preceded by a space.
				if (item.hasPublicUrl()) {
					if (nowPlayingText.length() > 0) nowPlayingText += ' ';
					nowPlayingText += item.uri;
				}
			} else {
				// Without a title the uri alone is used; with neither, the listening_to text is
				// formatted with an empty string.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The playlist manager loads the saved file only if it is younger than maxAge; otherwise it
	 * answers PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.action.LOAD", null, this, Radio31700_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", _playlistFilename);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * May be called from a fetch task, so the UI work is posted to the handler that was created on
	 * the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task fields are cleared at once on the calling thread, before the UI work is posted.
		resetTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than only dismissed, so it is built
					// anew the next time it is shown.
					removeDialog(3);
					setTrackInfo(item, info);
					// The fields are filled and the scroll reset before showDialog(2); its
					// onPrepareDialog then reads them, because showingTrackInfo is already true.
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the pending fetch: the running task and the item it was started for.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Readies dialog 2 for new info: its text starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields; each section shows only when its
	 * text is non-empty. Nothing to fill before dialog 2 has been created.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView == null) return;

		// Title
		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		// A missing title shows the track_has_no_title text instead of hiding the title section.
		if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

		// Artist
		View heading = trackInfoView.findViewById(R.id.artist_heading);
		View line = trackInfoView.findViewById(R.id.artist_line);
		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

		// Each section switches its heading, divider and text together, and a view the layout
		// lacks is skipped.
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		// Album
		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = (TextView) trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		// Year
		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = (TextView) trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		// Shoutcast
		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		// Description
		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = (TextView) trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				// Scrolling is posted so it runs after the restored text has been laid
				// out; otherwise the saved scroll offset could be clamped.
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
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the dialog fields from an item and optional stream info. For example, item title
	 * "Radio" and stream song "Tune" give "Radio", two line separators, then "Tune"; an empty song
	 * title leaves just "Radio".
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		final String shoutcastText;
		// The shared empty instance is compared by identity and means there is no stream metadata,
		// so only the item's own title is used.
		if (info != null && info != ShoutcastInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The stream block has five lines, each from a string resource: online status (online
			// for any non-zero status), current and unique listeners, peak listeners, maximum
			// listeners and bitrate.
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
		// Artist, album and year are always cleared, so only title, stream status and description
		// appear in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. A null uri never counts as new, so a
	 * live item without a uri gets the empty info.
	 */
	private boolean isNewBadHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Types 1..3 are menu types; the pending pair is kept so the request can resume after a
	 * permission result.
	 */
	private void setAsSound(final int type, final int position) {
		// The pair is parked first so the permission callback, which gets the type as its request
		// code, can resume the request.
		pendingType = type;
		pendingTrack = position;

		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		// Without the storage permission, the method either shows a rationale dialog first or asks
		// directly, and then returns. The pair stays parked for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio31700.this, new String[]{permission}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, positiveAction, cancelListener);
                return;
			} else {
				// The menu type 1..3 becomes the request code, which onRequestPermissionsResult
				// maps to ringtone types 1, 2 and 4.
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
				return;
			}
		}

		// menu types 1..3 map to ringtone types 1 (ringtone), 2 (notification), 4 (alarm)
		switch (type) {
			case 1: {
				setSound(position, 1);
				break;
			}
			case 2: {
				setSound(position, 2);
				break;
			}
			case 3: {
				setSound(position, 4);
				break;
			}
			default:
				break;
		}

		// Reached only after the sound was attempted, so the parked pair is spent.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * type here is a ringtone type: 1 ringtone, 2 notification, 4 alarm.
	 */
	private void setSound(final int position, final int type) {
		// Checks in this order: external storage is mounted, a playlist exists, the row is valid,
		// the item is not live, and a ringtone needs a phone radio. Each failure shows a toast
		// instead of starting SetRingtoneService.
		final String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;

				if (audioItem != null) {
					// Live streams have no file, so they cannot become a system sound.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isCellularDevice() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist folder and the ringtone type.
					// Results are expected as RINGTONE_SET or ERROR local broadcasts, which
					// onStart registers for.
					final Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", audioItem);
					service.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					service.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than 1, 2 or 4.
	 */
	private String getRingtoneLabel(final int type) {
		final int titleId;
		switch (type) {
			case 1:
				titleId = R.string.ringtone;
				break;

			case 2:
				titleId = R.string.notification_sound;
				break;

			case 4:
				titleId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(titleId);
	}

	/**
	 * Before the menu exists, the request is only recorded, and onCreateOptionsMenu starts the
	 * progress when it builds the item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Writes the first fully visible row, plus the playlist's state name and current index when a
	 * playlist exists, to this activity's private preferences; setupList reads listIndex back.
	 * commit writes synchronously on the calling thread.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;

		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

		// -1 means no row is fully visible, so the first row is stored instead.
		if (listPosition == -1) listPosition = 0;

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putInt("listIndex", listPosition);

		if (currentPlaylist != null) {
			editor.putString("playerState", currentPlaylist.state.name());
			editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * The view is looked up on first use, because a position can arrive before anything else has
	 * looked it up.
	 */
	private void setTimeText(final String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * True only when the cache is bound and the path it gives for the uri names an existing file.
	 * CacheSyncTask calls it with a cache entry's file name, off the main thread.
	 */
	private boolean isFileCached(String uri) {
		return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getPath(uri)).exists();
	}

	/**
	 * Lower-cases the type and appends the suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Also clears startProgressWhenReady, so a menu built later does not start the progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Attaches the playlist to the list, scrolls to the saved row and then acts on any auto-play
	 * request. The first call creates the adapter and passes this activity, which implements both
	 * adapter listener interfaces. Later calls only swap the playlist.
	 */
	private void setupList() {
		if (recyclerView == null) return;

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio31700);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) playlistAdapter.setPlaylist(currentPlaylist);
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is a single value, not one per playlist, so the saved row applies to
			// whichever list is shown.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		// An auto-play request is honoured only if the service is loading, or paused on a
		// different playlist, so current playback is not interrupted.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different list; paused on this same list, it does not.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				// The request is cleared even when no playback was started, so each launch tries
				// it only once.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				final boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			} else {
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * A shared file for the shuffle and repeat modes, separate from the per-activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void setToastText(final String text) {
		if (text == null || text.length() <= 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Gives the playlist manager a template playlist with this screen's path, id and modes, the
	 * four resource array ids and the file name, and asks it to save after expanding. Its
	 * PLAYLIST_EXPANDED or ERROR broadcast later ends the progress shown here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31700_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = _playlistName;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		// The template travels through a static slot on the manager, not inside the intent.
		Radio31700_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31700_track_files);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31700_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31700_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31700_track_types);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", _playlistFilename);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another activity's playlist are ignored.
			if (!isPlaylistActive()) return;

			if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);

				// valueOf throws when the extra is missing or names no known state.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						// Preparing shows the now-playing title and the pause button, and resets
						// the time display before playback starts.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						break;
					}

					case Playing: {
						// Playing calls updatePlayback, which restarts the one-second progress
						// polling.
						updatePlayback();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						// Paused starts the blinking of the time text. Preparing, Playing and
						// Stopped stop it and leave the text visible.
						if (blinkTimer != null) blinkTimer.start();
						break;
					}

					case Stopped: {
						// seekBar can be null after a restart, so it is looked up again before it
						// is reset.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						final String noTrack = getString(R.string.no_track);
						// A real title is blanked; a null text and the no_track text are left as
						// they are.
						if (statusText != null && !statusText.equals(noTrack)) {
							setTrackTitle("");
						}

						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows so they reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A non-empty text is replaced by "" when
				// the player is stopped and a real title is showing.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else if (audioService != null) {
					final AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						final String noTrack = getString(R.string.no_track);
						// A stopped player clears a real title instead of showing the stale
						// now-playing text.
						if (statusText != null && !statusText.equals(noTrack)) {
							msg = "";
						}
					}
				}

				setTrackTitle(msg);
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the extra, 0 when it is absent, and TimeFormatter
					// turns it into the time text.
					final int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
				final String msg = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Brings the title, time and buttons in line with the service, and starts the one-second
	 * polling while it plays. It does nothing unless this screen's list is the active one.
	 */
	private void updatePlayback() {
		if (audioService == null || !isPlaylistActive()) return;

		if (audioService.isActive()) {
			// The title is written only before the view has been looked up; later updates come
			// from broadcasts.
			if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

			final int position = audioService.getPosition();
			final String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
			setTimeText(timeText);

			if (audioService.isPlaying() && currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * True only when the service is bound, this screen has a playlist, and the service's playlist
	 * passes isSameAs against it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean wantPause) {
		// The pause button shows only while this activity's playlist is the one playing.
		final boolean showPause = wantPause && isPlaylistActive();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(final String text) {
		// Recorded before the lookup, so the text reaches saved state even when no view is found.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * The index is set on the playlist first so the service starts from it; if the service is not
	 * bound, the play intent is also used to bind.
	 */
	private void playTrack(final int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		// The adapter decides whether the index names an item. Without that item or without a
		// service nothing is sent, although the index was already set on the playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
			// Only the track index goes in the intent; the playlist was handed to the service
			// directly just above.
			startService(intent);

			// Clearing the view lets updatePlayback rewrite the title for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayback();
			}
		}
	}

	/**
	 * Passes the list through the manager's static slot and asks it to write the shared playlist
	 * file.
	 */
	private void saveCurrentPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.action.SAVE", null, this, Radio31700_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", _playlistFilename);
		Radio31700_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(intent);
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (currentPlaylist != null) {
				return currentPlaylist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Before API 23 no runtime grant exists, so the answer is true. From API 23 on, the system's
	 * per-app write-settings grant decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Parks the request and asks the user to open the system write-settings page for this package.
	 * On return, onActivityResult with code 50 resumes the request or drops it.
	 */
	private void requestPermissionForSettings(final int type, final int position) {
		pendingType = type;
		pendingTrack = position;

        final DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, positiveAction, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * the dialog with back or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener positiveAction, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, positiveAction)
				.setNegativeButton(android.R.string.cancel, positiveAction)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A device without a TelephonyManager counts as cellular; only PHONE_TYPE_NONE counts as not
	 * cellular.
	 */
	private boolean isCellularDevice() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}

	// Carries the service's current position and state over to a freshly loaded playlist.
	private void syncServicePlaylist(final Playlist playlist) {
		if (audioService == null || playlist == null) return;

		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service holds a different playlist object with the same content, the
			// current index is carried over, looked up first by item and then by uri, so the new
			// list points at the track actually playing.
			if (!servicePlaylist.matches(currentPlaylist)) {
				// A service playing an unrelated list is left untouched and is not given this
				// playlist.
				if (!servicePlaylist.isSameAs(playlist)) return;

				int index = servicePlaylist.getCurrentIndex();
				// The service's index is kept only if the new list holds the same item at that
				// index. Otherwise the index comes from indexOf and then from indexOfUri; for
				// example, index 3 holding a different track is replaced by wherever the playing
				// item sits.
				if (index == -1 || !AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = playlist.indexOf(currentItem);
						if (index == -1) index = playlist.indexOfUri(currentItem.uri);
					} else {
						index = -1;
					}
				}

				// An index that is still invalid leaves the list's own current index unchanged.
				if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
			}
			// The state is copied whenever the service has a playlist, including when the two
			// playlists match and no index work was needed.
			playlist.state = audioService.getState();
		}

		// Reached unless the unrelated-list return was taken, including when the service had no
		// playlist at all.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	/**
	 * Installs the playlists the manager loaded or expanded, starts an expand when a load was
	 * refused, and ends the refresh progress when an expand succeeds or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it reflects whether the service
				// was on the old list.
				final boolean restoreService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(currentPlaylist));

				// Both modes are read before the swap: repeat is always OFF, and shuffle comes
				// from the old playlist or from the service.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result back through its static slot, not through the
				// intent; an empty slot leaves everything unchanged.
				final Playlist loaded = Radio31700_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					currentPlaylist = loaded;

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					setupList();

					// A loaded playlist is saved again at once.
					saveCurrentPlaylist();

					// syncServicePlaylist may already have handed the list over. This also covers
					// a service that had no playlist or was on the old list.
					if (restoreService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

					updatePlayback();

					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A refused load leads to an expand from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean restoreService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(currentPlaylist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loaded = Radio31700_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					currentPlaylist = loaded;

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);

					setupList();

					if (restoreService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}

				// The progress ends even when the slot held no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146353.Radio31700.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws if the status names no known value.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only an expand shows progress, so only an expand failure needs UI work
						// here.
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Always OFF, so incoming playlists start with repeat off. The REPEAT_MODE preference that
	 * setRepeatMode writes is not read here.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the mode on this list and on the service's list, which may be the same object. It
	 * stores the mode's name under PLAYLIST_MODE and shows a toast for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) currentPlaylist.shuffleMode = mode;

		final Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) playlist.shuffleMode = mode;

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) setToastText(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Repeat goes through the service's setter, while shuffle is written straight into the
		// service playlist's field.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (currentPlaylist != null) currentPlaylist.repeatMode = mode;

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) setToastText(message);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reconciles cache state with the playlist and player in the background; the result says
	 * whether any item changed and the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, since doInBackground reads through it without a check.
         */
        Radio31700 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. A missing playlist or
         * an unbound cache returns false at once.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean isItemWaiting = false;
            if (playlist == null || activity.audioCache == null) return new Boolean(isItemWaiting);

            // onWifi decides whether a cached file may stay preserved; online decides whether
            // queued downloads are started.
            boolean onWifi = NetworkState.isCacheAvailable();
            boolean online = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean sameList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                // With another list on the service, an empty item is compared instead, so no row
                // is treated as the current track.
                AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int numTracks = activity.currentPlaylist.size();
                for (int i = 0; i < numTracks; ++i) {
                    if (isCancelled()) break;
                    final AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameTrack(currentItem);
                    if (activity.audioCache.isReady(uri)) {
                        CacheItem status = activity.audioCache.getItem(uri);
                        // A preserved file stays preserved only on Wi-Fi with the file present; a
                        // downloaded file becomes preserved under the same test, otherwise it is
                        // reset to NONE.
                        if (status.preserved) {
                            final boolean isPlayable = onWifi && activity.isFileCached(status.fileName);
                            if (!isPlayable) {
                                activity.audioCache.setPreserved(uri, false);
                                isItemWaiting = true;
                            }
                        } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                            final boolean isPlayable = onWifi && activity.isFileCached(status.fileName);
                            if (isPlayable) {
                                activity.audioCache.setPreserved(uri, true);
                            } else {
                                activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            isItemWaiting = true;
                        }

                        CacheItem.CacheState state = status.state;
                        // A queued item starts downloading only when online and only when it is a
                        // downloadable, non-live track.
                        if (online && state == CacheItem.CacheState.QUEUED) {
                            final boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();

                            if (canDownload) {
                                activity.audioCache.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // Only the track the service is on may stay marked playing or
                            // streaming; any other is set to STOPPED.
                            if (!sameList || !isCurrentTrack) {
                                activity.audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                isItemWaiting = true;
                            }
                        }
                    }
                    // The current track's cache state is made to follow the player: STREAMING or
                    // PLAYING while playing, PAUSED while paused. This runs even for a uri the
                    // cache does not report as ready.
                    if (sameList && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            final CacheItem.CacheState currentState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.audioCache.setStatus(uri, currentState);
                            isItemWaiting = true;
                        } else if (activity.audioService.isPaused()) {
                            final CacheItem.CacheState currentState = CacheItem.CacheState.PAUSED;
                            activity.audioCache.setStatus(uri, currentState);
                            isItemWaiting = true;
                        }
                    }
                }
            } else {
                // Without a service, only preserved and downloaded entries are checked; playing
                // states and queued downloads are left alone.
                final int numTracks = activity.currentPlaylist.size();
                for (int i = 0; i < numTracks; ++i) {
                    if (isCancelled()) break;
                    final AudioItem item = activity.currentPlaylist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    if (activity.audioCache.isReady(uri)) {
                        CacheItem status = activity.audioCache.getItem(uri);
                        if (status.preserved) {
                            final boolean isPlayable = onWifi && activity.isFileCached(status.fileName);
                            if (!isPlayable) {
                                activity.audioCache.setPreserved(uri, false);
                                isItemWaiting = true;
                            }
                        } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                            final boolean isPlayable = onWifi && activity.isFileCached(status.fileName);
                            if (isPlayable) {
                                activity.audioCache.setPreserved(uri, true);
                            } else {
                                activity.audioCache.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            isItemWaiting = true;
                        }
                    }
                }
            }

            return new Boolean(isItemWaiting);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object _waiting) {
            // The cast expects the Boolean that doInBackground always returns.
            final boolean isItemWaiting = (Boolean) _waiting;
            // The redraw is skipped when the task was cancelled, for example by onStop.
            if (!isCancelled() && isItemWaiting && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

	}

}
