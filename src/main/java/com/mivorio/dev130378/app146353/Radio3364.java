/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService, with an
 * AudioCacheService bound alongside to keep per-track cache state in step with playback. onStart
 * binds both services and registers local receivers for player, ringtone and playlist-manager
 * broadcasts; onStop unbinds them and unregisters the receivers. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Radio3364_PlaylistManager service.
 * That manager's broadcasts hand the result back here, where it is shared with the service. A
 * pending auto-play track is consumed once both the playlist and the service are present.
 * Long-press menus open a track-info dialog, share text, or start sound setting behind permission
 * prompts.
 */
package com.mivorio.dev130378.app146353;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its adapter's click and context-menu listener, so row taps reach onItemClick and
 * long presses reach onCreateContextMenu, with the track index passed through as the menu item id.
 */
public class Radio3364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * local receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved to and restored from the instance
     * bundle, reset to 0 whenever new info is fetched, and reapplied after the description is laid
     * out.
     */
    int trackInfoScrollY;

    /**
     * The six track-info strings are filled by MetadataCallback or showTrackInfo, survive
     * recreation through the bundle, and any null or empty one hides its row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up; non-null while a lookup is pending, saved as a
     * parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose info came back null; isNewHtml compares against it so a repeat
     * request for that stream skips the network task. Volatile so a write from whichever thread
     * delivers onStreamInfo is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Decided from the track resource arrays in onCreate; true means the playlist goes through the
     * manager's load, expand and save cycle, and it also gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both playlist and service are available, after which
     * the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored as listIndex by savePlaybackState and scrolled
     * back to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress while the playlist expands;
     * null until the menu exists or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown once the menu is created; onCreateOptionsMenu
     * replays it, and it is kept across recreation in the bundle.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is showing; saved so a recreated activity can reshow it,
     * and it makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already plays the same playlist, this field is
     * replaced by the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected; null until then and cleared in onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    private CacheLoader serviceTask;
    /**
     * The view fields below are looked up lazily with findViewById; titleView and seekBar are
     * dropped in onStop so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the playback controls background.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate looks up the app name resource, which the default share text then formats.
     */
    int appNameResId = -1;

    private boolean cacheBound;
    /**
     * Bound cache service; CacheSyncTask and several context-menu actions talk to it directly,
     * falling back to intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 means nothing is pending, and each answer or cancellation resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * Default until onStart reads the stored mode from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Starting text colours, replaced when applyToolbarTheme resolves them from the toolbar theme
     * or a swatch.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;

    /**
     * These flags are not reassigned in this class, so the context menu offers only the share
     * entry and the options menu keeps the share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and, when the player is bound, with the live playback state. It returns whether anything
     * changed so onPostExecute can redraw the list. A new task is started on each cache-service
     * connection, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Radio3364 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever any cache record is changed, so an unchanged pass causes no redraw.
            boolean update = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Network permissions are read once per pass, so a change during the pass takes
                // effect only on the next run.
                boolean allowCacheAccess = NetworkState.isCacheAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                // With the player bound the pass also syncs playing, paused and streaming markers;
                // without it only the file checks run.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, current is the empty item, so isCurrent
                    // serves only this playlist's own track.
                    AudioItem current = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass between items rather than mid-update.
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index += 1) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(current);
                            // Only records the cache service reports ready are examined; others
                            // are left for a later pass.
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A preserved record keeps that flag only while cache access is
                                // allowed and its file still exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.preserved) {
                                    // True only when cache access is allowed, a non-empty file
                                    // name is recorded and that file exists at getPath; the &&
                                    // chain stops before touching the disk on the first false.
                                    boolean filesNeeded = allowCacheAccess
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (!filesNeeded) {
                                        activity.cacheService.setPreserved(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filesNeeded = allowCacheAccess
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (filesNeeded) {
                                        activity.cacheService.setPreserved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (! isPlaylistPlaying || ! isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The current track's record then takes the service's live state,
                            // STREAMING or PLAYING by isStreaming and PAUSED when paused. This
                            // runs whether or not isReady was true, and other service states leave
                            // the record alone.
                            if (isPlaylistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(uri, cacheState);
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(uri, cacheState);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not running
                    int itemCount = activity.playlist.size();
                    // Same file checks as above, without any playback-state syncing, since no
                    // service is bound.
                    for (int index = 0; (index < itemCount) && (! isCancelled()); index += 1) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.preserved) {
                                    boolean filesNeeded = allowCacheAccess
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (! filesNeeded) {
                                        activity.cacheService.setPreserved(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filesNeeded = allowCacheAccess
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (filesNeeded) {
                                        activity.cacheService.setPreserved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is declared with raw generic types.
            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean update = ((Boolean)result).booleanValue();
            // No redraw when the task was cancelled or nothing changed; otherwise every row is
            // rebound to show the new cache states.
            if ((! isCancelled()) && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound turns true in the connection callback; bindRequested stops onStart from binding
     * a second time before that callback arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Player connection: on connect it refreshes the UI, then reconciles which playlist the
     * service plays, then consumes any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference.get(); that may yield null,
            // hence the null checks that follow.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused player of this playlist resumes the blinking time display, which would
            // otherwise stay steady after rebinding.
            if ((audioService != null) && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service holds a non-empty playlist that isSameAs ours, its instance is
            // adopted and pushed to the adapter; if it holds none or an empty one, ours is handed
            // over. A different non-empty playlist is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If no playlist currently being played, or playlist is same as this one then use
                // this one, otherwise don't
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType is set to 3 here, matching the value every other call site in
                        // this class uses.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio3364.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent wins over autoPlayPending; the return skips
                // the pending check once it has played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // After connecting, the cache service is pointed at its current data file and preloads
            // this radio's cache file before the sync pass starts.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio3364_cache.dat");
            // A fresh task is created on each connect because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio3364.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // serviceTask is cleared together with the bound flag.
            serviceTask = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible so a paused position flashes.
     * Paused starts the timer; Playing, Preparing and Stopped stop it and force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the label and the next shows it again.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position, updates seek bar and time label, and reposts itself every 1000
     * ms only while the service reports playing, so it stops on its own after a pause or stop. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the view puts the next poll on that view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles the player's local broadcasts; every action is ignored unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlaylistPlaying()) {
                return;
            }

            switch (action) {
                case "com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED" : {
                    String stateStr = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to be an exact PlaybackState name; a missing or
                    // unknown value throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Playing: refresh title and time, show the pause button, and stop
                        // blinking with the time label left visible.
                        case Playing : {
                            updateNowPlayingUi();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // Preparing: take the title from the service, show the controls as
                        // playing, and reset the position display to 0:00 for the new track.
                        case Preparing : {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Paused: show the play button and start the blinking time display.
                        case Paused : {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        // Stopped: reset seek bar and time, show play, and stop blinking. The seek
                        // bar is looked up again because onStop drops the cached reference.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)Radio3364.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked unless it already shows the no_track text, so
                            // that message stays while any track name is cleared.
                            if ((statusText != null)
                                    && (! statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default : {
                            break;
                        }
                    }

                    // After any state change all rows are redrawn so the list marks the right
                    // track; recyclerView is set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case "com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED" : {
                    if (seekBar != null) {
                        // A missing position extra reads as 0 and shows as the start of the track.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    break;
                }

                case "com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED" : {
                    String text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked when the
                    // service is stopped and the title does not already read no_track, so a
                    // stopped player shows no stale track name.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                                    && (statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                    break;
                }

                case "com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED" : {
                    break;
                }

                case "com.mivorio.dev130378.app146353.broadcast.ERROR" : {
                    String error = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title unchanged.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                    break;
                }

                default : {
                }
                break;
            }
        }
    }

    private int initialRotation = -1;
    private AudioServiceReceiver audioReceiver;


    /**
     * Registered in onStart and unregistered in onStop together with the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to playlist-manager broadcasts: a loaded playlist is adopted and saved, "not loaded"
     * starts an expansion, an expanded playlist is adopted, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // either holds no playlist or holds one that isSameAs the current one.
                boolean autoPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Repeat always restarts as OFF, while shuffle carries over from the current
                // playlist, the service, or SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Copy over new playlist
                Playlist savedPlaylist = Radio3364_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before the view refresh, because refreshPlaylistView
                    // may auto-play and needs the service already holding this list.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update saved playlist
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Matches onServiceConnected: a paused player of this playlist resumes
                    // blinking.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist saved yet, or out of date, so expand playlist in background
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same auto-play test as for a loaded playlist, again taken before the field is
                // replaced.
                boolean autoPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get new playlist
                Playlist newPlaylist = Radio3364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager returned no playlist, so the refresh item
                // never stays spinning.
                stopRefreshProgress();
            } else if ("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI; valueOf throws if the status extra is not
                // an exact PlaylistStatus name.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING :
                        case ERROR_SAVING : {
                            break;
                        }

                        case ERROR_EXPANDING : {
                            stopRefreshProgress();
                            break;
                        }

                        default : {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the playing track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list does not match, it must at least be the same playlist,
                // or the method returns and leaves the service playing its own list.
                if (! currentList.matches(playlist)) {
                    if (! currentList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Same playlist type, so try matching the position in the list
                    int index = currentList.getCurrentIndex();
                    // The service's current index is kept if the new list has the same item there;
                    // otherwise the item is searched for, then its uri. Example: service at index
                    // 4 playing X, with X at 6 in the new list, gives 6.
                    if ((index == -1) || (! AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            index = newPlaylist.indexOf(serviceAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceAudioItem.uri);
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

                // The new playlist takes the service's playback state, so UI and saved state
                // reflect what is really playing.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use or after it was cleared, and does nothing if the layout has
     * no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)Radio3364.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's own preferences, plus
     * the playlist's state name and current index. commit writes synchronously, so the values are
     * on disk before onPause returns or the refresh starts.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String text = playlist.state.name();
                        editor.putString("playerState", text);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds the chosen repeat and
     * shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return Radio3364.this.getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from path, modes and id without adding tracks,
        // then passes the four track resource arrays so the manager service can expand it. It is
        // saved to the JSON file afterwards, and the result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3364_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio3364/radio_playlist_146353_130378_3364";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio3364_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3364_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3364_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3364_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3364_track_types);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3364_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and finally consumes any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Display list of tracks
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter receives this activity for its listener roles plus the radio row layout.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3364);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the row stored by savePlaybackState; without a stored value the
                // list starts at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        }


        // Auto-play fires only if the service is stopped, or paused on a different playlist;
        // otherwise the request is dropped. Example: service paused on this playlist,
        // autoPlayTrack 3, then nothing plays and autoPlayTrack becomes -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean autoPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean autoPlay = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && ! autoPlay)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    // The service's mode is used only before any playlist exists, as when the
                    // first expansion builds one.
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * it; most UI updates depend on this test.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasWriteSettingsPermission() {
        // From API 23 writing system settings needs an explicit user grant checked with canWrite;
        // earlier versions grant it at install.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state still carries the
     * latest title.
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

    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // If the menu is not built yet, progressRunning stays true so onCreateOptionsMenu can
        // start the progress later; with the item present the flag is false.
        progressRunning = (refreshItem == null);
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Always clears the flag so a recreated menu does not restart progress.
        progressRunning = false;
    }

    /**
     * Only acts when this playlist is playing. The title is fetched from the service only while
     * titleView is uncached, which is why playTrack nulls it. A poll is scheduled 1000 ms later
     * when playing.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A playing flag counts only if this activity's playlist is the one playing, so another list's
     * playback still shows the play button. Play and pause are switched so exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying) {
            playing = isPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            // Play first hands this playlist to the service, so the TRACK_INDEX extra (its current
            // index, or 0 without a playlist) refers to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // they only move the playlist's current index and redraw the list.
                if (isPlaylistPlaying()) {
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

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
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

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode counts as on
                // and turns it off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The playlist's current mode, or OFF without a playlist, moves to the next one.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast for each step.
                switch (mode) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default : {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to service and playlist, stores it under REPEAT_MODE in the audio
     * preferences, and toasts only a non-empty notification, so menu callers pass null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's, which can be different objects, then
     * stores it under PLAYLIST_MODE; a null notification skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    private static String getAnalyticsEvent() {
        String activityType = "Radio";
        // "Radio" lower-cased plus the suffix gives "radio_event".
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3364_activity_title);
    }

    /**
     * Makes index current, then plays only if the adapter yields an item there; without an adapter
     * or item nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // Set playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The playlist goes to the service before the play intent so TRACK_INDEX is read
                // against this list.
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes the next updateNowPlayingUi fetch the new title from
                // the service.
                titleView = null;
                if (! serviceBound) {
                    bindRequested = true;
                    // When unbound, the same play intent is used to bind; onServiceConnected then
                    // refreshes the UI in place of the direct call below.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update now playing UI
                    updateNowPlayingUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other type throws, and
     * callers here pass only those three.
     */
    private String getSoundTypeName(int itemType) {
        switch (itemType) {
            case RingtoneManager.TYPE_RINGTONE : {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION : {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM : {
                return getString(R.string.alarm_sound);
            }

            default : {
                throw new IllegalArgumentException("Invalid type: " + itemType);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        Context context = this;
        return themeChecker.isReachable(context, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the text colour is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set background color for playback control buttons layout
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * A colour of -1 resolves the text colour from the toolbar theme attribute, keeping the
     * previous value if that attribute does not resolve. The accent colour derives from the same
     * theme, and the play, pause and stop icons and the two labels are tinted with the text
     * colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentTextColor = textColor;

        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), textColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3364_activity_title);

        // The controls stub is inflated before the buttons are looked up, because their ids exist
        // only after inflation.
        ViewStub playbackControls = (ViewStub)findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.radio_controls);
            playbackControls.setInflatedId(View.NO_ID);
            View view = playbackControls.inflate();
            if (view == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
        }

        {
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
        }

        {
            if (stopButton == null) {
                stopButton = (ImageButton)findViewById(R.id.stop);
            }
            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }
        }

        // recyclerView is assumed present from here on; several methods use it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores state under the same keys onSaveInstanceState writes; a saved trackInfoItem
        // means a lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);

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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            // The auto-play index is read only on first creation, so a rotation does not replay
            // the launch request; missing means -1.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is requested through loadPlaylist, while
        // a fixed one is built straight from the four resource arrays and shown. If the manager is
        // busy, the result arrives later by broadcast, and only the expandable flags and progress
        // are set up here.
        if (! Radio3364_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3364_track_types, R.array.Radio3364_track_files);
            if (playlistExpandable) {
                // Display refresh menu item
                refreshNeeded = true;

                // Load playlist
                long maxAge = 24 * 60 * 60 * 1000;
                // Restoring a track-info dialog or lookup passes 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Create a playlist from current resource files
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio3364/radio_playlist_146353_130378_3364";
                builder = builder.addTracks(this, R.array.Radio3364_track_files, R.array.Radio3364_track_titles, R.array.Radio3364_track_descriptions, R.array.Radio3364_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Display list of tracks
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Activity being created for first time
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio3364_track_types, R.array.Radio3364_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio3364_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Colours come from the theme until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    private void savePlaylist() {
        // The manager's static playlist is set before startService so the SAVE action writes this
        // activity's current list to the JSON file.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.action.SAVE", null, this, Radio3364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3364_playlist.json");
        Radio3364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and item ids carry the track index, which onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // A ringtone entry also needs telephony, as decided by hasPhoneService.
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 carry no track index and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int itemType = item.getGroupId();
        switch (itemType) {
            // Sound types need WRITE_SETTINGS first; without it, the request path stores the
            // pending type and track. A disallowed entry breaks out and is still reported handled.
            case 1 : {
                if (ringtoneAllowed) {
                    if (hasWriteSettingsPermission()) {
                        setAsSoundAfterPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
            }
            break;

            case 2 : {
                if (notificationAllowed) {
                    if (hasWriteSettingsPermission()) {
                        setAsSoundAfterPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
            }
            break;

            case 3 : {
                if (alarmAllowed) {
                    if (hasWriteSettingsPermission()) {
                        setAsSoundAfterPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
            }
            break;

            case 4 : {
                // Share - open dialog so user can choose how to share
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        // Find item matching menu item used to long press
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Share text comes from the item's metadata; if empty, the generic
                            // "listening to" line with the app name is used.
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            case 6 : {
                if (playlist != null) {
                    // Find item matching menu item used to long press
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Info lookup: the item is stored and dialog 3 shown, and onPrepareDialog
                        // starts the matching lookup task.
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;

                        showDialog(3);
                    }
                }
            }
            break;

            case 11: {
                if (playlist != null) {
                    // Find item matching menu item used to long press
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                        // Download and then play track
                        int requestCode = RequestCodes.next();

                        // Create autoplay intent
                        Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", playlist.id);
                        }
                        String tag = Radio3364_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", tag);
                        String trackTitle = audioItem.title;
                        if ((trackTitle != null) && (! trackTitle.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", trackTitle);

                        {
                            // Create intent to allow AudioService to reload latest playlist
                            // when asked to start playing a track from a playlist which
                            // might be obsolete.
                            Intent playlistIntent = Radio3364_PlaylistManager.buildLoadIntent(this, "Radio3364_playlist.json");
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the load and play intents do not share one.
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        }

                        // Get pending intent which tells AudioService to try to play track after it's been downloaded
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                String url = audioItem.uri;

                                Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    // Find item matching menu item used to long press
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                        // Download track in background
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }

                        String url = audioItem.uri;

                        Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", url);
                        intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case 13: {
                // Cancelling needs the bound cache service; otherwise the case breaks and still
                // reports handled.
                if ((playlist != null) && (cacheService != null)) {
                    // Find item matching menu item used to long press
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;

            case 14 :
            case 15 : {
                // Groups 14 and 15 both simply play the long-pressed track.
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16 : {
                // Pause playback
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the long-pressed track is the current one of
                    // the playlist the service is playing.
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean isTrackPlaying = (isPlaylistPlaying && playlist.isCurrentIndex(itemId));
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case 17 : {
                // Stop playback
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean isTrackPlaying = (isPlaylistPlaying && playlist.isCurrentIndex(itemId));
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            case 18 : {
                if ((audioService != null) && (playlist != null)) {
                    // Restart: the current playing track seeks to 0 and its stored progress
                    // resets; any other track only has its stored progress reset, which needs the
                    // cache service. Then the list is redrawn.
                    boolean updated = false;
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean isTrackPlaying = (isPlaylistPlaying && playlist.isCurrentIndex(itemId));
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            case 19 : {
                if (playlist != null) {
                    // Find item matching menu item used to long press
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent when it is unbound.
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        String uri = audioItem.uri;
                        Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", uri);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;

            default : {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void setAsSoundAfterPermission(int itemType, int itemId) {
        // Storage permission comes second, after WRITE_SETTINGS; the type doubles as the request
        // code so onRequestPermissionsResult can map the answer back. Example: alarm on track 5
        // stores 3 and 5 and requests with code 3.
        pendingPermissionRequest = itemType;
        pendingPermissionItem = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first; OK requests the permission, while Cancel or
            // dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio3364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemType);
                return;
            }
        }

        // Permission has already been granted
        switch (itemType) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onRequestPermissionsResult(int itemType, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setAsSoundAfterPermission; a grant applies
        // the stored track. Any other code goes to the superclass, and the pending values are
        // cleared in every case.
        switch (itemType) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(itemType, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        switch (requestCode) {
            // 50 is the code requestWriteSettingsPermission starts the settings screen with. On
            // return the grant is re-checked and, if held, the flow continues to the storage
            // permission step.
            case 50: {
                if (hasWriteSettingsPermission()) {
                    // WRITE_SETTINGS permission granted
                    if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                        setAsSoundAfterPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    // WRITE_SETTINGS permission denied or cancelled
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            }
            break;

            default: {
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button value; back or
     * touching outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int itemType, int itemId) {
        // The pending type and track are stored first so onActivityResult can resume after the
        // settings screen returns.
        pendingPermissionRequest = itemType;
        pendingPermissionItem = itemId;

        // Display a dialog to ask the user for WRITE_SETTINGS permission to set ringtone.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the write settings screen for this app
                        Intent changeRingtoneIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen for this app rather than
                        // the general list.
                        changeRingtoneIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        startActivityForResult(changeRingtoneIntent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User canceled the dialog.
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                    break;

                    default: {
                        // User canceled the dialog.
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as lacking phone service; a missing TelephonyManager
     * is treated as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. It then hands item, folder and type to SetRingtoneService,
     * whose outcome comes back by local broadcast.
     */
    private void setAsSound(int index, int itemType) {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live stream, so unable to set as a sound
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(itemType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! hasPhoneService()) {
                        // No phone service, so a ringtone can't be set
                        if (itemType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", itemType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(itemType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; otherwise it is removed.
        if (shareInMenu) {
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

        // The refresh item stays only when refreshNeeded; if progress was requested before the
        // menu existed, it starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // Handled items skip the superclass; the two shuffle items never set handled, so they
            // also reach super, and the repeat items count as handled only with a playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.share: {
                String stream = "";

                // With an active service, the share text is the now-playing title (unless it reads
                // no_track) plus the item's public uri; otherwise it is the playlist's current
                // item text, and empty text falls back to the generic line.
                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (! trackName.equals(getString(R.string.no_track)))) {
                        stream = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null)
                            && audioItem.hasPublicUrl()) {
                        if (stream.length() > 0) {
                            stream += " ";
                        }
                        stream += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        stream = getNowPlayingText(audioItem);
                    }
                }

                if (stream.length() == 0) {
                    stream = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, stream);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding so the refreshed list reopens at
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            default: {
            }
            break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is re-read on every start so a preference change applies when the screen
        // returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The player is bound with a START intent carrying player type 3, and only if neither
        // bound nor already requested, so repeated starts do not stack bindings.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping registrations paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && ! Radio3364_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync pass is cancelled before the cache service is unbound, so it stops using the
        // service at its next item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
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

        // Cached views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A pending info lookup is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is revisited: an EXPANDED status triggers a fresh expansion,
        // and a SAVED one reloads with the one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio3364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here mirror those onCreate reads; the scroll offset is captured only
        // while the dialog shows and its scroll view exists.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;
        switch (id) {
            // Dialog 2 shows the inflated track-info view; OK or cancel clears showingTrackInfo so
            // it is not reshown after recreation.
            case 2 : {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                alertDialog = new AlertDialog.Builder(this)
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
                break;
            }

            case 3 : {
                // Dialog 3 is an indeterminate wait while info loads. Cancelling it cancels the
                // task and removes the dialog, so the next showDialog(3) builds it again and
                // onPrepareDialog starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default : {
                // allow super to handle this
                return super.onCreateDialog(id);
            }
        }
        return alertDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 : {
                // Each field fills its text view, and an empty or null value hides the heading,
                // divider and text; a missing title shows the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        {
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                            if (textView != null) {
                                String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                                textView.setText(title);
                            }
                        }

                        {
                            View line = trackInfoView.findViewById(R.id.artist_heading);
                            View divider = trackInfoView.findViewById(R.id.artist_line);
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoArtist);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View line = trackInfoView.findViewById(R.id.album_heading);
                            View divider = trackInfoView.findViewById(R.id.album_line);
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoAlbum);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View line = trackInfoView.findViewById(R.id.year_heading);
                            View divider = trackInfoView.findViewById(R.id.year_line);
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoYear);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View line = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View divider = trackInfoView.findViewById(R.id.shoutcast_line);
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoShoutcast);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View line = trackInfoView.findViewById(R.id.description_heading);
                            View divider = trackInfoView.findViewById(R.id.description_line);
                            TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoDescription);
                                    textView.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // The scroll is posted so it runs after layout has
                                        // measured the new description text.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Preparing dialog 3 starts the lookup: a live stream uses StreamInfoTask unless its
            // uri already failed, an asset uses AssetInfoTask on an opened file descriptor, and
            // any other item uses RemoteInfoTask. A null item posts a toast instead.
            case 3 : {
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            ShoutcastCallback callback = new ShoutcastCallback(this, audioItem);

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            // Show info that we already know to be bad
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        MetadataCallback callback = new MetadataCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                String dataFolder = (playlist != null) ? playlist.folder : null;
                                String assetPath;
                                // The asset path is the playlist folder joined to the uri, for
                                // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3";
                                // with no folder the uri is used alone.
                                if ((dataFolder != null) && (! "".equals(dataFolder))) {
                                    assetPath = dataFolder + "/" + uri;
                                } else {
                                    assetPath = uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // When the asset cannot be opened, lookup state is cleared and an
                                // error toast is posted through the handler.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new MissingItemRunnable(this));
                    }
                }
                break;
            }

            default: {
            }

        }
    }

    /**
     * A null url counts as not new; any other url is new unless it equals the last one whose
     * stream info failed.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && (! url.equals(lastBadHtml)));
    }

    /**
     * Posted when dialog 3 is prepared without an item; shows the no-valid-items toast.
     */
    class MissingItemRunnable implements Runnable {
        Activity activity;

        public MissingItemRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity != null) {
                Toast.makeText(activity, R.string.error_no_valid_playlist_items, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; the message names the track-info lookup and the asset
     * uri.
     */
    class AssetErrorRunnable implements Runnable {
        Activity activity;
        AudioItem audioItem;

        public AssetErrorRunnable(Activity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            if (activity != null) {
                String message = activity.getString(R.string.unable_to_load_asset,
                        activity.getString(R.string.track_info),
                        audioItem.uri);
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Receives results from the asset and remote info tasks and posts the dialog update to the
     * main thread.
     */
    class MetadataCallback implements TrackInfoTask.Listener {
        Activity weakActivity;
        AudioItem audioItem;

        public MetadataCallback(Activity activity, AudioItem audioItem) {
            this.weakActivity = activity;
            this.audioItem = audioItem;
        }

        /** The tag tasks give a file's tags and report no failure: no description and no error. */
        @Override
        public final void onTrackInfo(String title, String album, String artist, String year) {
            onResult(title, null, null);
        }

        /**
         * Clears lookup state at once, then posts to the handler. On success the progress dialog
         * closes, and empty title or description falls back to the item's own. The other fields
         * are blanked and dialog 2 is shown; on failure a load-error toast appears.
         */
        public final void onResult(final String title, final String description, final Throwable thrown) {
            infoTask = null;
            trackInfoItem = null;
            Runnable runnable;
            if (thrown == null) {
                runnable = () -> {
                    removeDialog(3);

                    Activity activity = weakActivity;
                    if (activity != null) {
                        AudioItem audioItem = this.audioItem;
                        String infoTitle = title;
                        String infoDescription = description;
                        if (infoTitle == null || infoTitle.length() == 0) {
                            infoTitle = audioItem.title;
                        }
                        if (infoDescription == null || infoDescription.length() == 0) {
                            infoDescription = audioItem.description;
                        }

                        trackInfoTitle = infoTitle;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = infoDescription;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
            } else {
                runnable = () -> {
                    removeDialog(3);

                    Activity activity = weakActivity;
                    if (activity != null) {
                        String message = activity.getString(R.string.unable_to_load_remote,
                                activity.getString(R.string.track_info),
                                audioItem.uri);
                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                };
            }

            if (handler != null) {
                handler.post(runnable);
            }
        }

    }

    /**
     * Receives stream info from StreamInfoTask and forwards it to showTrackInfo.
     */
    class ShoutcastCallback implements StreamInfoTask.Listener {
        Activity weakActivity;
        AudioItem audioItem;

        public ShoutcastCallback(Activity activity, AudioItem audioItem) {
            this.weakActivity = activity;
            this.audioItem = audioItem;
        }

        public final void onStreamInfo(ShoutcastInfo info) {
            showTrackInfo(audioItem, info);

            // A null result records this uri in lastBadHtml so the next request for it skips the
            // network.
            if (info == null) {
                Activity activity = weakActivity;
                if (activity instanceof Radio3364) {
                    Radio3364.this.lastBadHtml = audioItem.uri;
                }
            }
        }

    }

    /**
     * Clears lookup state, then on the main thread closes the progress dialog, fills the
     * track-info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity and treated like null, giving
                    // just the item title and no stream section.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title the text is the station title, a blank line, then the
                        // song. For example "Station" and "Tune" give "Station", then an empty
                        // line, then "Tune".
                        String title = ((info.getSongTitle().length() > 0) ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title);
                        trackInfoTitle = title;

                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String shoutcast = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to LOAD the JSON playlist no older than maxAge ms; the reply is
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3364.PlaylistManager.action.LOAD", null, this, Radio3364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3364_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Track index from the launch intent, -1 when none; onServiceConnected or refreshPlaylistView
     * plays it, whichever first has both playlist and service, and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share line: the title with any non-empty artist, album and year in parentheses
     * joined by ", ", then a public uri if the item has one. For example "Song" with artist "Band"
     * and year "1999" gives "Song (Band, 1999)". Without a title the uri alone is used, and the
     * result is formatted into listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Compose text to display track details
        String trackInfo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((! (title == null))
                    && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean metaDataAvailable = ((artist != null) && (artist.length() > 0))
                        || ((album != null) && (album.length() > 0))
                        || ((year != null) && (year.length() > 0));
                if (metaDataAvailable) {
                    trackInfo += title + " (";
                    boolean hasArtist = ((artist != null) && (artist.length() > 0));
                    if (hasArtist) {
                        trackInfo += artist;
                        if ((album != null) && (album.length() > 0)) {
                            trackInfo += ", " + album;

                            if ((year != null) && (year.length() > 0)) {
                                trackInfo += ", " + year;
                            }
                        } else if ((year != null) && (year.length() > 0)) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if ((album != null) && (album.length() > 0)) {
                            trackInfo += album;

                            if ((year != null) && (year.length() > 0)) {
                                trackInfo += ", " + year;
                            }
                        } else {
                            if ((year != null) && (year.length() > 0)) {
                                trackInfo += year;
                            }
                        }
                    }
                    trackInfo += ")";
                } else {
                    trackInfo += title;
                }

                if (audioItem.hasPublicUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

}
