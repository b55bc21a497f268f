/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads and cached-track state. Loading, expanding
 * and saving the playlist go to Radio3362_PlaylistManager as startService intents, and the results
 * come back as local broadcasts that PlaylistManagerReceiver turns into a new playlist handed on
 * to the service. AudioServiceReceiver turns playback state, position and now-playing broadcasts
 * into play/pause visibility, seek-bar progress, time text and the track title. onStart binds both
 * services and registers the three receivers; onStop saves, unbinds and unregisters them, so
 * broadcast-driven UI updates happen only between those two calls. Context-menu items set
 * ringtones after a write-settings step and a storage-permission step, share a track, show a
 * track-info dialog or drive the cache.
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

public class Radio3362 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable is its only
   * use here.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private View trackInfoView;
  private TextView currentTimeView;
  /**
   * Toggled by each blinker tick; it decides whether that tick shows or hides the current-time
   * text, so the time flashes while playback is paused.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Reads the service position once a second and keeps re-posting itself only while the service
   * reports isPlaying, so the loop ends by itself on pause or stop. A position of -1 means the
   * service has none and is shown as "0:00". When the seek bar has not been looked up, the repost
   * goes through the time view instead.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if(audioService != null)
      {
        if(seekBar != null)
        {
          int pos = audioService.getPosition();
          if(pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          int pos = audioService.getPosition();
          if(pos != -1)
            setCurrentTimeText(TimeFormatter.format(pos));
          else
            setCurrentTimeText("0:00");
          if(audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Looks up the time view on first use and caches it in currentTimeView; when the current layout
   * has no such view, the call is a no-op.
   */
  private void setCurrentTimeText(String timeText)
  {
    if(currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if(currentTimeView != null)
    {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Records the text in statusText even when no title view can be found, so onSaveInstanceState
   * still saves it and onCreate can show it again after recreation.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Each run flips the time view's visibility, so the time text blinks while playback is paused;
   * startBlinking and stopBlinking control the timer.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Forces the time view back to visible so a blink that stopped on a hidden tick does not leave
   * the time invisible. Nothing is done until the time view has been looked up.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts both the seek bar and the time text back to zero; it is used when the service reports
   * Stopped.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Turns a RingtoneManager type into the user-facing label used in error toasts. Any value other
   * than ringtone, notification or alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId = 0;
    switch (ringtoneType)
    {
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

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index
   * names an item, that the item is not a live stream, and that the device has phone service or
   * the type is not a ringtone. Each failed check shows its own toast. On success the item, the
   * playlist folder and the type go to SetRingtoneService, whose broadcasts reach
   * SetRingtoneReceiver.
   */
  private void startRingtoneService(int trackIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if(Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem ringtone = null;
      if(playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          ringtone = playlist.getItem(trackIndex);
        }

        if (ringtone != null)
        {
          if (!ringtone.type.isLiveStream())
          {
            // Not supported feature if no phone service.
            if ((hasPhoneService() == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", ringtone);
              intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
            else
            {
              // If ringtone was selected report it as unable to be set due to no phone
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Holds the menu code 1, 2 or 3 (ringtone, notification, alarm) while a permission step is
   * pending, and -1 otherwise. The same code is used as the permission request code, so
   * onRequestPermissionsResult can map it back to a ringtone type.
   */
  private int pendingPermissionCode = -1;
  /**
   * Holds the track index of the pending ringtone request, or -1 when none is pending;
   * onActivityResult and onRequestPermissionsResult read it back.
   */
  private int pendingRingtoneType = -1;
  
  /**
   * Takes a menu code (1 ringtone, 2 notification, 3 alarm) and a track index and stores both as
   * pending. Without the storage permission, it shows a rationale dialog or requests the
   * permission directly, with the code as request code, and onRequestPermissionsResult finishes
   * the job. With the permission, it maps the code straight to a RingtoneManager type. Example:
   * code 2, track 5, permission granted gives startRingtoneService(5, TYPE_NOTIFICATION), and the
   * pending values are then cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
  {
    pendingPermissionCode = ringtoneType;
    pendingRingtoneType = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the stored menu code, so the switch in
              // onRequestPermissionsResult picks the matching type. Returning here keeps the
              // pending track index for that callback.
              ActivityCompat.requestPermissions(Radio3362.this, new String[]
              {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, pendingPermissionCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
              // Declining or dismissing the rationale abandons the request, so neither callback
              // can act on stale values later.
              pendingPermissionCode = -1;
              pendingRingtoneType = -1;
              break;
            default:
              pendingPermissionCode = -1;
              pendingRingtoneType = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
          }
        });
      }
      else
      {
        // Request permission. We'll get a callback in our onRequestPermissionsResult() override.
        ActivityCompat.requestPermissions(this, new String[]
        {
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, ringtoneType);
      }
    }
    else
    {
      // Permission already granted. Do it here.
      switch (ringtoneType)
      {
      // Only codes 1 to 3 start anything; any other code falls through, and the pending values are
      // still cleared below.
      case 1:
        startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingPermissionCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Set when a refresh progress indicator is wanted before the options menu exists;
   * onCreateOptionsMenu replays updateRefreshMenu when it sees this flag. It is also carried
   * across recreation through the saved instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the playlist
   * can be expanded.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Expands the refresh item's action view to show that a playlist expansion is running. Without a
   * menu item yet, it only records the wish in startProgressWhenReady.
   */
  private void updateRefreshMenu()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh indicator and drops any deferred request, so a later menu creation does
   * not start it again.
   */
  private void hideRefreshMenu()
  {
    if(refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Last text given to setTrackTitle. It is saved and restored across recreation and compared with
   * the no_track string to decide whether a stop should blank the title.
   */
  private String statusText;

  private PlaylistManagerReceiver playlistManagerReceiver;

  // Hands the newly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing is handed over until both the service and the new list exist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist))
        {
          // When the service holds an unrelated playlist, the early return skips setPlaylist, so
          // the service keeps playing its own list.
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's current index is kept only if the item at that index in the new list is
          // the same item. Otherwise the item is searched by identity, then by URI. Example: the
          // service plays index 3, and the reload inserted a track before it, so index 3 now holds
          // another item; indexOf finds it at 4, and the new list is set to 4.
          if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the new list so the list reports the same state
        // as the service.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Receives the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
   * current playlist, reset repeat to OFF, keep the existing shuffle order and pass the list to
   * the service. LOADED also refreshes the controls and saves, while EXPANDED stops the refresh
   * indicator. NOT_LOADED falls back to expanding from the resource arrays, and ERROR changes the
   * UI only for a failed expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();
      if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
      {
        // Worked out before the playlist field is replaced, so it compares the old list with the
        // service's; it is also true when the service has no playlist yet.
        boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        // Read before the field is replaced, so the shuffle order of the old list, or of the
        // service, carries over to the reloaded list.
        Playlist.ShuffleMode shuffle = getPlaybackOrder();
        Playlist newPlaylist = Radio3362_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          savePlaylist();
          // When the service held the previous version of this list, or none, it is given the new
          // list even if syncServicePlaylist returned early.
          if (isCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null)
          {
            // A reload while paused would otherwise leave the time text steady, so blinking is
            // restarted.
            if (isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
              startBlinking();
            }
          }
        }
      }
      else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
      {
        // No saved playlist could be loaded, so the list is rebuilt from the resource arrays
        // instead; its result arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
      {
        boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaybackOrder();
        Playlist newPlaylist = Radio3362_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          if (isCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the manager has no playlist, so the refresh indicator never stays
        // spinning after an expansion ends.
        hideRefreshMenu();
      }
      else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
      {
        
      }
      else if ("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.ERROR".equals(intentAction))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // Enum valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
          // value.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_LOADING:
            break;
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            hideRefreshMenu();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts; both branches
   * are empty, so neither result changes the UI here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();
      if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(intentAction))
      {
      }
      else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(intentAction))
      {
      }
    }
  }


  /**
   * Set when the cache service connects; the context-menu cache actions call it directly when
   * present and fall back to startService intents when it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheLoader trackCacheHelper;
  /**
   * On connection, names the cache data files on the service, then starts a CacheSyncTask that
   * reconciles every playlist track with the cache on a background thread. onStop cancels that
   * task and unbinds.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.preload("Radio3362_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio3362.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      trackCacheHelper = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Receives playback broadcasts from AudioService. Each broadcast is dropped unless the service
   * is playing this screen's playlist, so playback started elsewhere does not drive these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();
      if (!isPlaybackActive())
      {
        return;
      }
      if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(intentAction))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw, so the service is expected to send
        // a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // A new track is loading: the title is taken from the service, the pause button is shown,
        // blinking stops and the progress goes back to zero.
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // The title is blanked only when it shows something other than the no_track text, so that
        // placeholder stays visible.
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Every state change redraws all rows so the playing-row state follows the service;
        // recyclerView is set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(intentAction))
      {
        // A missing position extra counts as 0, which shows "0:00".
        int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
        if (seekBar != null)
        {
          seekBar.setProgress(position);
        }
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder. A real text that arrives while the
        // service is stopped and a title other than the placeholder is shown is blanked instead.
        // Example: stopped, title "Song A", text "Song B" gives a blank title.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(intentAction))
      {
      }
      else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(intentAction))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * True from a bindService call until onStop; onStart checks it so a second bind is not started
   * before the first connection callback arrives.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private AudioService audioService;
  private TextView trackTitleView;

  /**
   * Brings the title, time text, progress loop and play/pause buttons in line with the service,
   * but only when the service is playing this screen's list. The title is re-read from the service
   * only when trackTitleView is null, which playTrack arranges on purpose.
   */
  private void refreshPlaybackUi()
  {
    if ((audioService != null) && isPlaybackActive())
    {
      if(audioService.isActive())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
        if (audioService.isPlaying() && (currentTimeView != null))
          currentTimeView.postDelayed(progressUpdater, 1000);
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * On connection, stores the service, refreshes the controls and restarts blinking if paused,
   * then reconciles playlists. A non-empty service list that is the same list as ours replaces our
   * instance, so both sides share one object. Otherwise our list is given to the service. Any
   * autoplay request from the launch intent is then used up.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null)
      {
        if (isPlaybackActive())
        {
          if (audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // From here on the activity and the service work on one Playlist object, so index and
            // mode changes on either side are seen by both.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // A track index from the launch intent wins over the start-at-zero request; both are
        // cleared after one use, so a later reconnect does not replay them.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else
        {
          if (autoPlayPending)
          {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private CacheSyncTask cacheTask;

  /**
   * Sets the playlist's current index, then takes the item from the adapter, so an index the
   * adapter lacks stops here after the index has already moved. With an item and a service, the
   * list goes to the service with a play intent carrying TRACK_INDEX. If the service is not bound
   * yet, the connection callback refreshes the controls; if it is, they are refreshed at once.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    AudioItem selectedItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      selectedItem = adapter.getItem(index);
    }
    if ((selectedItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
      startService(startIntent);
      // Dropping the cached view makes refreshPlaybackUi fetch the now-playing text again through
      // setTrackTitle, which also looks the view up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Request to start at track 0 once the service and the playlist are both ready;
   * playbackConnection and updatePlaylistView use it up.
   */
  private boolean autoPlayPending;

  /**
   * The common gate for receivers and controls: true only when a service is bound and its playlist
   * is the same list as this screen's, as decided by isSameAs.
   */
  private boolean isPlaybackActive()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Shows exactly one of play and pause. Pause is shown only when playing and this list is the
   * active one; the buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying && isPlaybackActive();
    if(playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The intent carries only the file name; the list itself is handed over through the static
   * setCurrentPlaylist, which is set before the service is started.
   */
  private void savePlaylist()
  {
    Intent playlistIntent = new Intent("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.SAVE", null, this, Radio3362_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3362_playlist.json");
    Radio3362_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Builds a playlist carrying only its path, modes and id, places it in the manager's static
   * slot, and asks the manager to expand it from four resource arrays. SAVE_AFTER_EXPANDING asks
   * the manager to write the result to the same JSON file. The answer arrives as
   * PLAYLIST_EXPANDED, and the refresh indicator runs until then.
   */
  private void expandPlaylist()
  {
    Intent managerIntent = new Intent("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3362_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio3362/radio_playlist_146353_130378_3362";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is used as the id, the same id onCreate gives to a playlist built without
    // expansion.
    builder.id = getClass().getName();
    Playlist listForExpand = builder.build();
    Radio3362_PlaylistManager.setCurrentPlaylist(listForExpand);
    managerIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3362_track_files);
    managerIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3362_track_titles);
    managerIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3362_track_descriptions);
    managerIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3362_track_types);
    managerIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3362_playlist.json");
    managerIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(managerIntent);
    updateRefreshMenu();
  }

  /**
   * Creates the adapter on first use, or gives the existing one the new list, then scrolls to the
   * row saved under "listIndex" by savePlaylistState. Any pending autoplay then starts only when
   * the service is stopped, or paused on a different list. Example: the service is paused on this
   * same list, so nothing restarts, yet the autoplay flags are still cleared.
   */
  private void updatePlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    // Either create or update the adapter...
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3362));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore scroll position.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int scrollY = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(scrollY);
      }
    }
    if(playlist != null && audioService != null)
    {
      if(autoPlayTrack >= 0)
      {
        boolean isAutoTrackItemActive = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && isAutoTrackItemActive == false))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if(autoPlayPending)
      {
        boolean isAutoTrackItemActive = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && isAutoTrackItemActive == false))
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  protected LinearLayoutManager layoutManager;
  /**
   * Compared by isNewHtml; a live-stream URI equal to it skips the stream-info fetch and shows
   * empty info. It is carried across recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  private int themeTextColor = -536870913;
  private int toolbarColor;
  private int themeTintColor = -536870913;

  /**
   * Player preferences file where setRepeatMode and setShuffleMode store REPEAT_MODE and
   * PLAYLIST_MODE as enum names.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaybackOrder()
  {
    // Returns the playlist's order, else the service's, else SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if(audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saved scroll offset of the track-info dialog; onPrepareDialog restores it once the layout has
   * run.
   */
  int trackInfoScrollY;

  /**
   * Track-info fields are filled by showTrackInfo, shown by onPrepareDialog, and saved and
   * restored across recreation; a null or empty field hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
    {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Clearing the flag stops onSaveInstanceState and onCreate from reopening the dialog
          // after a configuration change.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface arg0)
        {
          showingTrackInfo = false;
        }
      }).create();
    }
    case 3:
    {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            // Cancelling the progress dialog aborts the running fetch and drops the pending item,
            // so a late result cannot open the info dialog.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progress;
    }
    default:
      break;
    }
    return super.onCreateDialog(id);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or missing title shows a placeholder string instead of a blank line.
          titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the saved scroll position once the layout is done.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem track = pendingTrackInfoItem;
      if (track != null)
      {
        // Live streams have no file metadata, so only stream status can be fetched.
        if (track.type.isLiveStream())
        {
          // A stream URI equal to lastBadHtml, or a null URI, skips the network fetch and shows
          // empty info right away.
          if (isNewHtml(track.uri))
          {
            pendingTrackInfoItem = track;
            StreamInfoTask.Listener streamInfoListener = new StreamInfoTask.Listener()
            {
              @Override
              public void onStreamInfo(ShoutcastInfo streamInfo)
              {
                showTrackInfo(track, streamInfo);
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{track.uri});
            return;
          }
          showTrackInfo(track, ShoutcastInfo.empty());
          return;
        }
        pendingTrackInfoItem = track;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(String title, String album, String artist, String year)
          {
            showTrackInfo(track, ShoutcastInfo.empty());
          }
        };
        if (track.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          trackInfoTask = assetInfoTask;
          try
          {
            String assetFilename = track.uri;
            String assetFolder = (playlist != null) ? playlist.folder : null;
            // Asset paths are taken relative to the playlist folder. Example: folder "music" and
            // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
            if((assetFolder != null) && ("".equals(assetFolder) == false))
            {
              assetFilename = assetFolder + "/" + assetFilename;
            }
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the fetch is abandoned and the progress dialog
            // removal is posted to the handler, so it runs after onPrepareDialog has returned.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{track.uri});
        return;
      }
      // No item is pending, for example after the fetch was cancelled, so the progress dialog is
      // just taken down.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Builds share text such as "title (album, artist, year)", listing only the parts that are
   * present, and appends the URI when the item has a public URL. With no title, the URI alone is
   * used. Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)",
   * wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem track)
  {
    String trackName = "";
    if (track != null)
    {
      String title = track.title;
      if ((title != null) && title.length() > 0)
      {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";
          if (hasAlbum)
          {
            title += album;
            if (hasArtist)
            {
              title += ", " + artist;
            }
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasArtist)
          {
            title += artist;
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }
          title += ")";
        }
        if (track.hasPublicUrl())
        {
          if(title.length() > 0)
          {
            title += ' ';
          }
          title += track.uri;          
        }
        trackName = title;
      }
      else
      {
        if ((track.uri != null) && (track.uri.length() > 0))
        {
          trackName = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * True only for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
   * whether to query a live stream.
   */
  private boolean isNewHtml(String correctHtml)
  {
    return (correctHtml != null) && !correctHtml.equals(lastBadHtml);
  }

  /**
   * Clears the task and the pending item at once, then posts the UI work: the progress dialog is
   * removed, the info fields are set, and the info dialog is shown with its scroll reset to the
   * top.
   */
  private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          // Stream info adds the current song title under the station title, separated by a blank
          // line, and builds a five-line status block; a non-zero status reads as online.
          if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
          {
            String newline = System.getProperty("line.separator");
            if(shoutcastInfo.getSongTitle().length() > 0)
            {
              trackInfoTitle = track.title + newline + newline + shoutcastInfo.getSongTitle();
            }
            else
            {
              trackInfoTitle = track.title;
            }
            trackInfoShoutcast = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
              getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }
          else
          {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // Only the description comes from the item; album, artist and year are blanked, so their
          // sections are hidden in onPrepareDialog.
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(track.uri);
        }
      });
    }
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  
  /**
   * Whether the resource arrays describe a list that must be expanded by the manager; it picks the
   * load path in onCreate, the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, used once when service and
   * playlist are both ready; -1 means none.
   */
  private int autoPlayTrack = -1;
  private boolean shareActionVisible = true;
  /**
   * As initialised here, the ringtone, notification and alarm context items are not added, and
   * share is.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Resolved lazily in onCreate; share falls back to the app name found through it when no track
   * text can be built.
   */
  int appNameResId = -1;
  private PlayerMode streamMode = PlayerMode.STREAM;
  /**
   * Created while the activity is constructed, so posted runnables such as removeDialog run on the
   * main thread.
   */
  private final Handler handler = new Handler();

  private LocalBroadcastManager localBroadcastManager;

  /**
   * A themeColor of -1 means the text color is taken from the toolbar theme attribute; any other
   * value is used as is. When the theme attribute is missing, the previous text color stays. The
   * color is then applied to the play, pause and stop icons and to the title and time text.
   */
  private void applyThemeColor(int themeColor)
  {
    if(themeColor == -1)
    {
      int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(styleId != 0)
      {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
        themeTextColor = themeColor;
      }
    }
    else
    {
      themeTextColor = themeColor;
    }
    themeTintColor = themeTextColor;
    int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if(styleId != 0)
    {
      themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), themeTextColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if(imageView != null)
    {
      imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(themeTextColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(themeTextColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
    {
      imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the system write-settings screen opened by showWriteSettingsDialog. If the
    // permission is now granted, the stored ringtone request moves on to the storage-permission
    // step; if not, it is dropped.
    if(requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
        {
          setRingtoneWithPermission(pendingPermissionCode, pendingRingtoneType);
        }
      }
      else
      {
        // We wanted to enable it but the setting isn't enabled. Reset pending operation.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v == null)
    {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      if(audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Without a playlist the service is asked for index 0; with one, the current index is
        // passed unchanged, even when it is -1.
        int index = 0;
        if(playlist != null)
        {
          index = playlist.getCurrentIndex();
        }
        serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
        serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
        startService(serviceIntent);
        String analyticsEvent = Radio3362.getAnalyticsEventName();
        String analyticsType = getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if(audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlaybackActive())
      {
        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else
      {
        // Playback is elsewhere, so only this list's selection moves and the rows are redrawn; the
        // service is not told.
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaybackActive())
      {
        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      Playlist.ShuffleMode newShuffle;
      // Any order other than SEQUENTIAL counts as shuffled, so the toggle always lands on SHUFFLE
      // or SEQUENTIAL.
      if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        newShuffle = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(newShuffle, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(newShuffle, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode newRepeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // The repeat button starts from the playlist's current mode, or OFF with no playlist, and
      // moves to the next mode in the cycle.
      switch (newRepeat)
      {
      case OFF:
        newRepeat = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(newRepeat, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        newRepeat = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(newRepeat, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        newRepeat = Playlist.RepeatMode.OFF;
        setRepeatMode(newRepeat, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
    return;
  }

  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    String analyticsEvent = Radio3362.getAnalyticsEventName();
    String analyticsType = getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int menuIndex)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(menuIndex))
      {
        AudioItem audioItem = playlist.getItem(menuIndex);
        if (audioItem != null)
        {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService())
        {
          // Not supported feature if no phone service.
          menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
          menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
          menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
          menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean consumed = true;
    int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    case 6:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          pendingTrackInfoItem = audioItem;
          // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrackInfoItem.
          showDialog(3);
        }
      }
      return true;
    // Codes 1, 2 and 3 pass two gates in turn: the write-settings page through
    // showWriteSettingsDialog and onActivityResult, then the storage permission in
    // setRingtoneWithPermission.
    case 1:
      if (ringtoneMenuEnabled)
      {
        // If we're running on Marshmallow and write settings isn't set for the app, show
        // a dialog explaining we need it to be able to set a ringtone.
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, position);
        }
        else
        {
          showWriteSettingsDialog(1, position);
        }
        return true;
      }
      break;
    case 2:
      if (notificationMenuEnabled)
      {
        // If we're running on Marshmallow and write settings isn't set for the app, show
        // a dialog explaining we need it to be able to set a notification sound.
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, position);
        }
        else
        {
          showWriteSettingsDialog(2, position);
        }
        return true;
      }
      break;
    case 3:
      if (alarmMenuEnabled)
      {
        // If we're running on Marshmallow and write settings isn't set for the app, show
        // a dialog explaining we need it to be able to set an alarm sound.
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, position);
        }
        else
        {
          showWriteSettingsDialog(3, position);
        }
        return true;
      }
      break;
    case 4:
      if (shareMenuEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            String nowPlayingText = buildNowPlayingText(audioItem);
            // An empty share text falls back to the listening_to string with the app name.
            if (nowPlayingText.length() == 0)
            {
              String appLabel = AppInfo.getAppName(this, appNameResId);
              nowPlayingText = getString(R.string.listening_to, appLabel);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    // Both groups play the chosen track through playTrack.
    case 14:
    case 15:
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return true;
    // Download-then-play: a PLAY intent for the track is built with its index, player type,
    // playlist id, manager prefix, title and a pending intent that reloads the saved playlist
    // file, and is wrapped in a PendingIntent for the cache service to fire when the download
    // ends. Two separate RequestCodes.next() values keep the two PendingIntents distinct.
    case 11:
      if (playlist != null)
      {
        AudioItem audioTrack = playlist.getItem(position);
        // Only downloadable tracks that are not live streams are queued; others fall through to
        // return true without any action.
        if ((audioTrack != null) && audioTrack.isDownloadable() && (audioTrack.type.isLiveStream() == false))
        {
          int nextRequestCode = RequestCodes.next();
          Playlist prevList = playlist;
          String itemTitle = audioTrack.title;
          Intent startIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
          startIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
          startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
          if (prevList != null)
          {
            startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", prevList.id);
          }
          startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio3362_PlaylistManager.getPrefix());
          if (itemTitle != null && !itemTitle.isEmpty())
          {
            startIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", itemTitle);
          }
          Intent cacheLoadList = Radio3362_PlaylistManager.createLoadIntent(this, "Radio3362_playlist.json");
          startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), cacheLoadList, 0));
          PendingIntent queuedIntent = PendingIntent.getService(this, nextRequestCode, startIntent, 0);
          if (queuedIntent != null)
          {
            if (audioCacheService != null)
            {
              // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
              // intent with AUTOPLAY and the same pending intent is sent.
              audioCacheService.queueDownload(audioTrack.uri, false, true, queuedIntent);
            }
            else
            {
              Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioTrack.uri);
              cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", queuedIntent);
              startService(cacheIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
      }
      break;
    // Download without playing; the same downloadable, non-live check applies.
    case 12:
      if (playlist != null)
      {
        AudioItem audioTrack = playlist.getItem(position);
        if ((audioTrack != null) && audioTrack.isDownloadable() && (audioTrack.type.isLiveStream() == false))
        {
          if(audioCacheService != null)
          {
            audioCacheService.download(audioTrack.uri);
          }
          else
          {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioTrack.uri);
            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
          return true;
        }
      }
      break;
    // Cancelling needs the bound cache service; without it the selection is still reported as
    // handled.
    case 13:
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem audioTrack = playlist.getItem(position);
        if (audioTrack != null)
        {
          audioCacheService.cancelDownload(audioTrack.uri);
        }
        return true;
      }
      break;
    // Deletes the cached file for the track, directly through the bound service or through a
    // DELETE intent.
    case 19:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          if(audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(audioItem.uri);
          }
          else
          {
            Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            cacheServiceIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
            startService(cacheServiceIntent);
          }
        }
      }
      break;

    // Pause and stop act only when the row is the current track of the list the service is
    // playing; any other row is ignored.
    case 16:
      if (audioService != null)
      {
        if(playlist != null)
        {
          boolean pauseCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(position);
          if(pauseCurrentTrack == true)
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
        }
      }
      break;

    case 17:
      if (audioService != null)
      {
        if(playlist != null)
        {
          boolean stopCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(position);
          if(stopCurrentTrack == true)
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
        }
      }
      break;
    // Restarts a track from the beginning: the current track is sought to 0 in the service, and
    // the cache's stored progress for the row's URI is set to 0. Rows are redrawn when either
    // happened.
    case 18:
      if (audioService != null)
      {
        if(playlist != null)
        {
          boolean resetProgress = false;
          boolean currentPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                          playlist.isCurrentIndex(position);
          if(currentPlaylistItem == true)
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if(audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            resetProgress = true;
          }
          else if(audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            resetProgress = true;
          }
          if(resetProgress)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
      }
      break;

    default:
      consumed = super.onContextItemSelected(item);
      break;
    }
    return consumed;
  }

  /**
   * A PHONE_TYPE_NONE device counts as having no phone service; a missing TelephonyManager counts
   * as having one.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
    if((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
    {
      // No phone type indicates this may not be a real hardware phone.
      return false;
    }
    return true;
  }

  /**
   * Before Android M there is no write-settings permission to check, so it counts as granted.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Stores the pending request, then explains the need and, on OK, opens the system write-settings
   * page for this package with request code 50, which onActivityResult handles. Cancel, dismissal
   * and other buttons clear the pending request.
   */
  private void showWriteSettingsDialog(int ringtoneType, int trackIndex)
  {
    pendingPermissionCode = ringtoneType;
    pendingRingtoneType = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionCode = -1;
          pendingRingtoneType = -1;
          break;
        default:
          pendingPermissionCode = -1;
          pendingRingtoneType = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * The same click listener serves both buttons; its which argument tells OK from Cancel.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // build alert dialog with OK and Cancel buttons, then show it
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener)
        .setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Sets up the controls and the list, restores saved dialog and menu state, and reads the
   * autoplay request from the launch intent. It then picks the playlist source: a saved file
   * through the manager when the list must be expanded, resource arrays built here when not, or
   * only flags when the manager is already working. The theme color is applied last, after the
   * controls exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio3362_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if(stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1 (View.NO_ID) leaves the inflated layout with its own id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if(inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if(playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if(stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(appNameResId == -1)
    {
      appNameResId = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
      {
        // A fetch that was in flight counts as pending info, which later forces a load with a max
        // age of 0.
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
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so a recreation does not start the track
    // again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (Radio3362_PlaylistManager.isLoading(this) == false)
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio3362_track_types, R.array.Radio3362_track_files);
      if (playlistExpandable == true)
      {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the maximum age
        // of the saved playlist.
        long maxAgeMillis = 24 * 60 * 60 * 1000;
        // While the track-info dialog is open or pending, a max age of 0 is passed instead.
        if ((showingTrackInfo == true) || (trackInfoPending == true))
        {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio3362/radio_playlist_146353_130378_3362";
        Playlist.PlaylistBuilder populated = builder.addTracks(this, R.array.Radio3362_track_files, R.array.Radio3362_track_titles,
                         R.array.Radio3362_track_descriptions, R.array.Radio3362_track_types);
        populated.expandMode = Playlist.ExpandMode.AUTOMATIC;
        populated.shuffleMode = getPlaybackOrder();
        populated.repeatMode = Playlist.RepeatMode.OFF;
        populated.id = getClass().getName();
        playlist = populated.build();
        updatePlaylistView();
      }
    }
    else
    {
      // The manager is already busy; on a fresh start the flags are worked out here, and after
      // recreation the restored values are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio3362_track_types, R.array.Radio3362_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion in progress turns the refresh indicator on, possibly deferred until the menu
      // exists.
      if (Radio3362_PlaylistManager.isExpanding(this))
      {
        updateRefreshMenu();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null)
    {
      // Rotation at creation is stored in lastRotation.
      lastRotation = display.getRotation();
    }
    applyThemeColor(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live scroll
   * view while the dialog is showing; otherwise the stored trackInfoScrollY is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Cancels an unfinished info fetch and drops the service reference; unbinding and receiver
   * removal already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Applies the repeat mode to the service and to this list, and stores its name under REPEAT_MODE
   * with commit, which writes synchronously. A toast is shown only for non-empty text, so menu
   * callers pass null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  /**
   * Applies the order to this list and to the service's list, which can be the same object, then
   * stores its name under PLAYLIST_MODE. The service itself is not called.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  private Toast toast = null;
  /**
   * Reuses one Toast, so quick presses replace the text shown instead of queuing several toasts.
   */
  private void showToast(String toastText)
  {
    if ((toastText != null) && (toastText.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  private static final String ANALYTICS_CATEGORY = "Radio";
  /**
   * Lower-cases the category and adds "_event", giving "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    return ANALYTICS_CATEGORY.toLowerCase() + "_" + "event";
  }

  /**
   * Asks the manager to load the saved JSON file, treating it as too old beyond maxAgeMSeconds.
   * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMSeconds)
  {
    Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.action.LOAD", null, this, Radio3362_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3362_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSeconds);
    startService(intent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareActionVisible)
    {
      MenuItem shareItem = (MenuItem) menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction == true)
    {
      refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
      if (startProgressWhenReady == true)
      {
        updateRefreshMenu();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
      break;
    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      String analyticsEvent = Radio3362.getAnalyticsEventName();
      String analyticsType = getActivityTitleForAnalytics();
      consumed = true;
      break;
    case R.id.share:
      String nowPlayingText = "";
      if ((audioService != null) && audioService.isActive())
      {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && trackTitle.equals(getString(R.string.no_track))== false)
        {
          nowPlayingText = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if(currentItem != null)
        {
          if(currentItem.hasPublicUrl())
          {
            if(nowPlayingText.length() > 0)
            {
              nowPlayingText += ' ';
            }
            nowPlayingText += currentItem.uri;
          }
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (nowPlayingText.length() == 0)
      {
        String appName = AppInfo.getAppName(this, appNameResId);
        nowPlayingText = getString(R.string.listening_to, appName);
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(shareIntent);
      consumed = true;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      consumed = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      consumed = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
      break;
    case R.id.stop:
      if(audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      consumed = true;
      break;
    }
    if (consumed == false)
    {
      if (super.onOptionsItemSelected(item) == true)
      {
        return true;
      }
      return false;
    }
    return true;
  }

  protected RecyclerView recyclerView;

  /**
   * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the list's
   * state name and current index; updatePlaylistView reads "listIndex" back to restore the scroll.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Set when a configuration-change instance is being retained and cleared in onPause.
   */
  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    if(playlistExpandable == true)
    {
      AdHelper.refresh();
      PlaylistStatus status = Radio3362_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
    return;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerMode(this);
    if (serviceBound == false && serviceBinding == false)
    {
      serviceBinding = true;
      Intent initIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
      initIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
      bindService(initIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter); // Register receiver with intent filter
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      // For when an error occurs saving, loading, expanding or something similar.
      filter.addAction("com.mivorio.dev130378.app146353.Radio3362.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if(playlistExpandable == true)
    {
      if (!Radio3362_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver); // Unregister myReceiver
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio3362_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ANALYTICS_CATEGORY;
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
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  private int lastRotation = -1;

  /**
   * True only with a bound cache service, a non-empty name, and a file present at the path the
   * service gives for that name.
   */
  private boolean isCachedFileExists(String filename)
  {
    return (audioCacheService != null) && (filename != null) && (filename.length() > 0) && new File(audioCacheService.getPath(filename)).exists();
  }

  /**
   * Runs on a background thread and walks every track of the activity's playlist. Preserved
   * entries whose file is missing, or for which isCacheAvailable is false, lose the preserved
   * flag. Downloaded entries become preserved when the file exists and reset to NONE otherwise.
   * With the playback service bound, queued downloadable tracks start downloading when downloads
   * are allowed. Playing or streaming marks on other tracks become STOPPED, and the service's
   * current track gets PLAYING, STREAMING or PAUSED.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
  {
    /**
     * Set by cacheConnection before execute; all reads go through it.
     */
    Radio3362 activity;

    @Override
    protected void onCancelled()
    {

    }

    @Override
    protected Object doInBackground(Object... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean needsNotified = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean isWifi = NetworkState.isCacheAvailable();
        boolean isConnected = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean serviceMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item is compared instead, so no row is
          // treated as the service's track.
          AudioItem serviceTrack = serviceMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // The cancellation check on each step lets onStop's cancel end the walk early.
          for (int i = 0; (i < trackCount) && (isCancelled() == false); ++i)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null)
            {
              continue;
            }
            String location = track.uri;
            boolean serviceTrackMatches = track.isSameTrack(serviceTrack);
            if (activity.audioCacheService.isReady(location) == true)
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              if (cacheItem.preserved)
              {
                boolean internalExists = isWifi && activity.isCachedFileExists(cacheItem.fileName);
                if (internalExists == false)
                {
                  activity.audioCacheService.setPreserved(location, false);
                  needsNotified = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean internalExists = isWifi && activity.isCachedFileExists(cacheItem.fileName);
                if (internalExists)
                {
                  activity.audioCacheService.setPreserved(location, true);
                }
                else
                {
                  activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                }
                needsNotified = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              if (isConnected && (state == CacheItem.CacheState.QUEUED))
              {
                boolean isCacheAble = track.isDownloadable() && (track.type.isLiveStream() == false);
                if (isCacheAble)
                {
                  activity.audioCacheService.download(track.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
              {
                // A row still marked as playing or streaming that is not the service's current
                // track is set to STOPPED.
                if ((serviceMatches == false) || (serviceTrackMatches == false))
                {
                  activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                  needsNotified = true;
                }
              }
            }
            if(serviceMatches && serviceTrackMatches)
            {
              CacheItem.CacheState trackState;
              if(activity.audioService.isPlaying())
              {
                trackState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              }
              else if(activity.audioService.isPaused())
              {
                trackState = CacheItem.CacheState.PAUSED;
              }
              else
              {
                // A current track that is neither playing nor paused keeps whatever status the
                // cache has.
                continue;
              }
              activity.audioCacheService.setStatus(location, trackState);
              needsNotified = true;
            }
          }
        }
        else
        {
          // Without the playback service only the preserve and downloaded checks run; queued and
          // playing states are left alone.
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (isCancelled() == false); ++i)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null)
            {
              continue;
            }
            String location = track.uri;
            if (activity.audioCacheService.isReady(location) == true)
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              if (cacheItem.preserved)
              {
                boolean internalExists = isWifi && activity.isCachedFileExists(cacheItem.fileName);
                if (internalExists == false)
                {
                  activity.audioCacheService.setPreserved(location, false);
                  needsNotified = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean internalExists = isWifi && activity.isCachedFileExists(cacheItem.fileName);
                if (internalExists)
                {
                  activity.audioCacheService.setPreserved(location, true);
                }
                else
                {
                  activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                }
                needsNotified = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return Boolean.valueOf(needsNotified);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      // Rows are redrawn only when the walk changed something and was not cancelled.
      Boolean needsNotified = (Boolean) result;
      if ((isCancelled() == false) && needsNotified && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int textColor)
  {
    if(vibrantColor != -1)
    {
      toolbarColor = vibrantColor;
      LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
      if(controlLayout != null)
      {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(textColor);
  }
}
