/*
 * Lists a radio playlist and drives its playback through a bound AudioService, with
 * AudioCacheService bound alongside to keep per-track cache states in step. onCreate either builds
 * the playlist at once from resource arrays or asks Radio31708_PlaylistManager to load or expand
 * it, and the manager's answers come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver mirrors playback state into the title, time text, play/pause buttons, blink
 * timer and list rows, but only while this screen's playlist is the one the service holds. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service-driven updates happen between those two calls. Shuffle and repeat choices go to both
 * playlists and to shared preferences, and context-menu handlers cover track info dialogs,
 * sharing, downloads and a permission chain for setting a track as a system sound.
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

/**
 * Acts as its own click listener for the transport and mode buttons and as the adapter's
 * item-click and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu here. Most state lives in fields shared between the service callbacks, the
 * broadcast receivers and the menu handlers.
 */
public class Radio31708 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached with the material key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate; refreshPlaylistView scrolls it to the saved listIndex and
     * saveListPosition reads its first fully visible row back out.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it, so it is set
     * whenever onStart or onStop use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters and clears it, which keeps a second
     * onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * This screen's playlist. It can be swapped for the instance the service already holds in
     * onServiceConnected, or for the one the playlist manager publishes, which is why comparisons
     * with the service's playlist go through isSameAs rather than reference equality.
     */
    private Playlist playlist;
    /**
     * View fields are looked up lazily on first use. trackTitleView is also cleared by playTrack
     * and onStop, and updatePlaybackUi pulls the service's now-playing text only while it is null.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onServiceConnected from the binder's reference and cleared only in onDestroy; it
     * keeps its value after unbinding, so serviceBound, not this field, tells whether the binding
     * is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheLoader progressTracker;
    /**
     * A new task is started on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Null unless resetSeekBar finds an R.id.seekbar view; progressUpdater and the position
     * broadcast fall back to updating only the time text while it is null, and onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Created once by showToast and reused, with new text, for every later message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop images and the title and time text; applyToolbarColor
     * recomputes it from the toolbar theme or a swatch colour.
     */
    private int themeColor = -1 & 0xdfffffff;
    /**
     * Accent derived in applyToolbarColor from the toolbar theme colour and themeColor, and
     * written nowhere else.
     */
    private int themeColorVariant = -1 & 0xdfffffff;
    /**
     * Resolved once in onCreate through AppInfo; the share handlers use it to name the app when no
     * track text could be built.
     */
    int appNameResId = -1;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; bindPending is
     * set as soon as a bind is requested, so onStart does not bind a second time while the first
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves and onRestart reloads, and it is carried across recreation in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist; onCreate resets it to false,
     * and onServiceConnected and refreshPlaylistView clear it after consuming it.
     */
    private boolean startPlayPending;
    /**
     * Set when an instance is retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Gate both the context-menu entries and their handlers: ringtone, notification and alarm
     * start disabled, sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * onCreateOptionsMenu keeps and pins the share action when true and removes it when false.
     */
    private boolean shareVisible = true;
    /**
     * Remember which sound-set request (code 1, 2 or 3 from the context-menu groups) and which row
     * are waiting on a permission dialog or the settings screen; -1 means nothing is waiting, and
     * each exit of the chain resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity object is constructed, so posts from the info-task callbacks run
     * their dialog work on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; consumed once by whichever
     * of onServiceConnected and refreshPlaylistView first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Last text passed to showTrackTitle, kept even without a title view and saved across
     * recreation; the receivers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Refresh menu entry whose action view shows progress; null until the options menu is built,
     * and kept null when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu then starts it
     * as soon as refreshItem is found, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; set whenever the playlist is expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;

    // Track info dialog
    String trackInfoTitle;
    /**
     * The trackInfo strings are the text dialog 2 shows; showTrackInfo or the file-info listener
     * fills them, and they are saved with the instance so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; saved as a parcelable so a recreated activity knows a
     * fetch was in flight, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Read by isNewBadHtml and restored from the saved state: a live stream whose uri equals this
     * value gets the info dialog with empty stream data instead of a network fetch.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and it
     * forces an immediate playlist reload in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the info dialog's scroll view, saved in onSaveInstanceState and applied
     * again when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Binding callbacks for AudioService: the connected callback is where the service first learns
     * about this screen's playlist and where a deferred autoplay finally runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder carries a reference to the service object; audioService is null-checked
            // before every use below.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            // Refreshes title, time and buttons now that the service can be queried;
            // updatePlaybackUi does nothing unless this screen's playlist matches the service's.
            updatePlaybackUi();

            // A session that is paused when the screen reconnects resumes blinking its time
            // display, the same as a fresh Paused broadcast would.
            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds no tracks, so it adopts this playlist; it holds
                // an equal playlist, so this screen switches to the service's instance; or it
                // holds a different playlist, which is left playing untouched.
                Playlist	p = audioService.getPlaylist();
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                else
                {
                    if (playlist.isSameAs(p))
                    {
                        // Adopting the service's instance means both sides share one object, so an
                        // index change made by either is seen by the other; the adapter is
                        // repointed to that same object.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                isCacheEnabled();

                // Autoplay from the launching intent takes precedence over startPlayPending, and
                // both are cleared so the play request runs only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending)
                {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // audioService keeps its last value here; only the flag changes.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService: on connect the service is pointed at its data files
     * and a CacheSyncTask reconciles cache states for every playlist item in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The cache data files are selected and preloaded before the sync task starts reading
            // cache items from the service.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio31708_cache.dat");
            // The task reads this activity's fields directly through the activity reference, which
            // must be set before execute.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio31708.this;
            syncTask.execute();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            progressTracker = null;
            isCacheEnabled();
        }
    };

    /**
     * Builds the analytics event name from the lower-cased prefix: "Radio" becomes "radio", giving
     * "radio_event".
     */
    private static String buildEventName()
    {
        return("Radio".toLowerCase() + "_event");
    }

    // Fixed feature switches of this activity type
    private static boolean hasTimeDisplay()
    {
        return(true);
    }

    /**
     * Fixed at false for this screen, so every setAutoStart call in this class passes false.
     */
    private static boolean isCacheEnabled()
    {
        return(false);
    }

    private static boolean isSeekable()
    {
        return(false);
    }

    private static boolean showsNowPlayingText()
    {
        return(true);
    }

    /**
     * Ticks while playback is paused to flash the time text; startBlinking and stopBlinking drive
     * it from the state broadcasts and the connection callback.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle the time display while paused
            if (timeCurrentView != null)
            {
                // Applies the stored state, then flips it: starting from false, the first tick
                // hides the time text and the second shows it again.
                if (blinkState)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching stream info and showing empty stream data. Example: with lastBadHtml null,
     * any non-null uri gives true.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Once-a-second position poll that reposts itself: each run reads the service position, shows
     * it, and schedules another run only while isPlaying is true, so the chain ends on its own
     * after a pause or stop, or once audioService is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // If service not ready, stop reposting
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report; the bar receives the raw
                    // value while the text falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        showTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        showTimeText("0:00");
                    }

                    // If audio is still playing, keep updating
                    if (audioService.isPlaying())
                    {
                        // The next run is posted on whichever view this branch uses: the seek bar
                        // here, the time text in the branch below.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    hasTimeDisplay();
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        showTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        showTimeText("0:00");
                    }

                    // If audio is still playing, keep updating
                    if (audioService.isPlaying())
                    {
                        // This branch needs timeCurrentView to exist; showTimeText just above has
                        // already tried to look it up.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles results from Radio31708_PlaylistManager: a loaded or expanded playlist replaces this
     * screen's one, a missing saved copy triggers expansion, and an expand error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when a service is bound and
                // either has no playlist or holds one equal to the old screen playlist, meaning
                // the new playlist should be handed to it.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF on every load, while shuffle carries over from the old
                // playlist or, without one, from the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio31708_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new playlist's current index and playback state with the
                    // service's before it is shown; syncPlaylistWithService decides whether it is
                    // handed over there.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Writes the freshly loaded playlist back through the manager's SAVE action.
                    savePlaylist();

                    // If service is bound and playlist is current, set playlist
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekable();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays through the manager's EXPAND action.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded case but without saving here, since the expand
                // request already asked the manager to save after expanding.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio31708_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // If service is bound and playlist is current, set playlist
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // stops in either case.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws for any
                // other non-null text.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        // Only an expand failure has a spinner to stop; load and save failures
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the title, time, buttons and list rows, but only while
     * this screen's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlaylistActive())	// If playlist manager is not current, don't update title
            {
                return;
            }

            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState constant name; valueOf throws on any other
                // text and on a null extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state)
                {
                    // Preparing shows the pause button early and resets the bar and time to zero,
                    // so the previous track's position is not left on screen while the next one
                    // loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            showTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        showTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text, which
                    // therefore survives a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If the text isn't already NO_TRACK, remove the text
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            showTrackTitle("");
                        }
                        break;

                    // Playing restarts the time display and the progress poll through
                    // updatePlaybackUi, then shows pause and ends any blinking.
                    case Playing:
                        isSeekable();
                        hasTimeDisplay();
                        updatePlaybackUi();		// Show time & updates
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts flashing the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start the time display blinking
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Reached after every state case, including unknown ones, so the rows are redrawn
                // for each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates from the service; a missing extra reads as 0, and without a
                // seek bar only the text changes.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    showTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    showTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String s = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                // Three outcomes: missing or empty text shows no_track; text arriving while the
                // service is stopped blanks the title unless it already shows no_track; otherwise
                // the text is shown as sent.
                if (s != null && s.length() != 0)
                {
                    // If service is stopped, clear the displayed title
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track)))
                    {
                        s = "";
                    }
                }
                else
                {
                    s = getString(R.string.no_track);
                }
                showTrackTitle(s);
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a null message leaves the title as
                // it was.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    showTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Background reconciliation of cache states for every item in the activity's playlist; it
     * returns true when any state was changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio31708 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the activity's fields from the worker thread; the activity reference is
            // assigned by cacheConnection before execute.
            Playlist currentPlaylist = activity.playlist;
            boolean retval = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both network answers are fetched once per run and used for every item.
                boolean streamingEnabled = NetworkState.isCacheAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When this screen's playlist is the service's, the service's current item is
                    // the one compared against each row; otherwise the comparison item is
                    // AudioItem.empty().
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The item count is read once at the start, and the loop stops early when the
                    // task is cancelled, as onStop does.
                    for (int i = 0, count = activity.playlist.size(); i < count && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentFile = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A preserved item loses that mark when the cache is unavailable
                                // or its file is gone; a DOWNLOADED item becomes preserved if its
                                // file still exists, otherwise it drops back to NONE. Example: a
                                // downloaded item whose file was deleted ends as NONE and sets
                                // retval.
                                if (cacheItem.preserved)
                                {
                                    if (! (streamingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Disconnected or file has disappeared
                                        activity.audioCacheService.setPreserved(uri, false);
                                        retval = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (streamingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // Keep
                                        activity.audioCacheService.setPreserved(uri, true);
                                    }
                                    else
                                    {
                                        // File is gone
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    retval = true;
                                }

                                // Restart queued downloads, and stop items that are no longer played
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (! playlistActive || ! currentFile))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    retval = true;
                                }
                            }

                            // The service's current item gets its live state, STREAMING or PLAYING
                            // while playing and PAUSED while paused; this runs even when the cache
                            // had no ready entry for it.
                            if (playlistActive && currentFile)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    retval = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    retval = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the preserved and downloaded checks run; no
                    // item is stopped, restarted or marked as playing.
                    for (int i = 0, count = activity.playlist.size(); i < count && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.preserved)
                                {
                                    if (! (streamingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Disconnected or file has disappeared
                                        activity.audioCacheService.setPreserved(uri, false);
                                        retval = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (streamingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // Keep
                                        activity.audioCacheService.setPreserved(uri, true);
                                    }
                                    else
                                    {
                                        // File is gone
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    retval = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it from the raw Object result.
            return(new Boolean(retval));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateNeeded = (Boolean)result;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (! isCancelled() && updateNeeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * After the base class's delayed ad step, the content ad is loaded into the layout's ad slot.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the service maps the
     * name to a path and the file system is asked whether it exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return(audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists());
    }

    // Brings the given playlist in line with the one the audio service is playing, then hands it to the service
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Without a bound service, or with no new playlist, nothing is aligned or handed over.
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist skips alignment and receives the new playlist directly at
            // the end.
            Playlist currentPlaying = audioService.getPlaylist();
            if (currentPlaying != null)
            {
                Playlist.prepare();
                // When the service's playlist already matches the screen's playlist the index is
                // left alone; otherwise alignment happens only if the service holds a playlist
                // equal to the new one, and any other playlist returns early without handing
                // anything over.
                if (! currentPlaying.matches(playlist))
                {
                    if (! currentPlaying.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's index when the same item sits at that index in the new
                    // list, otherwise searches by item and then by uri. Example: the service plays
                    // index 4, but the new list has that track at 2, so indexOf returns 2.
                    int index = currentPlaying.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied in whenever it has a playlist, even when
                // the index was left alone.
                newPlaylist.state = audioService.getState();
            }
            // Reached both when the service had no playlist and after alignment; the early return
            // above is the only path that skips the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the timer and forces the text visible, since the last tick may have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            // Keep the time display visible
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar lazily, then zeroes the bar if there is one and always resets the
     * text; used when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        showTimeText("0:00");
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, which can be the same
     * object after onServiceConnected, stores its name under PLAYLIST_MODE and shows the optional
     * status text.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant's name, for example SHUFFLE or SEQUENTIAL.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * Unlike shuffle, the service receives repeat through setRepeatMode rather than a field on its
     * playlist; the mode name is stored under REPEAT_MODE in the same preferences file.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * Shows pause when btnState is true and this screen's playlist is the service's, and play
     * otherwise, so when both buttons exist exactly one is visible. Example: the service plays
     * another screen's playlist, so active is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean btnState)
    {
        boolean	active = btnState && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (active)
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
     * Lazy lookup of the time view; with no such view in the layout the text is silently dropped.
     */
    private void showTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Records the text in statusText even when there is no title view, so it is saved with the
     * instance and can later be compared with no_track.
     */
    private void showTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Publishes a trackless playlist description to the manager, then asks it to expand the four
     * resource arrays into tracks and save the result to the JSON file; the refresh spinner runs
     * until the receiver's expanded or error branch stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio31708_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio31708/radio_playlist_146353_130378_31708";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        // The id is the class name, the same id onCreate gives a directly built playlist.
        builder.id = getClass().getName();

        // Set before startService; the receiver later reads the result back through
        // getCurrentPlaylist.
        Radio31708_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31708_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31708_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31708_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31708_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31708_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row, then runs any pending
     * autoplay; it returns at once if onCreate has not found the list view. The adapter is created
     * on the first call and repointed on later ones.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)	// If view isn't available, ignore
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            int textViewId = R.layout.audio_list_row_radio31708;

            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, textViewId));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by saveListPosition in onPause; 0 when it was never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If playback was requested on start
        if (playlist != null && audioService != null)
        {
            // Autoplay starts a track only when the service is stopped, or paused on a different
            // playlist; a session paused on this same playlist is left for the user to resume.
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0)
            {
                Playlist currentPlaying = audioService.getPlaylist();
                boolean playlistSame = playlist.isSameAs(currentPlaying);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && ! playlistSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlayPending)
            {
                Playlist currentPlaying = audioService.getPlaylist();
                boolean playlistSame = playlist.isSameAs(currentPlaying);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && ! playlistSame))
                {
                    playTrack(0);
                }
            }

            // Cleared even when nothing was played, so the request is not retried on a later
            // refresh.
            startPlayPending = false;
        }
    }

    /**
     * Shared file for shuffle and repeat modes, separate from the activity's own preferences that
     * hold listIndex and playerState.
     */
    private SharedPreferences getAppPreferences()
    {
        return(getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE));
    }

    /**
     * The mode comes from this screen's playlist, then the service, and is SEQUENTIAL when
     * neither is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null)
        {
            if (playlist != null)
            {
                return(playlist.shuffleMode);
            }

            if (audioService != null)
            {
                return(audioService.getShuffleMode());
            }

            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return(shuffle);
    }

    /**
     * Null or empty text shows nothing; the toast is created once with blank text and then given
     * each new message before it is shown.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "" , Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index, in the activity's private preferences.
     */
    private void saveListPosition()
    {
        // Save the current position
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        // playlist.state must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only with a service whose playlist equals this screen's
     * by isSameAs.
     */
    private boolean isPlaylistActive()
    {
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks it to save to the JSON
     * file named in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.action.SAVE",
                null,
                this,
                Radio31708_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31708_playlist.json");

        Radio31708_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores dialog, title and menu
     * state, then either builds the playlist from resource arrays or asks the manager to load an
     * expandable one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31708_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)	// Inflate the radio controls
            {
                // If not found, hide viewStub
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; it is used without a null check here, in
        // playTrack and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Track info counts as pending when the dialog was showing or an item was still being
            // fetched; this decides how old a saved playlist may be when loading it below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key is spelled exactly as onSaveInstanceState writes it; the two must change
            // together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
                showTrackTitle(statusText);
            }

            // Refresh-menu state is restored so the spinner reappears once onCreateOptionsMenu
            // finds refreshItem.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent	i = getIntent();
        // Autoplay is read from the intent only on a fresh start, so a recreation after rotation
        // does not replay the track.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // When the manager is idle, the screen chooses between an expandable playlist loaded
        // through the manager and a fixed one built here; when it is busy, the playlist arrives
        // later through its broadcasts.
        if (! Radio31708_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31708_track_types, R.array.Radio31708_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload right away while track info is shown or pending, otherwise allow a day-old copy
                loadPlaylist(! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Fixed playlist: built synchronously from the four resource arrays and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31708/radio_playlist_146353_130378_31708";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio31708_track_files,
                        R.array.Radio31708_track_titles,
                        R.array.Radio31708_track_descriptions,
                        R.array.Radio31708_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the restored flags are kept; on a fresh start they are computed
            // here even though the manager is still working.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio31708_track_types, R.array.Radio31708_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If loading, show progress wheel
            if (Radio31708_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme rather than from a
        // swatch.
        applyToolbarColor(-1);
    }

    /**
     * Binds both services unless already bound or pending, registers each receiver once, and
     * refreshes the playback UI from a service that is already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (! serviceBound && ! bindPending)
        {
            bindPending = true;
            // The START action and player type 3 travel in the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent startIntent = new Intent(
                    "com.mivorio.dev130378.app146353.audio.action.START",
                    null,
                    Radio31708.this,
                    AudioService.class);

            startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (! cacheBound)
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
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the binding has not completed yet, so this returns without effect and
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Syncs title, time, polling and buttons with the service, but only while this screen's
     * playlist is the service's; for another screen's playlist the UI is left untouched.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.isActive())	// If playing or paused
            {
                // The service's title is pulled only after trackTitleView was cleared, as
                // playTrack and onStop do; otherwise the broadcasts keep the title current.
                if (trackTitleView == null)
                {
                    showTrackTitle(audioService.getNowPlayingText());
                }

                int	position = audioService.getPosition();
                showTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // If audio is still playing, keep the UI updated
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Starts progressUpdater one second later; it keeps reposting itself while the
                    // service is playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                showTimeText("0:00");
            }

            // Buttons follow isPlaying, so a paused or stopped service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise the request is recorded so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and drops any deferred start request in every case.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * From API 23 writing system settings needs a special grant checked with
     * Settings.System.canWrite; earlier levels need no runtime grant, so true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return(Settings.System.canWrite(this));
        }
        else
        {
            return(true);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only a manager reporting PHONE_TYPE_NONE
     * gives false, which blocks setting a ringtone in applySoundSet and hides the ringtone menu
     * entry.
     */
    private boolean hasTelephony()
    {
        boolean retval = false;

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null)
        {
            retval = true;
        }
        else if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            retval = true;
        }

        return(retval);
    }

    /**
     * Moves the playlist to the index, gives the service this playlist and asks it to play that
     * index through its play action; with no service or no adapter row nothing plays, but the
     * playlist's index has still moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autostart is off because this explicit play intent is what starts playback.
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio31708.this,
                    audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Reset so the title is refreshed from the service
            trackTitleView = null;

            // If the binding is not up yet, the play intent is also used to bind so
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (! serviceBound)
            {
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the sound-type values 1, 2 and 4 to display names and throws for anything else, so
     * callers must pass applySoundSet's type, never the permission code 3.
     */
    private String soundTypeName(int soundPermission)
    {
        int typeId = 0;

        switch (soundPermission)
        {
            case 1:
                typeId = R.string.ringtone;
                break;

            case 2:
                typeId = R.string.notification_sound;
                break;

            case 4:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundPermission);
        }

        return(getString(typeId));
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * With -1 the tint becomes the contrast colour of the toolbar theme, keeping the previous tint
     * when no theme attribute resolves; any other value is used directly. The variant is then
     * recomputed from the theme, and the tint is applied to the transport buttons and both text
     * views.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else
        {
            themeColor = swatchColor;
        }

        themeColorVariant = themeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            themeColorVariant = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeId), themeColor);
        }
        // Set the buttons to complementary-colored images
        ImageView	button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(themeColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAge in milliseconds limits how old the
     * saved copy may be, for example 86400000 ms is 24 hours. Results arrive as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long	maxAge)
    {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app146353.Radio31708.PlaylistManager.action.LOAD",
                null,
                this,
                Radio31708_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31708_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Fills the track info fields for a stream and shows the track info dialog
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        // Clear these before calling handler so they are in the right state
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem audioItem = item;
            final ShoutcastInfo scInfo = shoutcastInfo;
            // Dialog work is posted to the handler so it runs on the handler's thread whatever
            // thread the stream-info callback used.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog will be cancelled automatically when removeDialog is called
                    removeDialog(3);

                    String shoutcast = "";

                    // Compared by reference with ShoutcastInfo.empty(), the value onPrepareDialog
                    // passes for a uri equal to lastBadHtml; that case shows only the item's title
                    // and description.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty())
                    {
                        String	newLine = System.getProperty("line.separator");

                        if (scInfo.getSongTitle().length() > 0)
                        {
                            // When the stream reports a song, the title becomes the station title,
                            // a blank line and the song title.
                            trackInfoTitle = audioItem.title + newLine + newLine + scInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status is shown as online, followed by the listener counts,
                        // peak, maximum and bitrate, one per line.
                        if (scInfo.status != 0)
                        {
                            shoutcast = getString(R.string.metadata_status_online) + newLine;
                        }
                        else
                        {
                            shoutcast = getString(R.string.metadata_status_offline) + newLine;
                        }
                        shoutcast += (getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + newLine)
                                +  getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + newLine
                                +  getString(R.string.metadata_max_listeners, scInfo.maxListeners) + newLine
                                +  getString(R.string.metadata_bitrate, scInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package;
     * onActivityResult with code 50 resumes the chain if access was granted, and Cancel or back
     * clears the pending values.
     */
    private void requestWriteSettings(final int permissionCode, final int itemIndex)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the sound-set chain, which needs external-storage write permission. When it
     * is missing, it is requested, after an explanation if the system asks for one, and
     * onRequestPermissionsResult finishes; when granted, codes 1, 2 and 3 map to sound types 1, 2
     * and 4 and are applied at once.
     */
    private void requestSoundSet(final int permissionCode, final int itemIndex)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again after it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission code doubles as the request code, so
                                        // onRequestPermissionsResult's cases 1 to 3 line up with
                                        // it.
                                        ActivityCompat.requestPermissions(Radio31708.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
        else
        {
            // Permission already granted
            switch (permissionCode)
            {
                case 1:
                    applySoundSet(itemIndex, 1);
                    break;

                case 2:
                    applySoundSet(itemIndex, 2);
                    break;

                // Code 3 becomes sound type 4: the codes follow the context-menu groups 1 to 3,
                // while the types are the values soundTypeName accepts.
                case 3:
                    applySoundSet(itemIndex, 4);
                    break;

                default:
                    break;
            }

            // The request was handled here, so nothing is left waiting.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row; live streams cannot be set, and
     * a ringtone (type 1) also needs telephony. When every check passes, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void applySoundSet(int itemIndex, int soundType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else if (item.type.isLiveStream())
                {
                    String typeName = soundTypeName(soundType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
                else if (! hasTelephony()
                        && soundType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                }
            }
        }
        else
        {
            String typeName = soundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the uri when
     * the item has a public URL, uses the uri alone when there is no title, and wraps the result
     * in the listening_to string. Example: title T with artist A and year Y, no album, gives "T
     * (A, Y)".
     */
    private String describeItem(AudioItem item)
    {
        String	description = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    description = item.title + " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        description += year;
                    }

                    description += ")";
                }
                else
                {
                    description += item.title;
                }

                if (item.hasPublicUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                String streamName = item.uri;
                if (streamName != null && streamName.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // Wrapped even when empty, for example for an item with neither title nor uri.
        description = getString(R.string.listening_to, description);

        return(description);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Radio31708_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Layout holding the ids onCreate looks up, such as the controls stub, the list and the ad
     * slot.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative positions from the adapter are ignored; any other tapped row is played.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        buildEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Saves the scroll row and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Writes the track info dialog, refresh menu and title state under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
     * This callback is called only when there is a saved instance that is previously saved by using
     * onSaveInstanceState(). We restore some state in onCreate() while we can optionally restore
     * other state here, possibly usable after onStart() has completed.
     * The savedInstanceState Bundle is same as the one used in onCreate().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Radio31708_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again and updatePlaybackUi fetches the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels an info fetch that is still running before the activity goes away, and clears the
     * item and service references.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dispatches the transport and mode buttons by view id; prev and next go to the service only
     * when it plays this playlist, otherwise they just move this playlist's cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View	v)
    {
        if (v != null)
        {
            int	viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over this screen's playlist first, then asks the service to play
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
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
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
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
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, which reads this
                // playlist's mode first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap moves the playlist's current repeat mode on to the next one.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows its own
                // message.
                switch (repeat)
                {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        applyRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Each entry carries the row as item id and the action as group id, which
     * onContextItemSelected reads back. Group 6 (track info) needs a non-null item; groups 1 to 3
     * depend on their allow flags, group 1 also on telephony, and group 4 on shareAllowed.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null
                && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps or removes the share and refresh entries and captures refreshItem, then starts the
     * spinner if a start was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * The item id is the list row and the group id picks the action: 1 to 3 start the sound-set
     * chain, 4 shares, 6 opens the track info progress dialog, and 11 to 19 handle downloads,
     * playback and cached files for that row. Unknown groups and a -1 id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem item = null;

        Intent intent = null;
        int position = -1;

        position = menuItem.getItemId();
        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                    // Settings write access is checked first; requestWriteSettings comes back
                    // through onActivityResult and then continues into requestSoundSet.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSet(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSet(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSet(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            item = playlist.getItem(position);
                            if (item != null)
                            {
                                String	shareText = describeItem(item);
                                if (shareText.length() == 0)    // If station name is unknown, use id
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            // Dialog 3's prepare step reads pendingItem to choose the fetch, so it
                            // is set before showDialog.
                            pendingItem = item;
                            // Show progress while we're waiting to get the info
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
                        {
                            // Fresh request codes keep each download's play PendingIntent apart
                            // from earlier ones, since PendingIntent matching ignores extras such
                            // as TRACK_INDEX.
                            int	requestId = RequestCodes.next();

                            // After the file is downloaded, playback is started with this intent
                            Playlist p = playlist;
                            String title = item.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev130378.app146353.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);

                            if (p != null)
                            {
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", p.id);
                            }

                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31708_PlaylistManager.getPrefix());

                            if (title != null && ! title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent for the manager's load
                            // intent on the same JSON file.
                            Intent loadIntent = Radio31708_PlaylistManager.createLoadIntent(this, "Radio31708_playlist.json");

                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service queues the download directly; otherwise
                                // the same request goes out as a DOWNLOAD intent carrying the
                                // autoplay PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.queueDownload(
                                            item.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                }
                                else
                                {
                                    intent = new Intent(
                                            "com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra(
                                            "com.mivorio.dev130378.app146353.extra.FROM_URI",
                                            item.uri);

                                    intent.putExtra(
                                            "com.mivorio.dev130378.app146353.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns early, with the menu action counted as handled and no
                                // analytics call.
                                return(true);
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay, for downloadable non-live items only.
                case 12:
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.mivorio.dev130378.app146353.extra.FROM_URI",
                                        item.uri);

                                intent.putExtra(
                                        "com.mivorio.dev130378.app146353.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop (groups 16 and 17) act only when the row is the service's
                    // current track in this playlist; other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean	isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Radio31708.this,
                                    audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean	isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Radio31708.this,
                                    audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                // Rewind: the current track seeks to 0 and its cache progress is reset; any other
                // row only has its cache progress reset, which needs the cache service. Rows are
                // redrawn when anything was reset.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean	resetProgress = false;

                        boolean	isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            resetProgress = true;
                        }
                        else
                        {
                            // Don't need to stop
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                resetProgress = true;
                            }
                        }

                        if (resetProgress)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.mivorio.dev130378.app146353.extra.FROM_URI",
                                        item.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return(super.onContextItemSelected(menuItem));
            }
        }
        else
        {
            return(super.onContextItemSelected(menuItem));
        }

        return(true);
    }

    /**
     * Handles refresh, share, stop and mode entries; the shuffle entries leave result false, so
     * the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean	result = false;
        Playlist	pl = null;

        switch (id)
        {
            case R.id.refresh:
                // The row is saved so the rebuilt list scrolls back to it in refreshPlaylistView.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
                pl = playlist;
                if (pl != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                pl = playlist;
                if (pl != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                pl = playlist;
                if (pl != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.share:
            {
                String shareText = "";

                // Share text prefers the service's now-playing title, skipping the no_track text,
                // plus a public uri; with an idle service it describes this playlist's current
                // item; when both give nothing it names the app.
                if (audioService != null && audioService.isActive())	// also when paused
                {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if (currentTrackTitle != null && currentTrackTitle.length() > 0)
                    {
                        if (! currentTrackTitle.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, currentTrackTitle);
                        }
                    }

                    AudioItem	currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasPublicUrl())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)	// If we still don't have text, use the station name
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio31708.this,
                            audioService.getClass());

                    startService(serviceIntent);
                }

                result = true;
                break;

            default:
                break;
        }

        if (! result)
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
        }

        return(result);
    }

    /**
     * Dialog 2 fills the info view from the trackInfo fields, hiding each heading, line and text
     * group whose value is empty; dialog 3 starts the fetch that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:	// Show track title, artist, album
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, once the text's height
                                // is known.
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:	// Get track info
            {
                // Captured as final for the callbacks below, because pendingItem itself may be
                // cleared before they run.
                final AudioItem audioItem = pendingItem;

                if (audioItem == null)	// If the item disappeared, just close the progress dialog
                {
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
                else if (audioItem.type.isLiveStream())
                {
                    // A live stream fetches stream data unless its uri equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream data.
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    // Shared by the asset and remote readers: it clears the fetch state, then
                    // posts the switch from dialog 3 to dialog 2 with the read tags.
                    TrackInfoTask.Listener fileInfoListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year)
                        {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                        infoTask = assetTask;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder; for example folder tracks and uri a.mp3 give tracks/a.mp3.
                            String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ioe)
                        {
                            // Opening the asset failed, so the fetch is cleared and the progress
                            // dialog closes without any info dialog.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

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
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(fileInfoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Dialog 2 is the info view, whose OK or cancel clears showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:	// Show track title, artist, album
                LayoutInflater factory = LayoutInflater.from(Radio31708.this);
                // Kept in the field so onPrepareDialog and onSaveInstanceState reach the same
                // view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return(new AlertDialog.Builder(Radio31708.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create());

            case 3:	// Get track info
                final ProgressDialog progressDialog = new ProgressDialog(Radio31708.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only a running task is cancelled and cleared; with no task, cancelling
                        // just dismisses the dialog and pendingItem is kept.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return(progressDialog);
        }

        return(super.onCreateDialog(id));
    }

    /**
     * Request codes 1 to 3 are the sound-set codes from requestSoundSet, mapped on a grant to
     * sound types 1, 2 and 4; an empty result array means the request was cancelled. The pending
     * values are cleared after every result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySoundSet(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySoundSet(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySoundSet(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen: with access granted and a request waiting,
     * the chain continues into requestSoundSet; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1
                        && pendingTrackIndex != -1)
                {
                    requestSoundSet(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return from the background an expandable playlist is refreshed: expanded again when the
     * manager's status is EXPANDED, reloaded if older than a day when it is SAVED, and left alone
     * for any other status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio31708_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Reload if older than 1 day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A swatch other than -1 colours the controls bar background; the guide colour then retints
     * the controls, with -1 falling back to the theme inside applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarStatusBackgroundColor, int toolbarGuideBackgroundColor)
    {
        if (toolbarStatusBackgroundColor != -1)
        {
            toolbarColor = toolbarStatusBackgroundColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null)
            {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarGuideBackgroundColor);
    }
}
