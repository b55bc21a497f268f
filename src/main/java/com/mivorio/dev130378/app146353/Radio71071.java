/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks cached copies of the tracks. onCreate either builds the
 * playlist straight from resource arrays or asks Radio71071_PlaylistManager to load or expand it;
 * the result comes back as local broadcasts handled by PlaylistManagerReceiver, which hands the
 * new playlist to the service and the adapter. onStart binds both services and registers the local
 * receivers, and onStop saves the playlist, unbinds and unregisters them again. Playback state,
 * position and now-playing text arrive through AudioServiceReceiver, which updates the play/pause
 * buttons, seek bar, time text and a blinking timer. Row context menus open a track info dialog
 * filled by background tasks, share a track, or set it as a ringtone, notification or alarm sound
 * after a chain of permission checks.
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

import com.mivorio.dev130378.app146353.AudioService.PlaybackState;
import com.mivorio.dev130378.app146353.CacheItem.CacheState;
import com.mivorio.dev130378.app146353.Playlist.RepeatMode;
import com.mivorio.dev130378.app146353.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so a tapped row goes to playTrack and a long-pressed row is built by
 * onCreateContextMenu.
 */
public class Radio71071 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance and used only by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * Lowercases "Radio" and adds the suffix, so the result is "radio_event".
   */
  private static String getEventName() {
    return (("Radio").toLowerCase() +"_event");
  }
  
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
   * share actions use it for their fallback text.
   */
  int appNameResId = -1;
  /**
   * Set only when onToolbarSwatchReady receives a background color other than -1, and then painted
   * onto the music controls.
   */
  private int toolbarColor;
  /**
   * Tint for the transport icons and the title and time text; applyTheme replaces the initial
   * value when an explicit color is passed or the toolbar theme attribute resolves.
   */
  private int currentColor = -536870913;
  private int textColor = -536870913;
	
  /**
   * Filled in by playbackConnection and cleared in onDestroy; almost every caller checks it for
   * null because the activity can run before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver field is non-null only while registered: onStart creates and registers it once,
   * onStop unregisters it and sets it back to null.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Keeps onStart from binding the cache service twice and onStop from unbinding it when it was
   * never bound.
   */
  private boolean cacheBound;
  private CacheLoader playlistLoader;

	/**
	 * Shared with the adapter setup, playTrack and the receivers, which call notifyDataSetChanged
	 * on its adapter so row states redraw.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * The activity's playlist; onServiceConnected may swap it for the service's own instance when
	 * both describe the same list, after which both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across restarts and compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String statusText;
  /**
   * Held only when needRefreshAction is set; expanding its action view shows the refresh progress
   * and collapsing it hides it.
   */
  private MenuItem refreshMenuItem;
	/**
	 * True while the track info dialog is meant to be up; saved in the instance state and cleared
	 * by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Pending ringtone request kept while a permission dialog or the system settings screen is
	 * open; -1 means none, and every outcome of the flow resets both fields.
	 */
	private int pendingRingtoneType = -1;
  private int pendingRingtoneIndex = -1;
  
  private View trackInfoView;
  
  /**
   * True when the resource track list needs the playlist manager to expand it; decides loading,
   * saving on stop and refreshing on restart.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * Keeps the refresh item in the options menu; set together with playlistExpandable and restored
   * from saved state.
   */
  private boolean needRefreshAction;
  /**
   * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the dialog and
   * onSaveInstanceState can carry them across recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
  String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Vertical scroll of the dialog's description area, saved while the dialog shows and reapplied
   * after it is laid out.
   */
  int trackInfoScrollY;

  private PlayerMode streamMode = PlayerMode.STREAM;
  private Toast toast = null;
  /**
   * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
   * serviceBindingStarted stops a second bindService call while a bind is still pending, and
   * onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindingStarted = false;

  /**
   * These flags gate which context menu rows are added and whether a chosen sound or share row
   * does anything; only sharing starts enabled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Remembers a request to show the refresh progress made before the options menu existed;
   * onCreateOptionsMenu replays it and onSaveInstanceState keeps it.
   */
  private boolean progressWanted;
  /**
   * Play, pause and stop buttons are looked up lazily and cached; onCreate wires them to onClick.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Flips on each blinker tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Timer whose task toggles the current-time text; the receiver starts it on Playing, Preparing
   * and Stopped and stops it on Paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
        // The time view is looked up lazily and can still be null, in which case the tick does
        // nothing and the flag does not change.
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(TextView.VISIBLE);
            } else {
                currentTimeView.setVisibility(TextView.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
      }
      
    });
  
  /**
   * Play and pause are shown as alternatives: one is VISIBLE and the other GONE. The request to
   * show pause is dropped unless the service is playing this activity's playlist, so playback of
   * another list leaves the play button showing here.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    showPause = showPause && isPlayingCurrentPlaylist();
    if (playButton ==  null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(ImageButton.GONE);
      } else {
        playButton.setVisibility(ImageButton.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(ImageButton.VISIBLE);    
      } else {
        pauseButton.setVisibility(ImageButton.GONE);
      }
    }
  }
  
  /**
   * Receives the AudioService when binding completes, refreshes the controls and reconciles the
   * service's playlist with the activity's one before any pending auto-play runs.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name,
        final IBinder service) {
      // The binder carries a reference to the service, and get() is read once here.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshPlayerUi();
      // A paused service should not leave the time text blinking, so the blinker is stopped for
      // it.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == PlaybackState.Paused) {
          if (blinker != null) 
             blinker.stop();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playlistService = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this activity's list without starting
        // playback on its own.
        if (playlistService == null || playlistService.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(playlistService)) {
          playlist = playlistService;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(playlistService);
        }
        // A track index from the launch intent is played once, now that both the playlist and the
        // service exist, and then cleared so a later reconnect does not replay it; otherwise a
        // pending request plays the first track.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
  };
  
  /**
   * Receives the cache service, points it at its data files and starts a CacheSyncTask to
   * reconcile cached entries with the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name,
        final IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.preload("Radio71071_cache.dat");
      // The task reads the activity's fields directly, so its activity reference is set before
      // execute.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio71071.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      // Clearing the flag lets onStart bind the cache service again.
      playlistLoader = null;
    }
  };

  /**
   * Handles AudioService broadcasts: playback state changes, position ticks, now-playing text and
   * errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist, so another
      // list's playback never changes these controls.
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent
            .getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
        // PlaybackState.valueOf throws if the state extra is missing or is not one of the enum's
        // names.
        switch (PlaybackState.valueOf(stateName)) {
        // Playing refreshes the controls, shows pause and starts the blinking time text.
        case Playing:
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null) {
            blinker.stop();
          }
          break;
        // Stopped resets the seek bar and time to 0:00 and shows play; the title is blanked unless
        // it already reads no_track.
        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        // Preparing shows the service's now-playing text and pause right away and resets the
        // progress to 0:00.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        default:
          break;
        }
        // Redraws every row after any state change so the per-row playback markers follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String text = intent
            .getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track; a stopped service blanks the title instead,
        // unless it already reads no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && 
              audioService.getState() == PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title area; a broadcast without a message leaves the title
        // unchanged.
        String message = intent
            .getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  };

  /**
   * Handles the playlist manager's replies to load, expand, save and error requests started by
   * loadPlaylist, refreshPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the playlist is replaced: the service counts as ours when it has no
        // playlist or holds the same list as the old one.
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // A loaded playlist gets repeat OFF and the current shuffle mode before it is shown.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getPlaylistMode();
        // The loaded playlist is handed over through the manager's static last-playlist slot, not
        // through the broadcast extras.
        Playlist playlist2 = Radio71071_PlaylistManager.getLastPlaylist();
        if (playlist2 != null) {
          playlist = playlist2;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync with the service first so the current track carries over, then rebind the
          // adapter, then write the playlist back through the manager.
          syncWithServicePlaylist(playlist);
          setupAdapter();
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlayerUi();
          // Same pause rule as onServiceConnected: no blinking time text while paused.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == PlaybackState.Paused) {
              if (blinker != null) 
                 blinker.stop();
            }
          }
        }
      } else if("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no stored playlist could be used, the list is rebuilt from the resource arrays by
        // expanding.
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // An expanded playlist is adopted like a loaded one, but it is not saved here because the
        // expand request itself asks the manager to save after expanding.
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getPlaylistMode();
        Playlist playlist2 = Radio71071_PlaylistManager.getLastPlaylist();
        if (playlist2 != null) {
          playlist = playlist2;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          setupAdapter();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The progress indicator stops even when no playlist came back.
        stopProgressIndicator();
      } else if ("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant, and only a failed expand needs the
        // progress indicator stopped.
        String statusName = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgressIndicator();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  };

  /**
   * Created while the activity is being constructed, so it posts to the main thread; the track
   * info callbacks use it to touch dialogs and fields there.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Called with a stream's Shoutcast data; it clears the pending fetch, then on the main thread
   * drops the progress dialog, builds the title and Shoutcast text, and shows the track info
   * dialog.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);

          String separator = System.getProperty("line.separator");
          String shoutcast = "";
          // ShoutcastInfo.empty() is compared by reference, so only that exact value counts as no
          // data.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // With a song title the dialog title is the item title, two line separators and the
            // song; for item "Jazz FM" and song "A - B" it reads "Jazz FM", a blank line, then "A
            // - B".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? 
                    audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : 
                    audioItem.title;
                
            // A non-zero status shows online, zero shows offline, followed by the listener, peak,
            // maximum and bitrate lines, one per separator.
            String lines = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            lines += separator;
            lines += getString(R.string.metadata_current_listeners,  shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            lines += separator;
            lines += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            lines += separator;
            lines += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            lines += separator;
            lines += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            shoutcast = lines;
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcast;
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          
          isNewTrack(audioItem.uri);
        }
      });
    }
  }

  /**
   * Reconciles the cache service's entries with the files on disk and with what the service is
   * playing, off the main thread; it returns true when any entry changed so the list is redrawn.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio71071 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;
      // Without a playlist or a bound cache service nothing is checked and the result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // When cacheOnWiFi is false, every fileFound below is false, so preserved entries lose
        // their preserved flag and downloaded ones are reset to NONE.
        boolean cacheOnWiFi = NetworkState.isCacheAvailable();
        boolean okToDownload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          changed = false;
          // Only when the service holds this playlist does a row count as the current one;
          // otherwise currentItem is the empty item, which matches no row.
          boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            // onStop cancels the task, and the loop stops at the next row when that happens.
            if (isCancelled()) 
              break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean current = item.isSameTrack(currentItem);
              if (activity.audioCacheService.isReady(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A preserved entry whose file is gone loses its preserved flag.
                if (cacheItem.preserved) {
                  boolean fileFound = cacheOnWiFi && activity.fileExists(cacheItem.fileName);
                  if (!fileFound) {
                    activity.audioCacheService.setPreserved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileFound = cacheOnWiFi && activity.fileExists(cacheItem.fileName);
                  if (fileFound) {
                    activity.audioCacheService.setPreserved(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                  }
                  changed = true;
                }
                CacheState state = cacheItem.state;
                // Queued entries start downloading only when downloads are allowed and the item is
                // downloadable and not a live stream.
                if (okToDownload && state == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) 
                    activity.audioCacheService.download(item.uri);
                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                  if (!playingCurrent || !current) {
                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current row's cache state mirrors the service: streaming, playing or paused;
              // any other service state leaves it untouched.
              if (playingCurrent && current) {
                CacheState state = null;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheState.STREAMING;
                  } else {
                    state = CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  state = CacheState.PAUSED;
                }
                if (state != null) {
                  activity.audioCacheService.setStatus(url, state);
                  changed = true;
                }
              }
            }
          }
        } else {
          changed = false;
          int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) 
              break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isReady(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.preserved) {
                  boolean fileFound = cacheOnWiFi && activity.fileExists(cacheItem.fileName);
                  if (fileFound) {
                    // The continue skips the changed flag when a preserved file is still present.
                    continue;
                  }
                  activity.audioCacheService.setPreserved(url, false);
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileFound = cacheOnWiFi && activity.fileExists(cacheItem.fileName);
                  if (fileFound) {
                    activity.audioCacheService.setPreserved(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                  }
                } else
                  continue;
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled task does not touch the list, since the activity may already be stopped.
      if (!isCancelled()) {
        if (changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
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
   * Started by cacheConnection; cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Ids for the managed dialogs: the track info dialog and the progress dialog shown while its
   * data is fetched.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Builds each managed dialog; onPrepareDialog fills in the contents every time one is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case DIALOG_TRACK_INFO:
          LayoutInflater inflater = LayoutInflater.from(this);
          // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
          // scroll position.
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new
                      DialogInterface.OnClickListener() {
                  // Both OK and cancel clear the flag, so saved state no longer marks the dialog
                  // as open.
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
                
              });
          dialog = builder.create();
          break;
      case DIALOG_TRACK_INFO_PROGRESS:
          ProgressDialog progress = new ProgressDialog(this);
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          // Cancelling the progress dialog stops the running fetch, forgets the pending item and
          // removes the dialog, but only while a fetch is running.
          progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
            
          });
          dialog = progress;
          break;
      default:
          dialog = super.onCreateDialog(id);
          break;
      }
      return dialog;
  }

  /**
   * The request code is the sound request constant passed in setAsSoundWithPermission; it maps to
   * the sound type 1, 2 or 4, e.g. NOTIFICATION_TYPE_REQUEST (2) becomes setAsSoundChecked(index,
   * 2). A denial does nothing, and the pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
          case RINGTONE_TYPE_REQUEST: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSoundChecked(pendingRingtoneIndex, 1);
              } 
              break;
          }
          case NOTIFICATION_TYPE_REQUEST: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSoundChecked(pendingRingtoneIndex, 2);
              } 
              break;
          }
          case ALARM_TYPE_REQUEST: {
              if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsSoundChecked(pendingRingtoneIndex, 4);
              } 
              break;
          }
          default: {
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
          }
      }
      pendingRingtoneType = -1;
      pendingRingtoneIndex = -1;
  }
  
  /**
   * These serve both as permission request codes and as the type passed around the ringtone flow;
   * ALARM_TYPE_REQUEST is 3 but becomes sound type 4.
   */
  private static final int RINGTONE_TYPE_REQUEST = 1;
  private static final int NOTIFICATION_TYPE_REQUEST = 2;
  private static final int ALARM_TYPE_REQUEST = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Stores the request, then sets the sound at once if storage writing is already granted;
   * otherwise it asks (with an explanation dialog when the platform suggests one) and the answer
   * continues in onRequestPermissionsResult.
   */
  private void setAsSoundWithPermission(int type, int i) {
    pendingRingtoneType = type;
    pendingRingtoneIndex = i;
    boolean writePermissionNeeded = false;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
        writePermissionNeeded = true;             
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
             new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                 switch (which){
                 case DialogInterface.BUTTON_POSITIVE:
                     //Yes button clicked
                     ActivityCompat.requestPermissions(Radio71071.this,
                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                             pendingRingtoneType);
                     break;

                 case DialogInterface.BUTTON_NEGATIVE:
                     //No button clicked
                   pendingRingtoneType = -1;
                   pendingRingtoneIndex = -1;
                     break;

                 default:
                   pendingRingtoneType = -1;
                   pendingRingtoneIndex = -1;
                     break;
                 }  
               }
             },
                new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingRingtoneIndex = -1;
                }
                
              }
             );
        } else {
          ActivityCompat.requestPermissions(this,
                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
        }
    } 
    // Granted already: map the request constant to the sound type and clear the pending request.
    if (!writePermissionNeeded) {
      switch (type) {
        case RINGTONE_TYPE_REQUEST: {
          setAsSoundChecked(i, 1);
          break;
        }
        case NOTIFICATION_TYPE_REQUEST: {
          setAsSoundChecked(i, 2);
          break;
        }
        case ALARM_TYPE_REQUEST: {
          setAsSoundChecked(i, 4);
          break;
        }
      }
      pendingRingtoneType = -1;
      pendingRingtoneIndex = -1;
    }
  }

  /**
   * Stores the request and, after confirmation, opens the system screen that lets this package
   * write settings; onActivityResult picks the request up again when the user returns.
   */
  private void requestWriteSettingsPermission(int type, int i) {
    pendingRingtoneType = type;
    pendingRingtoneIndex = i;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which){
              case DialogInterface.BUTTON_POSITIVE:
                  //Yes button clicked
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;

              case DialogInterface.BUTTON_NEGATIVE:
                  //No button clicked
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
                  break;

              default:
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
                  break;
              }  
            }
          },
          new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
          }
          
        }
       );
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's
   * current track selected when the service is already playing that playlist.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      // With no playlist in the service, the new one is simply handed over below.
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The current track is carried over only when the service's list differs from the
        // activity's one but describes the same list as the new one; a service holding some other
        // list makes this method return without handing anything over.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when it names the same item in the new list;
          // otherwise the service's current item is searched for, first as an item and then by
          // URI. If tracks moved so the item at index 3 is now at 5, indexOf finds 5.
          if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1)
                index = newPlaylist.indexOfUri(current.uri);
            } else {
              index = -1;
            }
          }
          // An index of -1 or outside the list leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied so the rows and savePlaybackState show what the service is
        // doing.
        newPlaylist.state = audioService.getState();
      }
      // The service is updated whenever it is bound and a playlist is given, even when no current
      // track was carried over.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

	/**
	 * Creates the adapter on first use and rebinds it afterwards, scrolls back to the saved first
	 * row, then runs a pending auto-play if the service is already bound.
	 */
	private void setupAdapter() {
	  if (recyclerView == null)
	    return;
	  if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71071);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
		// listIndex is the first fully visible row written by savePlaybackState; it defaults to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) 
			  layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different list, so a
        // track that is already playing is not interrupted.
        if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // Without a requested index or a pending flag there is nothing to play.
        if (!autoPlayPending)
          return;
        boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
          playTrack(0);
        }
      }
      autoPlayPending  = false;
    }
	}

  /**
   * A named preferences file, separate from getPreferences, that holds the shuffle and repeat
   * modes under PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity",
        Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Returns the shuffle mode for new playlists and builders: the playlist's mode, then the
   * service's, with SEQUENTIAL as the default.
   */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row (0 when none) and, with a playlist, its state name and
   * current index into the activity's own preferences; it returns early without a layout manager.
   */
  private void savePlaybackState() {
    int listIndex = 0;

    if (layoutManager == null)
      return;
    listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION)
      listIndex = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putInt("listIndex", listIndex);
    if (playlist != null) {
      editor.putString("playerState", playlist.state.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }

  /**
   * True only when the bound service's playlist describes the same list as the activity's one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && 
        playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 writing system settings needs no runtime grant, so the result is true
   * there.
   */
  private boolean canWriteSettings(){
    boolean retVal = true;
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
       retVal = Settings.System.canWrite(this);
    }
    return retVal;
  }

  /**
   * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none, which
   * hides the ringtone row and blocks ringtone setting.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows the refresh progress by expanding the refresh item's action view; if the menu does not
   * exist yet, progressWanted makes onCreateOptionsMenu do it later.
   */
  private void updateRefreshMenu() {
    boolean pending;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // The menu is not created yet; start the indicator once it is.
      pending = true;
    }
    progressWanted = pending;
  }

  /**
   * Hides the progress and drops any pending request for it.
   */
  private void stopProgressIndicator() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWanted = false;
  }

  /**
   * Brings the title, time and buttons up to date, but only while the service plays this
   * activity's playlist.
   */
  private void refreshPlayerUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
       if (audioService.isActive()) {
         // The title is written only when the cached view is null, which playTrack and onStop
         // arrange so the next refresh picks up the new title.
         if (trackTitleView == null) {
           String nowPlaying = audioService.getNowPlayingText();
           setTrackTitle(nowPlaying);
         }
         int position = audioService.getPosition();
         // A position of -1 shows as 0:00.
         setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
         boolean playing = audioService.isPlaying();
         // While playing, the progress updater is scheduled one second later to keep the time
         // moving.
         if (playing) {
           if (currentTimeView != null)
             currentTimeView.postDelayed(progressUpdater, 1000);
         }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Updates the seek bar and time from the service and reschedules itself every 1000 ms while the
   * service is playing; once playback stops the chain ends.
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
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          boolean playing = audioService.isPlaying();
          if (playing) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          boolean playing = audioService.isPlaying();
          if (playing) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  /**
   * Makes the row current, hands the playlist to the service and sends it a play intent with the
   * index; if the service is not bound yet the same intent is used to bind, and the connection
   * callback refreshes the UI.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	  // The track comes from the adapter, so nothing is played when there is no adapter or no item
	  // at that index.
	  AudioItem selected = adapter != null ? adapter.getItem(index) : null;
		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
				startService(intent);
				// Forgetting the title view makes refreshPlayerUi write the new track's title.
				this.trackTitleView = null;
				if (!serviceBound) {
	        serviceBindingStarted = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
	        refreshPlayerUi();
				}
	     }
		}
	}

	/**
	 * Records the text before showing it, so it survives a missing view and is saved across
	 * recreation.
	 */
	private void setTrackTitle(String text) {
    this.statusText = text;
		if (trackTitleView == null) 
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
	  if (currentTimeView == null) 
	    currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
	}

	/**
	 * Accepts only the sound types 1, 2 and 4; any other value, including ALARM_TYPE_REQUEST (3)
	 * if it were passed unmapped, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
	  int resId = 0;
	  switch (type) {
    case 4:
      resId = R.string.alarm_sound;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 1:
      resId = R.string.ringtone;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: "+ type);
    }
	  return getString(resId);
	}
	
	/**
	 * False for a null or empty name or without the cache service; otherwise checks the path the
	 * cache service resolves.
	 */
	private boolean fileExists(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getPath(filename)).exists();
  }

	/**
	 * Places an empty playlist built with the usual settings in the manager's slot, then asks the
	 * manager to expand it from the resource arrays and save it; the result returns as a
	 * PLAYLIST_EXPANDED broadcast, and the refresh progress shows meanwhile.
	 */
	private void refreshPlaylist() {
	  Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.EXPAND",  
        null, getApplicationContext(), Radio71071_PlaylistManager.class);  // Process explicitly by class
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71071.this);
    builder.path = "Radio71071/radio_playlist_146353_130378_71071";
    builder.expandMode =
            Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio71071_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71071_track_files);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71071_track_titles);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71071_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71071_track_types);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio71071_playlist.json");
    
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);  
    updateRefreshMenu();
	}
  /**
   * Puts the current playlist in the manager's static slot before starting the save, because the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.SAVE",  
        null, this, Radio71071_PlaylistManager.class);  // Process explicitly by this class
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio71071_playlist.json");
    Radio71071_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);  
  }

  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * Asks the manager to read the stored playlist file, accepting it only if it is newer than the
   * age limit; the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long ageLimitMillisecs) {
    Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.action.LOAD",  
        null, this, Radio71071_PlaylistManager.class);  // Process explicitly by class
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio71071_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
    startService(intent);  
  }

  /**
   * Track index from the launch intent, -1 for none; whichever of setupAdapter or
   * onServiceConnected first has both a playlist and a service plays it and clears it.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * When set, the first track is played once the playlist and service are ready; onCreate resets
   * it to false.
   */
  private boolean autoPlayPending;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio71071_activity_title);

    // Replaces the stub with the radio control layout; with NO_ID the inflated layout keeps its
    // own root id.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // Inflate the newly set ViewStub Layout.
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton ==  null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // appNameResId stays -1 until first read, so the app name resource is fetched once.
    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean preparingTrack = false;
    // Restores the dialog contents, status text and refresh flags so a recreated activity shows
    // the same things.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch of track info that was in progress when the state was saved forces a fresh
      // playlist load below.
      preparingTrack = pendingTrackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) 
        setTrackTitle(statusText);
      progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The auto-play extra is read only on a first launch, so recreating the activity does not
    // replay the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    
    // While the manager is already loading or expanding, no new request is sent and the broadcast
    // will deliver the result; the progress shows only during an expand.
    if (Radio71071_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio71071_track_types, 
            R.array.Radio71071_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio71071_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio71071_track_types, 
          R.array.Radio71071_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The age limit is 24*60*60*1000 = 86,400,000 ms (one day); with the info dialog open or
        // being fetched it is 0.
        loadPlaylist(showingTrackInfo || preparingTrack ? 0 : 24*60*60*1000);
      } else {
        // A list that needs no expanding is built straight from the resource arrays and shown
        // without a manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71071.this);
        builder.path = "Radio71071/radio_playlist_146353_130378_71071";
        builder = builder.addTracks(Radio71071.this, R.array.Radio71071_track_files,
          R.array.Radio71071_track_titles, R.array.Radio71071_track_descriptions, R.array.Radio71071_track_types);
        builder.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        setupAdapter();
      }
    }
    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdLayout);

    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
    // -1 makes applyTheme take the color from the toolbar theme.
    applyTheme(-1);
  }

  
	private int rotation = -1;

  /**
	 * Click handler for the list.
	 * @param position    The index of the item that was clicked.
	 */
	@Override
  public void onItemClick(int position) {
	  if (position < 0)
	    return;
		playTrack(position);
		
    getEventName();
	  getActivityTitleForAnalytics();
  }


  /**
   * Checks each precondition in turn with a toast on failure: mounted external storage, a
   * playlist, a valid row, not a live stream, and a phone for ringtone type 1; SetRingtoneService
   * then receives the item, its folder and the type.
   */
  private void setAsSoundChecked(int i, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(Radio71071.this,
             getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
             Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(Radio71071.this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
    if (item != null) {
      if (item.type.isLiveStream()) {
        Toast.makeText(Radio71071.this,
            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
      } else {
        boolean hasPhone = isPhoneAvailable();
        if (!hasPhone && type == 1) {
          Toast.makeText(Radio71071.this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(Radio71071.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
    } else {
      Toast.makeText(Radio71071.this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
    }
  }

	/**
	 * Called by the list adapter when building the context menu for a row.
	 * @param menu       The empty menu to populate.
	 * @param position    The selected position in the list.
	 */
	@Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item;
	  // Without a playlist or with a row outside it, the menu stays empty.
	  if (playlist == null || !playlist.isValidIndex(position)) {
	    return;
	  }
	  item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
	  if (ringtoneEnabled && isPhoneAvailable()) {
	    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	  }
    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
	}
	
	/**
	 * Event handler called when a button is clicked on the activity.
	 * @param view
	 */
	@Override
  public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, play starts from index 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
					startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
			  if (isPlayingCurrentPlaylist()) {
			    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			  } else if (playlist != null) {
			    playlist.previous();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			      adapter.notifyDataSetChanged();
			  } else {
			    Toast.makeText(Radio71071.this, R.string.error_no_playlist,
			        Toast.LENGTH_LONG).show();
			  }
			  break;
			case R.id.next:
			  if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter  = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Radio71071.this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
				break;
			case R.id.indicator_shuffle:
        // The toggle reads the current mode from getPlaylistMode() and switches to the other one.
        if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
          setPlaybackMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaybackMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
				break;
			case R.id.indicator_repeat:
				// Each tap moves from the playlist's current mode to the next one.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
          setAsSoundWithPermission(pendingRingtoneType, pendingRingtoneIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
	
  AudioItem pendingTrackInfoItem;
  /**
   * One listener serves both buttons and switches on the which value it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
        return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
    case 1:
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          setAsSoundWithPermission(RINGTONE_TYPE_REQUEST, position);
        } else {
          requestWriteSettingsPermission(RINGTONE_TYPE_REQUEST, position);
        }
      }
      return true;
    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setAsSoundWithPermission(NOTIFICATION_TYPE_REQUEST, position);
        } else {
          requestWriteSettingsPermission(NOTIFICATION_TYPE_REQUEST, position);
        }
      }
      return true;
    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setAsSoundWithPermission(ALARM_TYPE_REQUEST, position);
        } else {
          requestWriteSettingsPermission(ALARM_TYPE_REQUEST, position);
        }
      }
      return true;
    case 4:
      if (shareEnabled) {
        String text = null;
        // Shares the row's text, or reports a missing playlist or item with a toast; nothing is
        // shared in those cases.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            text = buildNowPlayingText(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
          } else {
            Toast.makeText(Radio71071.this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Radio71071.this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
        if (text != null) {
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(shareIntent);
        }
      }
      return true;
    case 6:
      if (playlist != null) {
        AudioItem selected = playlist.getItem(position);
        if (selected != null) {
          selected.type.isLiveStream();
          pendingTrackInfoItem = selected;
          // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
          // pendingTrackInfoItem.
          showDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
      }
      return true;
    // Queues a download that plays the row when it finishes, by handing the cache service a
    // PendingIntent to the play action; an unbound cache service gets the same request as a
    // DOWNLOAD intent.
    case 11:
      if (playlist != null) {
        AudioItem selected = playlist.getItem(position);
        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
          // Each PendingIntent gets its own request code so a later one does not reuse an earlier
          // one with equal intents.
          int requestCode = RequestCodes.next(); 
          Playlist currentPlaylist = playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);  // Process explicitly by this class
          playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio71071_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
          }
          Intent loadIntent = Radio71071_PlaylistManager.createLoadIntent(this, "Radio71071_playlist.json");
          playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", 
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null) {
        	  if (audioCacheService != null) {
        		  audioCacheService.queueDownload(selected.uri, false, true, pendingIntent);
        	  } else {
        		  Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, 
        				  getApplicationContext(), AudioCacheService.class);
        		  intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", selected.uri);
        		  intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
        		  intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);
        		  startService(intent);
        	  }
            // This break, like the one for groups 14 and 15, leads to the analytics calls after
            // the switch.
            break;
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
      }
      return true;
    case 12:
      if (playlist != null) {
        AudioItem selected = playlist.getItem(position);
        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
      	  if (audioCacheService != null) {
      		  audioCacheService.download(selected.uri);
      	  } else {
      		  Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, 
      				  getApplicationContext(), AudioCacheService.class);
      		  intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", selected.uri);
      		  intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
      		  startService(intent);
      	  }
        }
      }
      return true;
    case 13:
      if (playlist != null && audioCacheService != null) {
        AudioItem selected = playlist.getItem(position);
        if (selected != null) {
          audioCacheService.cancelDownload(selected.uri);
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(position);
      break;
    // Pause and stop act only when the service holds this list and the row is valid.
    case 16:
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return true;
    case 17:
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return true;
    // Restarts the row: a current-list row is sought to 0 in the service, and the cached progress
    // is reset to 0 when the cache service is bound.
    case 18:
      {
        boolean progressChanged = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            progressChanged = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            progressChanged = true;
          }
          if (progressChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      return true;
    // Deletes the row's cached file through the bound service or, when unbound, through a DELETE
    // intent.
    case 19:
      if (playlist != null) {
        AudioItem selected = playlist.getItem(position);
        if (selected != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(selected.uri);
          } else {
            Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, 
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", selected.uri);
            startService(intent);
          }
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    
    // Reached only by groups that break out of the switch rather than return.
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Builds the share text: title, then a bracket with whichever of artist, album and year exist,
   * then the public URL; with no title it falls back to the URI. Title "Song", artist "A" and year
   * "1999" give "Song (A, 1999)". The result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean showArtist = artist != null && artist.length() > 0;
        boolean showAlbum = album != null && album.length() > 0;
        boolean showYear = year != null && year.length() > 0;
        if (showArtist || showAlbum || showYear) {
          String s = title + " ("; 
          if (showArtist) {
            s += artist;
            if (showAlbum) {
              s += ", " + album;
            }
            if (showYear) {
              s += ", " + year;
            }
          } else {
            if (showAlbum) {
              s += album;
              if (showYear) {
                s += ", " + year;
              }
            } else if (showYear) {
              s += year;
            }
          }
          title = s + ")";
        }
        if (item.hasPublicUrl()) {
          if (title.length() > 0)
            title += " ";
          title += item.uri;
        }
        nowPlaying = title;
      } else {
        title = item.uri;
        if (title != null && title.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Sets the shuffle mode on the activity's playlist and the service's one, persists it under
   * PLAYLIST_MODE, and shows the message only when one is given.
   */
  private void setPlaybackMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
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
   * Sets the repeat mode on the service and the playlist, persists it under REPEAT_MODE, and shows
   * the message only when one is given.
   */
  private void setRepeatMode(RepeatMode repeatMode,
      String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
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

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaybackState();
        refreshPlaylist(); 
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(Radio71071.this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaybackMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.share:
        String message = "";
        // Sharing prefers the service's now-playing text plus a public URL, then the playlist's
        // current item, then the app name.
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (item2.hasPublicUrl()) {
              if (message.length() > 0)
                message += " ";
              message += item2.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
      }


    // Unhandled items go to the superclass, whose answer is returned.
    if (!handled) {
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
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
      if (progressWanted)
        updateRefreshMenu();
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
  
  /**
   * True when the URL is non-null and differs from lastFailedUrl, so while lastFailedUrl is null
   * any non-null URL counts as new.
   */
  private boolean isNewTrack(String failedUrl) {
    boolean result = failedUrl != null && !failedUrl.equals(lastFailedUrl);
    return result;
  }
  
	@Override
  public void onBackPressed() {
	  super.onBackPressed();
	}
	
		@Override
  protected void onPause() {
	  super.onPause();
	  savePlaybackState();
	  retainingInstance = false;
	}
	@Override
  protected void onPrepareDialog(int id, Dialog dialog) {
	  super.onPrepareDialog(id, dialog);
	  
    switch(id) {
    case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A missing or empty title shows track_has_no_title.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : 
              getString(R.string.track_has_no_title);
              titleText.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            if (albumLine!= null) {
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
            if (yearLine!= null) {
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
            if (shoutcastLine!= null) {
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
            if (descriptionLine!= null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                 // The scroll is posted so it runs after the dialog is laid out, when the saved
                 // offset can take effect.
                 scroll.post(new Runnable() {
                    @Override 
                    public void run() { 
                      scroll.scrollTo(0, trackInfoScrollY);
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
    case DIALOG_TRACK_INFO_PROGRESS:
        if (pendingTrackInfoItem != null) {
          final AudioItem item = pendingTrackInfoItem;
          // Live streams fetch Shoutcast data; a URL that isNewTrack rejects shows the dialog with
          // empty stream data instead.
          if (item.type.isLiveStream()) {
            if (isNewTrack(item.uri)) {
              pendingTrackInfoItem = item;
              StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                @Override
                public void onStreamInfo(final ShoutcastInfo info) {
                  showTrackInfo(item, info);
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              trackInfoTask = streamTask;
              streamTask.execute(item.uri);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                      // An empty fetched title falls back to the playlist item's title.
                      trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };
            // Assets are read through an asset file descriptor, other items by URI through
            // RemoteInfoTask.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String url = item.uri;
                String path = playlist != null ? playlist.folder : null;
                // With a playlist folder the asset path gets it as prefix: folder "music" and item
                // "a.mp3" open "music/a.mp3".
                if (path != null && !"".equals(path)) {
                  url = path + "/" + item.uri;
                }
                assetTask.execute(getAssets().openFd(url));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(Radio71071.DIALOG_TRACK_INFO_PROGRESS);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
              trackInfoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        } else {
          // With no pending item there is nothing to fetch, so the progress dialog is removed.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(Radio71071.DIALOG_TRACK_INFO_PROGRESS);
              }
            });
          }
        }
        break;
    }
	}
  /**
   * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
	
  /**
   * Saved and restored with the instance state and compared by isNewTrack.
   */
  volatile String lastFailedUrl;

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio71071_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24*60*60*1000);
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

	@Override
  public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
		  outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWanted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
	
  @Override
  protected void onStart() {
	  super.onStart();
    streamMode = PodcastPreferences.getPlayerMode(this);

	  if (!serviceBound && !serviceBindingStarted) {
	    serviceBindingStarted = true;
			Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
	  }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev130378.app146353.Radio71071.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    refreshPlayerUi();
	}

	@Override
  protected void onStop() {
	  super.onStop();
    if (playlistExpandable && !Radio71071_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
	  if (serviceBound) {
		  unbindService(playbackConnection);
		  serviceBound = false;
		  serviceBindingStarted = false;
	  }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
	  trackTitleView = null;
	  seekBar = null;
    // The refresh progress is hidden and not requested again on the next menu build.
    stopProgressIndicator();
	}

	@Override
  public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

	  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio71071_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
	protected void onDestroy() {
	  TrackInfoTask trackInfoTask2 = trackInfoTask;
	  if (trackInfoTask2 != null) {
	    trackInfoTask2.cancel(true);
	    trackInfoTask = null;
	  }
	  pendingTrackInfoItem = null;
	  audioService = null;
		super.onDestroy();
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
	protected void onUserLeaveHint() {
	}
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) {
          view.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(foregroundColor);
  }

  /**
   * With -1 the tint comes from the toolbar theme's text color when that theme resolves; otherwise
   * the given color is used. The play, pause and stop icons are tinted with SRC_IN and the title
   * and time text recolored.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      currentColor = color;
    }
    textColor = currentColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
    }
    
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN); 
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN); 
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(currentColor); 
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(currentColor); 
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN); 
    }
  }


}
