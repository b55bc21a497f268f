/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, while playback itself runs in AudioService and downloaded copies are tracked by
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio25859_PlaylistManager service to load or expand it. That service answers through local
 * broadcasts, which PlaylistManagerReceiver handles by swapping in the new playlist and handing it
 * to the playback service. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so each use of audioService or audioCacheService must allow
 * for null. Most commands reach the playback service as intents passed to startService, and its
 * state, position and title broadcasts update the seek bar, time labels and title only while it is
 * playing this same playlist.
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
 * Activity that is both the click listener for the transport buttons and the row click and context
 * menu listener for PlaylistAdapter, so list rows and buttons all funnel into the same playTrack
 * and onClick paths.
 */
public class Audio25859 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker activityFeatures = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate; many methods call recyclerView.getAdapter() without a null check on the
     * view, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows; it may be replaced by the playback service's own instance when
     * both describe the same playlist (onServiceConnected) or by the manager's freshly loaded one
     * (PlaylistManagerReceiver).
     */
    private Playlist playlist;

    /**
     * Used for every receiver registration in onStart and removal in onStop; broadcasts stay
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    private SeekBar seekBar;

    /**
     * Translucent white until applyThemeColor replaces both values from the toolbar theme or the
     * toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Id for the managed track details dialog built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id for the indeterminate progress dialog shown while track details are being fetched;
     * preparing it is what starts the fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Sound type from the context menu (1 ringtone, 2 notification, 3 alarm) waiting for a
     * permission answer, or -1 when nothing is pending; it is also used as the permission request
     * code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; both are reset to -1 together on every
     * cancel, denial or completion path.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionTask;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * either in onServiceConnected or in refreshPlaylistView, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once a playlist and the service are both available; it is
     * cleared after that attempt.
     */
    private boolean pendingAutoPlay;

    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * True while the track details dialog is on screen; saved and restored so the dialog comes
     * back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The inflated details layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the details dialog shows, kept in fields rather than in the
     * dialog so they survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; non-null means the progress dialog should be showing,
     * and onCreate reopens it after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running details fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml fetches live stream details only for a uri different from this value; it is
     * saved under "LastBad7Html". Declared volatile because task listeners may read it off the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * Refresh action from the options menu, or null when the menu is not built or has no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is built by the manager service (load or expand) rather than directly
     * from resources; controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Resolved lazily in onCreate and used for the fallback share text.
     */
    int appNameResId = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuAsAction = true;

    /**
     * Set when the activity is being kept across a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationChanging;

    /**
     * Row tap from PlaylistAdapter; negative positions such as -1 are ignored, anything else goes
     * through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The item id of every entry is the row position and
     * the group id selects the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4 share),
     * which onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Details are offered only when the row has an item to describe.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone radio; setTrackAsSound
            // checks the same condition again.
            if (ringtoneEnabled && hasTelephony()) {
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
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id; a null view
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before play so the TRACK_INDEX extra
                    // refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Audio25859.this.startService(new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass()).putExtra(
                            "com.mivorio.dev130378.app146353.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0)
                            .putExtra(
                                    "com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0));
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Audio25859.this
                            .startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Audio25859.this
                            .startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the service moves to the previous
                // track; otherwise only the local cursor moves and the list is redrawn to show the
                // new selection.
                if (isPlayingThisPlaylist()) {
                    Audio25859.this.startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Audio25859.this.startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells Playlist the step came from the user rather than from a track
                    // ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; setShuffleMode saves the choice and shows the
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step
                // per tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts sent by SetRingtoneService
     * after setTrackAsSound starts it.
     */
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
            isCacheEnabled();
        }
    }

    /**
     * Turns playback service broadcasts into screen updates. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so events from another playlist never change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or is not one of
                // PlaybackState's constant names.
                switch (AudioService.PlaybackState.valueOf(stateAsString)) {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playback ended: reset position, show the play button and blank the title
                    // unless it already reads as "no track".
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Refreshes duration, position and title from the service and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        shouldRefreshOnPlay();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused playback shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateNowPlayingUi sets from the service duration, and TimeFormatter turns
                    // it into the label text.
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    shouldLogSeekBar();
                }
            } else {
                if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    shouldRefreshNowPlaying();
                    // Empty or missing text becomes the "no track" string; non-empty text is
                    // blanked while the service is stopped and the title does not already read "no
                    // track", so a stopped player shows no stale title.
                    text = intent
                            .getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from Audio25859_PlaylistManager. The playlist itself is not in the intent:
     * the manager publishes it through its static getCurrentPlaylist, and this receiver copies it
     * from there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a service exists and either
                // has no playlist yet or holds one that is the same as the current one, so
                // playback continues on the new instance.
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = false;
                }
                // Modes are read from preferences before the swap so the loaded playlist keeps the
                // user's current shuffle and repeat settings instead of whatever was stored with
                // it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio25859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track into the new playlist before the view is
                    // rebuilt.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager service.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    shouldRefreshOnPlay();
                    updateNowPlayingUi();
                    shouldLogSeekBar();
                    // A paused player gets its blinking time back after the views were refreshed.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager could not load a stored copy, so it is asked to build the playlist
                // again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without saving here because expandPlaylist
                // already asked the manager to save after expanding; the refresh animation stops
                // either way.
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio25859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand failure stops the refresh animation; load and save failures leave
                // the screen as it is. valueOf throws on a status string that is not a
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs when bindService succeeds. It updates the controls, then reconciles playlists: if the
     * service holds the same non-empty playlist, this activity adopts the service's instance so
     * both share index and modes; if the service has none or an empty one, it gets this activity's
     * playlist; a different non-empty playlist in the service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service object; audioService is read
            // from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            shouldLogSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        // Passes false, since isCacheEnabled returns false.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // The launch request from "AutoPlayTrack" is played once and then cleared;
                // pendingAutoPlay falls back to the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its data file, preloads the activity's own cache
     * file and starts CacheUpdateTask to bring cache states in line with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Audio25859_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio25859.this;
            cacheUpdateTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionTask = null;
            isCacheEnabled();
        }
    };

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean shouldLogSeekBar() {
        return false;
    }

    private static boolean shouldRefreshNowPlaying() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes trackIndex the selected track and asks the service to play it. The local index moves
     * even without a service; the play intent is sent only when the adapter has an item at that
     * index and the service is known. The cached title view is dropped so setTrackTitle looks it
     * up again, and a missing binding is requested again here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = adapter.getItem(trackIndex);
        }
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Auto start is switched off because this is an explicit user choice of track.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist. The buttons are looked up lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int playPauseVisibility;
        if (playing && isPlayingThisPlaylist()) {
            playPauseVisibility = View.GONE;
        } else {
            playPauseVisibility = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playPauseVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playPauseVisibility == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Last text written to the title line; other methods compare it with the "no track" string to
     * decide whether a title may be replaced or blanked, and it is saved across recreation.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; back or outside
     * touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Audio25859.this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Sets a track as a system sound once storage write permission is held. soundType is the menu
     * code 1, 2 or 3 and doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound was asked for. The pending fields are stored first so every later path can
     * finish or clear them.
     */
    private void requestSetSound(final int soundType,
                                 final int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first; OK
            // requests the permission with the stored code and Cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio25859.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Menu codes become RingtoneManager types here: 1 stays TYPE_RINGTONE 1, 2 stays
        // TYPE_NOTIFICATION 2, and 3 becomes TYPE_ALARM 4. Any other code does nothing.
        switch (soundType) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds the "listening to" text for one item. An item without a title uses its uri. A titled
     * item becomes "title (artist, album, year)" with empty parts left out, and its uri is
     * appended when it has a public URL. For example title "Song", no artist, album "Hits", year
     * "1999" gives "Song (Hits, 1999)". A null item formats an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String nowPlaying = item.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    text = item.uri;
                }
            } else {
                StringBuilder buffer;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    buffer = new StringBuilder();
                    buffer.append(title);
                    buffer.append(" (");
                    if (hasArtist) {
                        buffer.append(artist);
                        if (hasAlbum) {
                            buffer.append(", ");
                            buffer.append(album);
                        }
                        if (hasYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (hasAlbum) {
                        buffer.append(album);
                        if (hasYear) {
                            buffer.append(", ");
                            buffer.append(year);
                        }
                    } else if (hasYear) {
                        buffer.append(year);
                    }
                    buffer.append(")");
                    title = buffer.toString();
                }
                String location;
                if (item.hasPublicUrl()) {
                    buffer = new StringBuilder();
                    if (title.length() > 0) {
                        buffer.append(title);
                        buffer.append(" ");
                    }
                    buffer.append(item.uri);
                    location = buffer.toString();
                } else {
                    location = title;
                }
                text = location;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the user to grant write settings on
     * the system screen; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sends one track to SetRingtoneService as ringtone, notification or alarm sound. It stops
     * with a toast when external storage is not mounted, there is no playlist, the index has no
     * item, the item is a live stream, or a ringtone is asked for on a device without telephony.
     * soundType is a RingtoneManager type here, not the menu code.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The service receives the item, the playlist folder and the type, and
                        // reports back through the broadcasts SetRingtoneReceiver listens to.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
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
                        getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * True only when a service is known and its playlist is the same as this activity's, as
     * decided by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service is
     * absent or on another playlist everything is reset to 0:00 and "no track". Otherwise the seek
     * bar maximum becomes the track duration, position and total are shown (a value of -1 shows
     * 0:00), and the once-a-second progress loop starts while playing.
     */
    private void updateNowPlayingUi() {
        // Looked up every time because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        String seekPos;
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or it reads "no
                // track", so a title or error set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos2 = audioService.getPosition();
                if (seekPos2 != -1) {
                    seekBar.setProgress(seekPos2);
                    seekPos = TimeFormatter.format(seekPos2);
                } else {
                    seekBar.setProgress(0);
                    seekPos = "0:00";
                }
                setCurrentTimeText(seekPos);
                int len = audioService.getDuration();
                if (len != -1) {
                    seekPos = TimeFormatter.format(len);
                } else {
                    seekPos = "0:00";
                }
                setTotalTimeText(seekPos);
                if (audioService.isPlaying()) {
                    // Starts the refresh loop in progressRunnable one second from now.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // An inactive service has no position, so the bar stays at the start.
                seekBar.setProgress(0);
            }
            // Only drags by the user seek; setProgress calls from broadcasts and the progress loop
            // arrive with fromUser false, so they do not feed back into seekTo. The time label
            // follows the drag even when the service plays another playlist.
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStartTrackingTouch(SeekBar view) {
                        }

                        @Override
                        public final void onProgressChanged(SeekBar view,
                                                            int progress, boolean fromUser) {
                            String seekPos;
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                seekPos = TimeFormatter.format(progress);
                                setCurrentTimeText(seekPos);
                            }
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar view) {
                        }
                    });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes position and time once a second and reposts itself only while the service is
     * playing; pausing or stopping ends the loop and updateNowPlayingUi starts it again. Setting
     * seekBar to null in onStop also ends it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                shouldLogSeekBar();
            }
        }
    };

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns position display to the start without touching the total time or title.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean isParentReachable() {
        return activityFeatures.isReachable(this, "material");
    }

    /**
     * Reuses one Toast so quick repeated taps replace the text instead of queueing several
     * messages; null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Asks the user to allow write settings before setting a sound. OK opens the system screen for
     * this package with request code 50, and onActivityResult picks the pending sound type and
     * track up again; any other answer clears them.
     */
    private void requestWriteSettingsThenSet(final int soundType,
                                             final int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, saves it and shows
     * the message. The service copy is shuffled only if its order differs from this playlist's, so
     * when both share one instance it is not shuffled twice. commit writes the preference
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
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
     * Applies the repeat mode to the service and this playlist, redraws the indicator and saves
     * the mode under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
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

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Sets up views first, then restores saved state, reads the launch intent, and only then
     * builds or requests the playlist, because the playlist step reads the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio25859_activity_title);
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean needShowDialog = false;
        // A dialog was showing, or a details fetch was running, when the state was saved; either
        // way the playlist load below uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needShowDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needShowDialog = true;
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
        }
        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading, no new request is sent; its reply broadcast will
        // deliver the playlist. Otherwise an expandable playlist is loaded from the saved JSON
        // file and a plain one is built directly.
        if (!Audio25859_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25859_track_types,
                    R.array.Audio25859_track_files);
            if (playlistExpandable) {
                long maxAge;
                needRefreshAction = true;
                if (showingTrackInfo || needShowDialog) {
                    maxAge = 0;
                } else {
                    // 86400000 ms is 24 hours.
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from four parallel resource arrays (files, titles,
                // descriptions, types), with the saved modes and the class name as id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio25859/playlist_146353_130378_25859";
                Playlist.PlaylistBuilder builder = playlistBuilder
                        .addTracks(this, R.array.Audio25859_track_files,
                                R.array.Audio25859_track_titles,
                                R.array.Audio25859_track_descriptions,
                                R.array.Audio25859_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a recreation these flags come from the saved state, so they are computed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio25859_track_types,
                        R.array.Audio25859_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the refresh animation, or defers it until the menu exists.
            if (Audio25859_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Colors the controls. color -1 means take the text color of the toolbar theme; any other
     * value is used as given. The secondary color is the theme's accent, based on the primary, and
     * is used only for the shuffle and repeat indicators; transport buttons and time labels use
     * the primary color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the
     * grant was given, the pending sound continues into requestSetSound, which then checks storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestSetSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a toolbar action when shareMenuAsAction is set (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) and keeps the refresh item only for playlists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAsAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now that refreshMenuItem is
            // known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
     * Cancels any running details fetch and drops the service reference so late callbacks find
     * nothing to act on.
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
     * Items that are not handled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so
                // refreshPlaylistView can restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // The share text comes from the active service's now-playing text plus the track's
            // public URL, or from this playlist's current item, and falls back to "listening to"
            // with the app name when both are empty.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (!(currentTrackTitle == null || currentTrackTitle.length() <= 0 ||
                            currentTrackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasPublicUrl()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(text);
                        if (text.length() > 0) {
                            stringBuilder.append(" ");
                        }
                        stringBuilder.append(item2.uri);
                        text = stringBuilder.toString();
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Puts the playlist into the list view, creating the adapter on first use, and scrolls back to
     * the row saved under "listIndex". It then serves a pending autoplay, but only when the
     * service is stopped or paused on another playlist, so it never interrupts something already
     * playing here.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio25859));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist;
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Preference file shared by the shuffle and repeat settings; unlike getPreferences it does not
     * depend on the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved repeat mode, defaulting to OFF. valueOf never returns null and throws on an unknown
     * name, so the fallbacks to the playlist or service are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and track before the activity may be stopped or destroyed.
        saveListState();
        configurationChanging = false;
    }

    /**
     * Fills the details dialog, or for the progress dialog starts the fetch that will later open
     * the details dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream statistics, description) has a heading,
            // divider and text, all shown or all hidden depending on whether its value is empty; a
            // missing title shows the "no title" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription
                        .length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll position is applied after layout, since scrollTo before the
                    // content is measured would have no effect.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream statistics unless their uri equals lastBadHtml, in which
            // case empty statistics are shown at once; other tracks fetch tags, from the app's
            // assets or remotely.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) trackInfoTask).execute(new String[]{trackItem.uri});
                        return;
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }
                }
                pendingTrackItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        pendingTrackItem = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    String infoTitle = title;
                                    // Falls back to the playlist title when the tags have no
                                    // title.
                                    trackInfoTitle = infoTitle != null && infoTitle.length() > 0
                                            ? infoTitle : trackItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    String description = trackItem.description;
                                    trackInfoDescription = description != null && description.length() > 0
                                            ? description : trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                String fileName;
                // Asset tracks are opened from the assets under the playlist folder, for example
                // folder "music" and uri "a.mp3" give "music/a.mp3"; no folder uses the uri as is.
                if (trackItem.isAsset()) {
                    trackInfoTask = new AssetInfoTask(listener);
                    try {
                        fileName = trackItem.uri;
                        String dir = playlist.folder;
                        if (!(dir == null || "".equals(dir))) {
                            fileName = dir + "/" + fileName;
                        }
                        ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]
                                {getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // The tags could not be read, so show what the playlist knows about the track.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setStreamInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                trackInfoTask = new RemoteInfoTask(listener);
                ((RemoteInfoTask) trackInfoTask).execute(new String[]{trackItem.uri});
                return;
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the cache path it maps
     * to exists as a file.
     */
    private boolean cachedFileExists(String fromUri) {
        return audioCacheService != null && fromUri != null
                && fromUri.length() > 0 && new File(audioCacheService.getPath(fromUri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String currHtml) {
        return currHtml != null && !currHtml.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded playlist to the service without losing its current track. If the
     * service's playlist does not match this one but is the same playlist, the service's track is
     * located in the new list: its index is kept when the item there is the same, otherwise the
     * item and then its uri are searched. For example, a track at index 5 that moved to 2 becomes
     * current index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist that is not the same playlist is left untouched and
                        // the new one is not handed over.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The manager service reads the playlist from its static setCurrentPlaylist rather than the
     * intent, so that must be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.action.SAVE", null,
                this, Audio25859_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Audio25859_playlist.json");
        Audio25859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request codes 1, 2 and 3 are the menu codes from requestSetSound and map to the ringtone,
     * notification and alarm types; a denial sets nothing. The pending request is cleared whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int id;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    id = pendingPermissionTrack;
                    setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    id = pendingPermissionTrack;
                    setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    id = pendingPermissionTrack;
                    setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Resyncs an expandable playlist with the manager's last status after returning from the
     * background: a finished expand is run again, and a saved copy is reloaded if no older than 24
     * hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio25859_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back; the scroll position is taken from the live details view
     * only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    /**
     * Binds the playback and cache services and registers the three receivers, each guarded so a
     * repeated onStart without onStop does not bind or register twice. The controls are refreshed
     * at the end even though the service may not be connected yet; onServiceConnected refreshes
     * them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBindRequested) {
            Intent serviceIntent;
            serviceBindRequested = true;
            serviceIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds both services and removes the receivers. Dropping the seek bar and
     * title view makes the progress loop stop and forces a fresh lookup later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio25859_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the device reports any phone type, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.
                getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Fills the details fields for a live stream. With stream info, the title gets the current
     * song after a blank line, and the statistics section lists online status (status 0 means
     * offline), listeners, peak, maximum and bitrate, one per line. Without info only title and
     * description are set. Artist, album and year are always cleared.
     */
    private void setStreamInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            buffer.append(lineSeparator);
            buffer.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            buffer.append(lineSeparator);
            buffer.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            buffer.append(lineSeparator);
            buffer.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            buffer.append(lineSeparator);
            buffer.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = buffer.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a live stream fetch: clears the running task and pending item, then on the main
     * thread swaps the progress dialog for the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean progressTextVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each timer tick flips the current time between visible and invisible, which makes it blink
     * while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(progressTextVisible ? View.VISIBLE : View.INVISIBLE);
                progressTextVisible = !progressTextVisible;
            }
        }
    });

    /**
     * Shows the refresh item's expanded (busy) view; if the menu is not built yet,
     * startProgressWhenReady asks onCreateOptionsMenu to do it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge ms; it replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.action.LOAD",
                null, this, Audio25859_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME",
                "Audio25859_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the current modes and id is placed in the manager first, the array ids travel in
     * the intent, and the manager saves the result and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Audio25859.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio25859_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio25859/playlist_146353_130378_25859";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio25859_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio25859_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio25859_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio25859_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio25859_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Audio25859_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), playback state and current
     * track in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25859_activity_title);
    }

    /**
     * swatchColor -1 means no swatch, so the controls keep their background; the text and icon
     * colors are updated either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches long-press choices by group id, using the item id as the row position; -1 goes to
     * the superclass. Groups 1 to 6 come from onCreateContextMenu here; groups 11 to 19 cover
     * downloads, playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Setting pendingTrackItem before showDialog matters: onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    return true;
                }
                return true;
            // Setting a sound needs write settings first and storage permission second; each step
            // comes back into requestSetSound with the same code and position.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                    return true;
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                    return true;
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                    return true;
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = getNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            } else {
                                text = shareText;
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    return true;
                }
                return true;
            // Queues a download that starts playback when done. The autoplay PendingIntent targets
            // AudioService with the track index, playlist id, manager prefix and title, plus a
            // second PendingIntent that reloads the playlist, and each gets its own request code
            // from RequestCodes.next(). Without a bound cache service the download is requested by
            // intent instead.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    int pendingIntentId = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = downloadItem.title;
                    Intent playIntent = new Intent(
                            "com.mivorio.dev130378.app146353.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio25859_PlaylistManager.getPrefsKeyPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                    }
                    Intent playlistIntent = Audio25859_PlaylistManager.createLoadIntent(this, "Audio25859_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    playlistIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(downloadItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", downloadItem.uri);
                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheServiceIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
            // Download only; live streams and items not marked downloadable are skipped.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent intent;
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    startService(
                            new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                return true;
            // Rewinds a track: the playing current track seeks to 0 and its stored progress is
            // reset; any other row only has its stored progress reset. The list redraws when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy directly, or by intent when the cache service is not bound.
            case 19: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sequential shows the shuffle icon in the secondary color; shuffle keeps the icon and tints
     * it with the primary color.
     */
    void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings cache entries in line with the playlist on a background thread and returns whether
     * anything changed. Preserved entries whose file is gone, or when the cache is unavailable,
     * lose preservation; downloaded entries become preserved if the file exists or reset to NONE.
     * With a service, queued downloads start when allowed, playing or streaming marks on other
     * tracks become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. The loops
     * check isCancelled so onStop's cancel ends them early.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio25859 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean ready = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                boolean cacheUsable = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                boolean isCurrent;
                AudioItem currentTrack;
                int count;
                int i;
                if (activity.audioService != null) {
                    // Statuses for the current track are written only while the service is on this
                    // playlist.
                    isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    ready = false;
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cache = activity.audioCacheService.getItem(key);
                                if (cache.preserved) {
                                    if (!(cacheUsable && activity.cachedFileExists(cache.fileName))) {
                                        activity.audioCacheService.setPreserved(key, false);
                                        ready = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setPreserved(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    ready = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    ready = true;
                                }
                            }
                            if (isCurrent && isCurrentTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    audioCacheService = activity.audioCacheService;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused gets no
                                    // status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(key, newState);
                                ready = true;
                            }
                        }
                    }
                } else {
                    count = activity.playlist.size();
                    ready = false;
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isReady(fromUri)) {
                                CacheItem cache = activity.audioCacheService.getItem(fromUri);
                                if (cache.preserved) {
                                    if (cacheUsable && activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPreserved(fromUri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setPreserved(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                ready = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(ready);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and some entry changed.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

}
