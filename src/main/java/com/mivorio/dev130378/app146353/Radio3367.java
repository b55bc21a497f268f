/*
 * Runs a radio screen: a RecyclerView of tracks from a playlist, a bar of play, pause and stop
 * buttons, and a title and elapsed time line that follow an AudioService bound in onStart and
 * released in onStop. The playlist is either built at once from four resource arrays or, when
 * expandable, loaded or expanded by the Radio3367_PlaylistManager service, which hands the result
 * back through its static setCurrentPlaylist/getCurrentPlaylist pair and a local broadcast.
 * AudioServiceReceiver and PlaylistManagerReceiver turn those broadcasts into UI updates, while a
 * bound AudioCacheService and a background CacheSyncTask keep per-track download state in step.
 * Row context menus set sounds after permission checks, share text, show a track info dialog, or
 * drive downloads.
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

import com.mivorio.dev130378.app146353.AudioService.PlaybackState;
import com.mivorio.dev130378.app146353.CacheItem.CacheState;
import com.mivorio.dev130378.app146353.Playlist.AdvanceReason;
import com.mivorio.dev130378.app146353.Playlist.ExpandMode;
import com.mivorio.dev130378.app146353.Playlist.RepeatMode;
import com.mivorio.dev130378.app146353.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the row click and row context
 * menu listener that PlaylistAdapter is given in setupAdapter.
 */
public class Radio3367 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  private int toolbarColor;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * with the key "material".
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * Starts at -1 as a "not yet resolved" marker; onCreate fills it from AppInfo once, and the
   * share paths pass it back to AppInfo.getAppName.
   */
  int appNameResId = -1;
  /**
   * Holds the last text put in the title view, even when the view is missing, so
   * onSaveInstanceState can store it and onCreate can put it back.
   */
  private String statusText;
  /**
   * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission step; -1 means no
   * request is pending.
   */
  private int pendingRequestType = -1;
  /**
   * Track position that goes with pendingRequestType across the permission dialogs and the system
   * settings round trip; -1 means none.
   */
  private int pendingTrackIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioService audioService;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerMode playerType = PlayerMode.STREAM;
  private Playlist playlist;
  /**
   * When true, track 0 is played once the service or adapter is ready; cleared after the first
   * chance so it fires at most once.
   */
  private boolean autoPlayFirst;
  /**
   * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none, and it takes
   * precedence over autoPlayFirst.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * True when the playlist comes through the playlist manager service instead of being built in
   * onCreate; this gates onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false by the next onPause.
   */
  private boolean configChanging;
  private Toast toast = null;
  private TextView titleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private int themeColor = -536870913;
  private int toolbarThemeColor = -536870913;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and restored from the saved bundle.
   */
  private boolean refreshNeeded;
  /**
   * Records a refresh animation request made before the menu item existed, so onCreateOptionsMenu
   * can start the animation once the item is created.
   */
  private boolean progressWhenReady;
  /**
   * Null whenever the refresh item was removed from the menu; start/stopRefreshAnimation check it
   * before touching the action view.
   */
  private MenuItem refreshMenuItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Set by the connection callback and cleared by onStop; the audioService reference itself is
   * kept after unbinding and only dropped in onDestroy.
   */
  private boolean audioServiceBound = false;
  private boolean audioCacheBound;
  /**
   * Blocks a second bindService while one is already under way; onStart and playTrack set it,
   * onStop clears it.
   */
  private boolean audioServiceStarting = false;
  /**
   * These three flags start false and decide which sound items onCreateContextMenu adds and which
   * groups onContextItemSelected acts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Phase of the blink: the value before each tick decides whether the time is shown, then it
   * flips.
   */
  private boolean blinkVisible = false;
  // Toggles the elapsed time view on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Starting from false, the first tick hides the time and sets true, the second shows it
        // and sets false, and so on.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created with the thread that builds the activity, so Runnables posted from task listeners run
   * on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Reads the service position every second while playing and reschedules itself only while
   * isPlaying is true, so it stops on its own when playback pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          // A position of -1 means the service has none; the time then reads 0:00 instead of a
          // formatted value.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the next tick is posted on the
        // time view instead.
        final int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Display rotation at creation time, -1 until onCreate reads it.
   */
  private int displayRotation = -1;

  private CacheSyncTask cacheTask;
  private CacheLoader pendingCallback;
  private AudioCacheService audioCacheService;

  /**
   * On connect, takes the cache service from the binder, selects the shared cache file, preloads
   * this screen's own file and starts a fresh CacheSyncTask to reconcile entries with the
   * playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      audioCacheBound = true;
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.preload("Radio3367_cache.dat");
      // A new task is made on each connection because an AsyncTask instance can be executed only
      // once; the activity field must be set before execute since doInBackground reads it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio3367.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Only the flag and callback are reset; audioCacheService keeps pointing at the old service
      // object.
      audioCacheBound = false;
      pendingCallback = null;
    }
  };

  /**
   * On connect, refreshes the controls from the service, merges playlists with it and runs any
   * pending auto play request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService)binder.serviceReference.get();
      audioServiceBound = true;

      updateNowPlayingUi();

      // A service that is paused on this playlist makes the elapsed time blink as it does after a
      // Paused broadcast.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist current = audioService.getPlaylist();
        // If the service already holds a non-empty playlist that is a different list, nothing is
        // handed over here, so another screen's playback is left alone.
        if (current != null && current.size() != 0) {
          // Keep the service's playlist when it matches this one.
          if (playlist.isSameAs(current)) {
            // Taking the service's own instance means the activity and service share one object,
            // so current index and state stay in step; the adapter is pointed at it too.
            playlist = current;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        } else {
          // Adopt the new play list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // An explicit index wins over autoPlayFirst, and both are cleared so a later rebind does
        // not start playback again.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService still points at the old object until onDestroy.
      audioServiceBound = false;
    }
  };
  /**
   * Inflated view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the dialog contents so they can be saved in the bundle and shown
   * again after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null while the progress dialog is up, and saved as a
   * Parcelable so onCreate knows a fetch was in progress.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last stream whose metadata lookup came back null or empty, so isNewHtml can skip
   * asking it again; volatile because the stream listener writes it.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is meant to be visible; both of its buttons clear it, and it is
   * saved and restored across recreation.
   */
  boolean showingTrackInfo;

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio3367_activity_title);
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels a running info fetch with interruption and drops the item and service references
   * before the base class tears down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Called when an item in the list is selected.
   * @param adapterPosition Position of the item that was selected.
   */
  @Override
  public void onItemClick(int adapterPosition) {
    // Negative positions, such as the no-position value a RecyclerView reports for a detached row,
    // are ignored.
    if (adapterPosition < 0) {
      return;
    }
    playTrack(adapterPosition);
    final String activityName = getEventName();
    final String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its group id for the action and its item id for the track position;
   * onContextItemSelected reads both back. An invalid position leaves the menu empty.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs hasTelephony, so devices without a phone radio never offer
      // it.
      if (ringtoneAllowed && hasTelephony()) {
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
   * Moves the playlist to the given index, hands the playlist to the service and sends a play
   * intent with that index; nothing else happens when the adapter has no item there or no service
   * object exists.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, Radio3367.this,
          audioService.getClass());

      intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached view makes updateNowPlayingUi call setTitleText again, so the title
      // shows the new track.
      titleView = null;

      // The service object can exist while unbound after onStop; the play intent is then also used
      // to bind, and the connection callback refreshes the UI.
      if (!audioServiceBound) {
        audioServiceStarting = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * Looks the view up lazily; statusText is stored first so the text survives even when the layout
   * has no title view.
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
   * Maps the three RingtoneManager types to their labels for messages; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int sound) {
    final int resourceId;
    switch (sound) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + sound);
    }
    return getString(resourceId);
  }

  /**
   * Lower-cases "Radio", giving "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Request code 50 is the one used when opening the system write-settings page; the outcome is
   * judged by canWriteSettings, not resultCode, and a granted request moves on to the storage
   * step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestStorageAndSetSound(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Play hands the playlist to the service and starts it at the playlist's current index, or 0
   * with no playlist; pause and stop only send their action when a service object exists.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          final Intent intent = new Intent(audioService.getPlayAction(), null, Radio3367.this, audioService.getClass());

          // Two extras to set the track index and the player type.
          intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
          startService(intent);

          final String activityName = getEventName();
          final String activityTitle = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Radio3367.this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio3367.this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is playing this list, previous goes through it; otherwise only the
        // playlist's own index moves and the list is redrawn so the marked row changes.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Radio3367.this,
              audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Radio3367.this,
              audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL is treated as shuffling, so the tap always switches
        // between the two.
        final ShuffleMode shuffle = getShuffleMode();
        if (shuffle == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat mode is read from the playlist, so each tap moves to the next mode.
        final RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode reads
        // as OFF, so the first tap selects ONE_TRACK.
        switch(repeat) {
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        }
      }
    }
  }

  /**
   * Item id is the track position and group id the action, as set in onCreateContextMenu; groups
   * that fall out of the switch with break still return true at the end.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1: // Ringtone
        // Sound groups 1 to 3 first need the write-settings permission on newer platforms, then
        // the storage permission; the sound type number is carried through both steps.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStorageAndSetSound(1, position);
          } else {
            requestWriteSettingsThenSetSound(1, position);
          }
          return true;
        }
        break;
      case 2: // Notification
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStorageAndSetSound(2, position);
          } else {
            requestWriteSettingsThenSetSound(2, position);
          }
          return true;
        }
        break;
      case 3: // Alarm
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStorageAndSetSound(3, position);
          } else {
            requestWriteSettingsThenSetSound(3, position);
          }
          return true;
        }
        break;
      case 4: // Share
        if (shareAllowed) {
          // Shares the text from buildNowPlayingText as plain text, falling back to the app name
          // when that text is empty.
          Intent shareIntent = null;
          String trackInfo = "";
          if (playlist != null) {
            final AudioItem track = playlist.getItem(position);
            if (track != null) {
              trackInfo = buildNowPlayingText(track);
              if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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

      // Only records the item and shows progress dialog 3; onPrepareDialog for that dialog starts
      // the actual lookup.
      case 6: { // ShowInfo:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(position);
          if (track != null) {
            final boolean isStream = track.type.isLiveStream();
            trackInfoItem = track;
            showDialog(3);
            break;
          }
        }
        break;
      }

      // Plays a track only after it is downloaded: a play intent is wrapped in a PendingIntent
      // that the cache service fires when the download completes.
      case 11: { // DownloadAndStream:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(position);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next, so the play and
            // load intents are not treated as the same pending intent and do not replace each
            // other.
            final int requestId = RequestCodes.next();
            final Playlist p = playlist;
            final String title = track.title;
            final Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            if (p != null) {
              intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", p.id);
            }
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio3367_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
            }

            // A second PendingIntent tells the playlist manager to load this screen's saved
            // playlist file, so the service can rebuild the list when the autoplay intent fires.
            Intent loadIntent = Radio3367_PlaylistManager.createLoadIntent(this, "Radio3367_playlist.json");
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent autoStart = PendingIntent.getService(this, requestId, intent, 0);
            if (autoStart != null) {
              // When the cache service is bound it is called directly; otherwise the same request
              // is sent as a DOWNLOAD intent that starts the service.
              if (audioCacheService != null) {
                audioCacheService.queueDownload(track.uri, false, true, autoStart);
              } else {
                final Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", autoStart);
                startService(cacheIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            final String activityName = getEventName();
            final String activityTitle = getActivityTitleForAnalytics();

            return true;
          }
        }
        break;
      }
      // Downloads without autoplay; live streams and items that are not downloadable fall through
      // and the menu is still reported as handled.
      case 12: { // DownloadNow:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(position);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(track.uri);
            } else {
              final Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", track.uri);
              cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
            return true;
          }
        }
        break;
      }
      // Cancelling needs a bound cache service; there is no intent fallback here.
      case 13: { // CancelDownload:
        if (playlist != null && audioCacheService != null) {
          final AudioItem track = playlist.getItem(position);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
            return true;
          }
        }
        break;
      }
      // Resets a track's saved position: if it is the service's current track the player also
      // seeks to 0; otherwise only the cache's stored progress is zeroed, which needs a bound
      // cache service.
      case 18: // ResetProgress
        if (audioService != null && playlist != null) {
          boolean update = false;
          final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            update = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            update = true;
          }
          if (update) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 14: // StreamThis
      case 15: { // Stream
        playTrack(position);

        final String activityName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
        return true;
      }

      // Pause and Stop act only on the row the service is currently on within this playlist; other
      // rows fall through.
      case 16: // Pause:
        if (audioService != null && playlist != null) {
          final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPauseAction(), null,
                Radio3367.this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null) {
          final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getStopAction(), null,
                Radio3367.this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      // Deletes the cached file, directly when bound or through a DELETE intent to the cache
      // service otherwise.
      case 19: { // DeleteDownload:
        if (playlist != null) {
          final AudioItem track = playlist.getItem(position);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(track.uri);
            } else {
              final Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", track.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Reached by every handled group that breaks out of the switch, whether or not an action ran.
    return true;
  }

  /**
   * Builds the controls and list, restores saved state, then either builds the playlist in place
   * or asks the playlist manager to load it; the list adapter appears only once a playlist exists.
   */
  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    boolean statusRestored = false;

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio3367_activity_title);

    // Replaces the stub with the radio controls layout; NO_ID keeps the inflated layout's own id
    // instead of the stub's.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      final View notInflated = stub.inflate();
      if (notInflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached here and reused by updatePlayPauseButtons, which also looks them up
    // if still null.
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
    // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }
    // These keys mirror the ones written in onSaveInstanceState, so a rename must be made in both
    // places.
    if (icicle != null) {
      // Restore the show track info state.
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      lastBadHtml = icicle.getString("LastBad7Html");
      trackInfoItem = icicle.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        // A saved item means a lookup was in flight when the activity went away; this later forces
        // a zero max age when loading the playlist.
        statusRestored = true;
      }
      trackInfoTitle = icicle.getString("TrackInfoTitle");
      trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      trackInfoArtist = icicle.getString("TrackInfoArtist");
      trackInfoYear = icicle.getString("TrackInfoYear");
      trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      trackInfoDescription = icicle.getString("TrackInfoDescription");
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
      statusText = icicle.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = icicle.getBoolean("NeedRefreshAction");
      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    // Auto play extras are read only on a fresh start, so recreation after rotation does not start
    // playback again.
    if (intent != null && icicle == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // When the manager is idle, expandable playlists are loaded from the saved file with a 24 hour
    // age limit (86400000 ms), or 0 when track info state is being restored.
    if (Radio3367_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio3367_track_types, R.array.Radio3367_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long ageLimitMillis = 86400000L;
        if (showingTrackInfo || statusRestored) {
          ageLimitMillis = 0;
        }
        loadPlaylist(ageLimitMillis);
      } else {
        // A plain playlist is built at once from the files, titles, descriptions and types arrays
        // with repeat off, and the adapter is attached immediately.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio3367/radio_playlist_146353_130378_3367";
        expander = expander.addTracks(this, R.array.Radio3367_track_files,
          R.array.Radio3367_track_titles, R.array.Radio3367_track_descriptions,
          R.array.Radio3367_track_types);
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();

        setupAdapter();
      }
    } else {
      // When the manager is already busy, its broadcast will deliver the playlist; only a fresh
      // start recomputes the expandable flag, otherwise the restored value stands.
      if (icicle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio3367_track_types, R.array.Radio3367_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio3367_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume control always relates to media for this activity.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads for this activity.
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes applyThemeColor derive the colour from the toolbar theme attribute.
    applyThemeColor(-1);
  }

  /**
   * Dialog 2 shows the collected track info and dialog 3 is the progress spinner during lookup;
   * both are filled or started in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(final DialogInterface dialog, final int which) {
                // Clearing the flag on both OK and cancel keeps a closed dialog from being
                // reopened after recreation.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case 3:
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancelling the spinner stops the lookup and removes the dialog so it is built fresh
            // next time; with no task running, the cancel does nothing here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is pinned to the action bar when enabled; the refresh item is kept only when
   * refreshNeeded, and a deferred animation request is honoured once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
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

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class overload is called with the inflater and a flag after this screen's own items
    // are set up.
    final boolean result = super.onCreateOptionsMenu(inflater, menu, true);

    return result;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Items that set processed to false fall through to the base class handler at the end.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed = true;

    switch(item.getItemId()) {
      case R.id.share:
        String trackInfo = "";
        // Prefers the service's now-playing text when it is active, ignoring the no_track
        // placeholder, and appends the current uri when the item has a public URL.
        if (audioService != null && audioService.isActive()) {
          trackInfo = audioService.getNowPlayingText();
          if (trackInfo != null && trackInfo.length() > 0 && trackInfo.equals(getString(R.string.no_track)) == false) {
            trackInfo = getString(R.string.listening_to, trackInfo);
          } else {
            trackInfo = "";
          }
          final AudioItem current = audioService.getCurrentItem();
          if (current != null && current.hasPublicUrl()) {
            if (trackInfo.length() > 0) {
              trackInfo += " ";
            }
            trackInfo += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          final AudioItem item1 = playlist.getCurrentItem();
          trackInfo = buildNowPlayingText(item1);
        }
        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        startActivity(shareIntent);
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;

      case R.id.refresh:
        // Saves the list position before expanding so the row index survives the reload.
        savePlaybackState();
        expandPlaylist();

        final String activityName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();

        processed = true;
        break;

      // Shuffle items set the mode without a toast and return false so the base class also sees
      // them.
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      // Repeat items are handled only when a playlist exists; otherwise they go to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          processed = true;
        } else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          processed = true;
        } else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          processed = true;
        } else {
          processed = false;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio3367.this,
              audioService.getClass());
          startService(intent);
        }
        processed = true;
          break;

      default:
        processed = false;
        break;
    }
    if (processed) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores list position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    configChanging = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that later replaces
   * it with dialog 2.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch(id) {
      case 2:
        // Nothing is filled when the dialog is not meant to be shown or its view was never
        // inflated.
        if (showingTrackInfo == false || trackInfoView == null) {
          return;
        }
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream info and description each show their heading, divider and
        // text only when the value is non-empty, and hide all three otherwise.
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
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the text is laid out; earlier the view has no
              // height to scroll within.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }});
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

        break;

      case 3:
        final AudioItem item = trackInfoItem;
        if (item != null) {
          // Streams skip the lookup when the uri matches the last failed one and show the item's
          // own title and description instead.
          if (item.type.isLiveStream()) {  // Live stream: read the Shoutcast info.
            final boolean newHtml = isNewHtml(item.uri);
            if (newHtml) {
              trackInfoItem = item;
              final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                @Override
                public void onStreamInfo(final ShoutcastInfo loadResult) {
                  // A null result or the shared empty instance (compared by reference) marks the
                  // uri as failed; any other result clears the mark.
                  lastBadHtml = loadResult == null || loadResult == ShoutcastInfo.empty() ? item.uri : "";
                  showTrackInfo(item, loadResult);
                }};
              final StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = item;
            boolean isAsset = item.isAsset();
            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                // The listener's values are moved to the fields on the UI thread, then the spinner
                // is swapped for the info dialog.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    removeDialog(3);
                    showingTrackInfo = true;
                    showDialog(2);
                  }});
                lastBadHtml = "";
              }};
            // Bundled assets are read through a file descriptor under the playlist folder; other
            // items are read from their uri.
            if (isAsset) {
              final AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String path = item.uri;
                final String playlistFolder = playlist != null ? playlist.folder : null;
                if (playlistFolder != null && !"".equals(playlistFolder)) {
                  // A folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; an empty
                  // or null folder leaves the uri as is.
                  path = playlistFolder + '/' + path;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, null);
                    }});
                }
              }
            } else {
              final RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to look up, the spinner is simply removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }});
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * Request codes 1 to 3 are the sound types passed to requestPermissions; a grant sets the
   * pending track as that sound. Pending state is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:  {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists react: a manager status of EXPANDED re-expands, SAVED reloads with
   * the 24 hour limit, any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable == false) {
      return;
    }

    AdHelper.refresh();

    final PlaylistStatus status = Radio3367_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
      return;
    }
    if (status == PlaylistStatus.SAVED) {
      loadPlaylist(86400000L);
      return;
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);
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

  /**
   * Writes the same keys that onCreate reads; the dialog's scroll offset is captured only while
   * the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Saves the first fully visible row, using 0 when none is (-1), along with the player state name
   * and current index; setupAdapter scrolls back to the saved row.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Save the visible item index.
          editor.putInt("listIndex", index);

          // Save the player state and current track.
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack",  playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the activity moves on.
          editor.commit();
        }
      }
    }
  }

  /**
   * Binds both services and registers the three local receivers; each receiver is created only
   * when null, and onStop unregisters and nulls them, so the two calls pair up.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerMode(this);

    // The START action with player type 3 binds the audio service; the connection callback then
    // merges playlists and handles auto play.
    if (audioServiceBound == false && audioServiceStarting == false) {
      audioServiceStarting = true;
      Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateNowPlayingUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds, unregisters and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio3367_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
    }
    if (audioCacheBound) {
      unbindService(cacheServiceConnection);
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
    // Clearing cached views makes the next start look them up again, and a null titleView lets
    // updateNowPlayingUi reset the title.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 means none was found, so the control bar keeps its background; the theme colour
   * is applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, int appearanceColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
      if (playerBar != null) {
        playerBar.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(appearanceColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * False whenever either the service or the playlist is missing, which also guards every caller
   * against a null audioService.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * With -1, the text colour comes from the toolbar theme attribute, and an unresolved attribute
   * (0) keeps the previous colour; toolbarThemeColor becomes that theme's accent. Controls and
   * labels are then tinted.
   */
  private void applyThemeColor(final int themeColor) {
    View v;

    int baseColor;
    if (themeColor == -1) {
      baseColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (baseColor != 0) {
        this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseColor));
      }
    } else {
      this.themeColor = themeColor;
    }

    toolbarThemeColor = this.themeColor;
    baseColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (baseColor != 0) {
      toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, baseColor), this.themeColor);
    }

    final ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    v = findViewById(R.id.track_title);
    if (v != null) {
      ((TextView)v).setTextColor(this.themeColor);
    }

    v = findViewById(R.id.time_current);
    if (v != null) {
      ((TextView)v).setTextColor(this.themeColor);
    }

    v = findViewById(R.id.stop);
    if (v != null) {
      ((ImageView)v).setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Acts only when the service is on this playlist; the title is set only when no title view is
   * cached, the time is refreshed, and the one-second updater starts while playing.
   */
  private void updateNowPlayingUi() {
    if (audioService == null || isPlayingThisPlaylist() == false) {
      return;
    }
    if (audioService.isActive()) {
      if (titleView == null) {
        setTitleText(audioService.getNowPlayingText());
      }
      final int position = audioService.getPosition();
      setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
      if (audioService.isPlaying() && currentTimeView != null) {
        currentTimeView.postDelayed(progressUpdater, 1000);
      }
    } else {
      setTimeText("0:00");
    }
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Keeps exactly one of play and pause visible: pause while this playlist is playing, play
   * otherwise.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean isPlayingNow = playing && isPlayingThisPlaylist();
    ImageButton button = playButton;
    if (button == null) {
      button = playButton = (ImageButton) findViewById(R.id.play);
    }
    if (button != null) {
      if (isPlayingNow) {
        button.setVisibility(View.GONE);
      } else {
        button.setVisibility(View.VISIBLE);
      }
    }
    button = pauseButton;
    if (button == null) {
      button = pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (button != null) {
      if (isPlayingNow) {
        button.setVisibility(View.VISIBLE);
      } else {
        button.setVisibility(View.GONE);
      }
    }
  }

  private void setTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Applies the mode to both the service and the activity playlist, stores its name under
   * REPEAT_MODE, and shows a toast only for a non-empty message, so menu callers passing null get
   * none.
   */
  private void setRepeatMode(final RepeatMode repeatMode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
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
   * The service's playlist can be a separate object from this one, so both get the new mode before
   * it is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    final Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = shuffleMode;
    }
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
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
   * App-level audio preferences, separate from the activity-private preferences that hold the list
   * position.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The playlist travels through the manager's static setter, not the intent, so it must be set
   * before the service starts.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.action.SAVE", null, this,
        Radio3367_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3367_playlist.json");
    Radio3367_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * When the refresh item does not exist yet, the request is remembered in progressWhenReady and
   * onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Hands the manager a playlist with no tracks yet, with this screen's path, id and modes, plus
   * the four resource array ids to fill it; the manager saves after expanding and answers with
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio3367_PlaylistManager.class);
    final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.path = "Radio3367/radio_playlist_146353_130378_3367";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio3367_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3367_track_files);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3367_track_titles);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio3367_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3367_track_types);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3367_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file cannot be used,
   * which triggers expandPlaylist.
   */
  private void loadPlaylist(final long ageLimitMillis) {
    final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.action.LOAD", null, this,
        Radio3367_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3367_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
    startService(intent);
  }

  /**
   * Creates the adapter or points the existing one at the current playlist, scrolls to the saved
   * row, then runs any pending auto play.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3367));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      boolean play = false;
      // Plays only when the service is stopped, or paused on another list, so a paused session of
      // this playlist is not restarted; with no service yet, the request waits for the connection
      // callback.
      if (autoPlayTrackIndex >= 0) {
        final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
        play = audioService.isStopped() ||
          (audioService.isPaused() && isPlaying == false);
        if (play) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayFirst) {
        final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
        play = audioService.isStopped() ||
          (audioService.isPaused() && isPlaying == false);
        if (play) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  private ShuffleMode getShuffleMode() {
    // The mode comes from the playlist or the service; SEQUENTIAL is used when neither has one.
    ShuffleMode shuffleMode = null;
    // The playlist is asked first, so its mode wins even when the service holds a different one.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
    }
    if (shuffleMode == null) {
      shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Needs mounted external storage; live streams and ringtones on devices without telephony are
   * refused with a message, and valid requests go to SetRingtoneService with the item, folder and
   * type.
   */
  private void setAsSound(int position, final int sound) {
    final String sdCardState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(sound));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (hasTelephony() == false && sound == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent service = new Intent(this, SetRingtoneService.class);
            service.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
            service.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            service.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", sound);
            startService(service);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(sound));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One Toast is reused, so a new message replaces the shown text instead of queueing another
   * toast.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Clears the lookup state at once, then on the UI thread swaps the spinner for the info dialog
   * built from the item and any stream metadata.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            final String NEWLINE = System.getProperty("line.separator");
            // The song title goes two line breaks below the item title; an empty song title leaves
            // the item title alone.
            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + NEWLINE + NEWLINE + shoutcastInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            StringBuilder builder = new StringBuilder();
            builder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline));
            builder.append(NEWLINE);
            builder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            builder.append(NEWLINE);
            builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
            builder.append(NEWLINE);
            builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
            builder.append(NEWLINE);
            builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackInfoShoutcast = builder.toString();
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }});
    }
  }

  /**
   * A null uri is never new; any other uri is new unless it equals the one that last failed.
   */
  private boolean isNewHtml(final String href) {
    return href != null && href.equals(lastBadHtml) == false;
  }

  /**
   * Builds "title (album, artist, year)" leaving out missing parts, so title "Song", artist "Band"
   * and year "1999" give "Song (Band, 1999)"; a public uri is appended, a missing title falls back
   * to the uri, and the result is wrapped in listening_to.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        String albumTitle = item.album;
        String artistName = item.artist;
        String year = item.year;
        boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String nowPlaying = trackName + " (";
          if (hasAlbum) {
            nowPlaying += albumTitle;
            if (hasArtist) {
              nowPlaying += ", " + artistName;
            }
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          } else {
            if (hasArtist) {
              nowPlaying += artistName;
              if (hasYear) {
                nowPlaying += ", " + year;
              }
            } else if (hasYear) {
              nowPlaying += year;
            }
          }
          nowPlaying += ")";
          nowPlayingText = nowPlaying;
        } else {
          nowPlayingText = trackName;
        }
        if (item.hasPublicUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          nowPlayingText = item.uri;
        } else {
          nowPlayingText = "";
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist current = audioService.getPlaylist();
      if (current != null) {
        // When the service's list is not a match for the old playlist, it must be the same list as
        // the new one or nothing is handed over.
        Playlist.prepare();
        if (current.matches(playlist) == false) {
          if (current.isSameAs(newPlaylist) == false) {
            return;
          }
          int indexToUse = current.getCurrentIndex();
          // The service's index is kept if the new list has the same item there; otherwise the
          // current item is searched by item, then by uri, and a miss leaves the index unchanged.
          if (indexToUse == -1 || !AudioItem.isSame(newPlaylist.getItem(indexToUse), audioService.getCurrentItem())) {
            final AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              indexToUse = newPlaylist.indexOf(currentTrack);
              if (indexToUse == -1) {
                indexToUse = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              indexToUse = -1;
            }
          }
          if (newPlaylist.isValidIndex(indexToUse)) {
            newPlaylist.setCurrentIndex(indexToUse);
          }
        }
        // The new list takes the service's playback state before replacing the service's playlist.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Before Android M write-settings is granted at install time, so older versions always report
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the pending request and asks for consent; OK opens the system page for this package
   * with request code 50, any other answer or a cancel clears the pending request.
   */
  private void requestWriteSettingsThenSetSound(final int sound, final int position) {
    pendingRequestType = sound;
    pendingTrackIndex = position;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package part must equal the app's package name or the settings page will not
                // show this app.
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * The sound type doubles as the permission request code, so onRequestPermissionsResult knows
   * which sound to set; with the permission already held, the sound is set at once and the pending
   * state cleared.
   */
  private void requestStorageAndSetSound(final int sound, final int position) {
    pendingRequestType = sound;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Prompt the user once explanation has been shown
                    final int permissionRequestType = pendingRequestType;
                    ActivityCompat.requestPermissions(Radio3367.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequestType);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            sound);
      }
    } else {
      // Permission has already been granted
      switch (sound) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the button value; back or outside
   * touches go to the cancel listener.
   */
  private void showPermissionDialog(String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing telephony manager is treated as having telephony.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlists produced by the manager service and reacts to its failures.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when a service exists with no playlist or
        // with one matching the old list.
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist));
        final RepeatMode repeatMode = RepeatMode.OFF;
        // Read before the playlist is replaced, so the old list's shuffle mode carries over to the
        // new one; repeat is always reset to OFF.
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Radio3367_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          savePlaylist();  // Finally, save the regenerated playlist to file.
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or unusable saved file leads to rebuilding the playlist from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist));
        final RepeatMode repeatMode = RepeatMode.OFF;
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Radio3367_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Same as the loaded case but without saving, since the expand request already asked the
          // manager to save; the refresh animation is then stopped.
          syncServicePlaylist(playlist);
          setupAdapter();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app146353.Radio3367.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra must be a PlaylistStatus name, since valueOf throws for any other
          // string; only an expansion error stops the spinner.
          PlaylistStatus lastStatus = PlaylistStatus.valueOf(status);
          switch (lastStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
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
   * Every broadcast is ignored while the service plays another playlist, so this screen never
   * shows another list's state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist() == false) {
        return;
      }
      if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
        // The state extra must be a PlaybackState name, since valueOf throws for a missing or
        // unknown one.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          // Preparing shows the pause button, stops the blink and resets seek bar and time to 0:00
          // before audio starts.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already shows the no_track text.
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              setTitleText("");
            }
            break;

          default:
            break;
        }

        // Redraws the list after any state change so row indicators follow the player.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0 and shows 0:00.
          int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String text = TimeFormatter.format(position);
          setTimeText(text);
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
          String text = TimeFormatter.format(position);
          setTimeText(text);
        }
      } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped, incoming text is replaced by an empty title
        // unless the title already reads no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
          if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
            text = "";
          }
        }
        setTitleText(text);
      } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
        final String message = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }

  }

  /**
   * Runs off the UI thread over the playlist's items, stopping early when cancelled, and matches
   * cache entries to files on disk and to the player's state; it reports whether any entry
   * changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio3367 activity;

    @Override
    protected Object doInBackground(Object[] arg0) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        final boolean enableCache = NetworkState.isCacheAvailable();
        final boolean autoDownload = NetworkState.isDownloadAllowed();
        AudioItem current = null;
        boolean isSameList = false;
        if (activity.audioService != null) {
          isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // A different list uses AudioItem.empty as the current item; isCurrent is only used
          // together with isSameList.
          current = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int i = 0; i < count && this.isCancelled() == false; i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String href = item.uri;
              final boolean isCurrent = item.isSameTrack(current);
              if (activity.audioCacheService.isReady(href)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(href);
                if (cacheItem.preserved) {
                  // A file counts as present only when caching is available, the entry has a file
                  // name and that file exists, so with caching unavailable every preserved entry
                  // loses its flag.
                  final boolean fileExists = enableCache && activity.audioCacheService != null &&
                          cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                          new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                  if (fileExists == false) {
                    activity.audioCacheService.setPreserved(href, false);
                    changed = true;
                  }

                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  final boolean fileExists = enableCache && activity.audioCacheService != null &&
                          cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                          new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                  if (fileExists) {
                    activity.audioCacheService.setPreserved(href, true);
                  } else {
                    activity.audioCacheService.setStatus(href, CacheState.NONE);
                  }
                  changed = true;
                }

                final CacheState state = cacheItem.state;
                // Queued items are downloaded only when downloading is allowed and the item is a
                // downloadable non-stream; entries marked playing or streaming that are not the
                // current track here become STOPPED.
                if (autoDownload && state == CacheState.QUEUED) {
                  if (item.isDownloadable() && item.type.isLiveStream() == false) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                    (isSameList == false || isCurrent == false)) {
                  activity.audioCacheService.setStatus(href, CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track takes STREAMING or PLAYING from the service while playing, or
              // PAUSED while paused.
              if (isSameList && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  final CacheState updatedState = activity.audioService.isStreaming() ? CacheState.STREAMING :
                      CacheState.PLAYING;
                  activity.audioCacheService.setStatus(href, updatedState);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(href, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }

        } else {
          // With no service object, only the file checks run and no play state is touched.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && this.isCancelled() == false; i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String href = item.uri;
              if (activity.audioCacheService.isReady(href)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(href);
                if (cacheItem.preserved) {
                  boolean fileExists = enableCache && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                  if (fileExists == false) {
                    activity.audioCacheService.setPreserved(href, false);
                    changed = true;
                  }

                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = enableCache && activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                  if (fileExists) {
                    activity.audioCacheService.setPreserved(href, true);
                  } else {
                    activity.audioCacheService.setStatus(href, CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        final AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is redrawn only when an entry changed and the RecyclerView still exists.
      if (this.isCancelled() == false && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
