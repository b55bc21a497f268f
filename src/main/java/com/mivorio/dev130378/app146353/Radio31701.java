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
 * The activity is its own click handler for the play, pause and stop buttons and for the prev,
 * next, shuffle and repeat indicators, and it receives row clicks and context-menu creation from
 * PlaylistAdapter.
 */
public class Radio31701 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one instance serves every Radio31701; it is read only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static boolean trackInfoEnabled = true;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    private int swatchColor; // base color used for control panel
    /**
     * These two fields carry the chosen sound type and list row across the asynchronous confirm
     * dialog, system settings screen and permission prompt; -1 in both means nothing is pending,
     * and each path that finishes or abandons a request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Replaced in every onStart with the value from PodcastPreferences; STREAM applies only before
     * the first onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while info is fetched; when the fetch finishes it is removed and
     * DIALOG_TRACK_INFO is shown in its place.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes are passed to ActivityCompat.requestPermissions and return in
     * onRequestPermissionsResult, and ensureStoragePermission also switches on them to pick the
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    // Audio service
    private AudioService audioService;
    // Receives broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    // Receives broadcasts from the ringtone service
    private SetRingtoneReceiver ringtoneReceiver;
    // Receives broadcasts from the playlist service
    private PlaylistManagerReceiver playlistReceiver;
    // LocalBroadcastManager for receiving intents from our service(s)
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on first use and then reused, so a new message replaces the text of the visible
     * toast instead of queuing another toast behind it.
     */
    private Toast toast = null;

    // State of app-bar items
    private int foregroundColor = (int) 0xdfffffff; // Toolbar foreground (text and icons)
    /**
     * Set by applyToolbarColor: it starts equal to foregroundColor and is replaced by the toolbar
     * theme's accent color when that theme attribute resolves.
     */
    private int toolbarTint = (int) 0xdfffffff; // Foreground color with tint applied

    // Service binding
    private boolean cacheServiceBound = false;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService call
     * while one is already in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Features
    private boolean ringtonesEnabled = false; // settable ringtones
    private boolean notificationSoundsEnabled = false; // settable notification sounds
    private boolean alarmSoundsEnabled = false; // settable alarm sounds
    private boolean sharingEnabled = true; // sharing allowed
    private boolean shareButtonShown = true; // show share button
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onCreate loads or builds, whether onStop saves and whether onRestart reloads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false; onServiceConnected and updateAdapter consume it, playing track
     * 0 and then clearing it.
     */
    private boolean autoPlayPending; // Start playing the first track when a playlist is ready

    // State of app-bar items
    private boolean startProgressWhenReady; // True if app-bar progress spinner should be shown (but isn't)
    private boolean needRefreshAction;  // True if app-bar refresh button should be shown

    // Cache management
    private final Handler handler = new Handler();
    /**
     * Set only while the cache service is bound, so code that runs after onStop sees the last
     * bound instance rather than null.
     */
    private AudioCacheService cacheService;
    /**
     * A new CacheSyncTask starts on each cache-service connection and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheInfo;

    // UI elements
    protected RecyclerView recyclerView; // List of tracks
    protected LinearLayoutManager layoutManager; // Manages track list scrolling
    private MenuItem refreshItem; // App-bar refresh button
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton; // Play button
    private ImageButton pauseButton; // Pause button
    private ImageButton stopButton; // Stop button
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view to keep the scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo; // True if track-info dialog is being displayed
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog is up, and it
     * is saved as a Parcelable so that a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info fetch returned null; isNewHtml compares against it so
     * that stream is not queried again, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to showTrackInfoText, stored even when the title view is absent; the
     * Stopped and now-playing handlers compare it with the no_track string before they blank the
     * title.
     */
    private String statusText;

    /**
     * onPause sets it back to false.
     */
    private boolean retainingInstance; // Set to true if onRetainCustomNonConfigurationInstance is called

    // Saved instance state
    int trackInfoScrollY; // Scroll position of the track-info dialog content view
    String trackInfoTitle; // Title shown in the track-info dialog
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast; // Shoutcast metadata
    String trackInfoDescription; // Track description

    private Playlist playlist; // The track list

    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; whichever
     * of onServiceConnected and updateAdapter first has both a playlist and a service consumes it
     * once.
     */
    private int autoPlayTrack = -1;

    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind completes; the binder exposes the service through serviceReference,
        // and the UI is refreshed and re-blinked before the playlists are reconciled.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established,
            // giving us the service object we can use to interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();

            // If playback is paused, start UI blink
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists: when the service already holds a non-empty playlist
            // with the same identity, the activity adopts the service's instance so both share one
            // current index and state; when the service holds none or an empty one, it receives
            // ours; a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As at each other place this class hands a playlist to the service,
                        // playerType is set to 3.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A specific track requested by the launching intent wins over the pending
                // first-track start, and both markers are cleared so a later reconnect does not
                // start playback again; unlike updateAdapter, this path does not check the
                // service's playback state first.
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
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection the cache service is pointed at its shared data file and preloads this
        // activity's own cache file, and then a fresh CacheSyncTask reconciles the cache state of
        // every playlist item.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio31701_cache.dat");
            cacheTask = new CacheSyncTask(Radio31701.this);
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };

    // Blink state
    private boolean blinkOn = false;

    // Blinks control UI when playing is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible, and stopBlink forces it
        // back to VISIBLE so a pause never leaves it hidden.
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Name to identify this activity in analytics events
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    // Context menu group IDs
    private static final int CXT_RINGTONE = 1;
    /**
     * Group IDs choose the action in onContextItemSelected, while each menu item's ID carries the
     * list row; onCreateContextMenu adds only the track-info, ringtone, notification, alarm and
     * share groups, and the others are handled whenever a menu supplies them.
     */
    private static final int CXT_NOTIFICATION = 2;
    private static final int CXT_ALARM = 3;
    private static final int CXT_SHARE = 4;
    private static final int CXT_TRACK_INFO = 6;
    private static final int CXT_PLAY_WHEN_CACHED = 11;
    private static final int CXT_DOWNLOAD = 12;
    private static final int CXT_CANCEL_DOWNLOAD = 13;
    private static final int CXT_PLAY = 14;
    private static final int CXT_PLAY_NOW = 15;
    private static final int CXT_PAUSE = 16;
    private static final int CXT_STOP = 17;
    private static final int CXT_RESET_POSITION = 18;
    private static final int CXT_DELETE = 19;

    /**
     * Precedence is the activity's playlist first, then the service's shuffle mode, and SEQUENTIAL
     * only when both are null.
     */
    private Playlist.ShuffleMode currentPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Fixed to OFF, so every playlist loaded or expanded by PlaylistManagerReceiver starts with
     * repeat off whatever REPEAT_MODE was saved.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Private preferences file that setRepeatMode and setPlaylistMode write their mode names into.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds share text as the title followed by the present fields in parentheses, for example
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", while album plus
     * year gives "Song (Album, 1999)"; the result is always wrapped in the listening_to string, so
     * even a null item yields that string with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    description = trackTitle + " (";
                    if (haveArtist) {
                        description += trackArtist;
                        if (haveAlbum) {
                            description += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            description += ", " + trackYear;
                        }
                    } else {
                        if (haveAlbum) {
                            description += trackAlbum;
                            if (haveYear) {
                                description += ", " + trackYear;
                            }
                        } else if (haveYear) {
                            description += trackYear;
                        }
                    }
                    description += ")";
                } else {
                    description = trackTitle;
                }
                // The URI is appended only when the item reports a public URL; in this branch the
                // title has already made the description non-empty, so a space always separates
                // them.
                if (item.hasPublicUrl()) {
                    description += (description.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                // With no title the raw URI becomes the description, and the public-URL check is
                // skipped.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request code and row first, because the dialog callbacks and
     * onRequestPermissionsResult read them back later; if storage permission is already granted
     * the sound is set at once, otherwise the system prompt is shown, preceded by a confirm dialog
     * when Android asks for a rationale.
     */
    private void ensureStoragePermission(int requestCode, int itemPosition) {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // A rationale means the user denied the permission earlier, so the confirm dialog
            // explains the request before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The callback reads permissionRequestCode from the field because it runs
                        // after this method returns; OK forwards it to the system prompt, while
                        // Cancel or any other button abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio31701.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The permission is already held, so the code maps straight to a RingtoneManager type;
            // unknown codes do nothing, and the pending state is cleared either way.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    // =========================================================================
    // Receivers
    // =========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Every broadcast is ignored unless the service's playlist has the same identity as this
         * activity's, so playback started by another screen never changes this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to hold an exact PlaybackState constant name, so a
                // missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the service's now-playing text is shown, the pause
                    // button replaces the play button, blinking stops, and the seek bar and time
                    // go back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            showTrackInfoText(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        // Stop blink
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // refreshPlaybackUi also restarts progressTicker, which stops reposting itself
                    // while nothing is playing.
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);

                        // Stop blink
                        stopBlink();
                        break;
                    }

                    // Paused shows the play button and blinks the time text until the next state
                    // change.
                    case Paused: {
                        updateControls(false);

                        // Start blink
                        startBlink();
                        break;
                    }

                    // On stop the title is blanked unless it already shows the no_track message,
                    // so that message stays visible.
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        // Stop blink
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackInfoText("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // After any state change every row is redrawn so the per-row playing indicators
                // match; recyclerView is assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                // One position value drives both the seek bar and the formatted time, and the time
                // text is still updated when no seek bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track message; while the service is stopped a
                // non-empty text is blanked unless the title currently shows no_track.
                String playingTrack = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                if (playingTrack == null || playingTrack.length() == 0) {
                    playingTrack = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingTrack = "";
                    }
                }
                showTrackInfoText(playingTrack);
            } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                // Error messages go to the title area; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackInfoText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * Handles the playlist manager's load, expand and error results; each successful result
         * replaces the activity's playlist and pushes it to the adapter and service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replace is computed before the playlist field changes, so it compares the
                // service's playlist with the old one: the service takes the new playlist if it
                // has none or was playing this same playlist.
                boolean replace = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                // The repeat and shuffle modes are also read before the swap, so the loaded
                // playlist keeps the current shuffle mode and always gets repeat OFF.
                Playlist loaded = Radio31701_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // Preserve active playback mode if possible
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateAdapter();

                    // The loaded playlist is written straight back through savePlaylist, which
                    // also makes it the manager's current playlist.
                    savePlaylist();

                    // syncPlaylist has already handed the playlist to any service that exists, so
                    // this repeats the hand-over only in the replace case.
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // If playback is paused, start UI blink
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there isn't a saved playlist, expand the playlist instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the audio service isn't running, or it's playing the current playlist, replace
                // the service's playlist with this one
                boolean replace = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Expansion runs through the same swap as a load, but without an explicit save
                // here, because expandPlaylist requested SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                Playlist loaded = Radio31701_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // Preserve active playback mode if possible
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    updateAdapter();

                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when no playlist was produced, so a failed
                // expansion still ends the progress display.
                hideRefresh();
            } else if ("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs STATUS to hold an exact PlaylistStatus name; only ERROR_EXPANDING
                // changes the UI, and it does so by stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        /**
         * Both ringtone-service results are received but produce no UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String analyticsEvent() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    // =========================================================================
    // Timed events (blink, ticker)
    // =========================================================================

    private Runnable progressTicker = new Runnable() {
        // Polls the service position once; it reposts itself one second later only while the
        // service is playing, so it stops on its own after a pause or stop, and a position of -1
        // shows as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Posting through the seek bar or the time view ties the next tick to that
                    // view's handler.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // =========================================================================
    // Playlist support
    // =========================================================================

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager service to load the saved JSON playlist and passes the maximum age for
        // it to apply; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and callers pass 86400000 (one day) or 0.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.action.LOAD", null, this,
                Radio31701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31701_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays; the result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio31701_PlaylistManager.class);
        // An empty playlist carrying the path, expand mode, current shuffle mode and this class
        // name as id is set as the manager's current playlist before the service starts, so the
        // service expands into that shell.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio31701" + "/" + "radio_playlist_146353_130378_31701";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio31701_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource IDs name parallel arrays, so entry N of each array describes track N.
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31701_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31701_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio31701_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio31701_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31701_playlist.json");
        // Asks the manager to save after expanding, so PLAYLIST_EXPANDED needs no save of its own.
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Applies the mode to the service and to the local playlist, persists its name, and shows the
     * toast only for a non-empty message: menu callers pass null, while the indicator button
     * passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously and blocks until the value is stored.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist; after
     * onServiceConnected has adopted the service's instance these may be the same object.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // The service's own playlist object is changed directly, so the new mode takes effect
            // there without calling setPlaylist.
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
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
     * The manager reads the playlist from its static current playlist rather than from the intent,
     * so setCurrentPlaylist runs before the asynchronous SAVE starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.action.SAVE", null, this,
                Radio31701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31701_playlist.json");
        Radio31701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncPlaylist(Playlist newPlaylist) {
        // Only a service that already has a playlist gets the current track carried over; when it
        // has none, the new playlist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This compares with the playlist field, which the receivers have already set to
                // newPlaylist; a service playlist with a different identity makes the method
                // return before the hand-over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried into the new list: first by the same
                    // index if the item there matches, otherwise by searching for the item and
                    // then for its URI; for example, service item X at index 2 that now sits at
                    // index 4 moves the current index to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same Playing, Paused or
                // Stopped state that the service has.
                newPlaylist.state = audioService.getState();
            }
            // Reached whenever both the service and newPlaylist are non-null, unless the identity
            // check above returned early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // =========================================================================
    // UI management
    // =========================================================================

    private void applyToolbarColor(int color) {
        // -1 means take the text color of the toolbar theme; when that theme attribute does not
        // resolve, the previous foregroundColor is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.foregroundColor = color;
        }
        // The tint falls back to the plain foreground color when no toolbar theme resolves.
        this.toolbarTint = this.foregroundColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.foregroundColor);
        }
        // The play, pause and stop icons are recolored with SRC_IN, which keeps each icon's shape
        // and replaces its color, and the title and time text take the same foreground color.
        ImageView buttonImage = (ImageView) this.findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) this.findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.foregroundColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.foregroundColor);
        }
        buttonImage = (ImageView) this.findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the row holds an item, the
     * item is not a live stream, and the device has telephony when the type is a ringtone; each
     * failure shows a long toast and nothing is started.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        String sdState = android.os.Environment.getExternalStorageState();
        if (!android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
            }
            if (item != null) {
                // Live streams have no fixed file, so they cannot become a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // A device without telephony can still get notification and alarm sounds, but
                    // not a ringtone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, its playlist folder and the
                        // RingtoneManager type, and it reports back through RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending code and row, then explains the request; OK opens the system
     * write-settings page for this package, and onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemPosition) {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // That page returns through onActivityResult with
                        // ACTIVITY_REQUEST_WRITE_SETTINGS whatever the user chose, so the grant is
                        // checked again there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Works only while the service plays this playlist; it shows the position, restarts the ticker
     * when playing, and sets the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // titleText is null after onStop or playTrack, so this re-reads the now-playing
                // text once, and showTrackInfoText looks the view up again.
                if (titleText == null) {
                    showTrackInfoText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // Another ticker may already be queued from an earlier call; every tick reposts
                // only while playing.
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Moves the local cursor, hands the whole playlist to the service, and sends a play request
     * with the row index; the first call after onStop also binds the service.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        // The item is looked up through the adapter, so nothing plays before updateAdapter has
        // attached one or when the row is out of range.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingItem = adapter != null ? adapter.getItem(itemPosition) : null;
        if (playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Send the "play" request to the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", itemPosition);
            startService(intent);

            // Clearing the view reference makes the next refreshPlaybackUi fetch the service's
            // now-playing text again.
            titleText = null;

            // The play intent also serves as the bind intent; onServiceConnected then refreshes
            // the UI instead of this method.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Play and pause are never visible together, and the pause button is shown only when the
     * service is playing this activity's playlist.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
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
     * Checks for the file at the cache service's path; it returns false with no bound service or
     * an empty name, and CacheSyncTask calls it from its background thread.
     */
    private boolean isCached(String filename) {
        boolean isCached = false;
        if (cacheService != null && filename != null && filename.length() > 0) {
            isCached = new File(cacheService.getPath(filename)).exists();
        }
        return isCached;
    }

    /**
     * The spinner is the refresh item's expanded action view, so collapsing it stops the spinner,
     * and clearing the flag keeps onCreateOptionsMenu from expanding it again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again when onStop has dropped it, then resets it and the time to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Empty or null messages are ignored.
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
     * False when either side is null; otherwise identity is decided by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looked up lazily because onCreate does not cache the time view.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Each pause calls this again; it does nothing only when blinkTimer is null.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view exists, since restoring its visibility is the point of
     * stopping.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main-thread handler, so it can
     * be called from a task listener: the progress dialog is removed and the filled track-info
     * dialog is shown at scroll position 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting also runs after onPrepareDialog returns when showTrackInfo is called from
            // inside it.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed stream URI; null always gives
     * false.
     */
    private boolean isNewHtml(String htmlContent) {
        return htmlContent != null && !htmlContent.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for a live stream; a null result and ShoutcastInfo.empty(), which is
     * compared by reference, both produce the plain item title and no stream section.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastData) {
        // This branch is reached both when a fetch fails and when the URI is skipped because it
        // failed before.
        if (shoutcastData == null || shoutcastData == ShoutcastInfo.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // With a song title T, the title becomes the item title, two line separators and T; an
            // empty song title keeps only the item title.
            this.trackInfoTitle = shoutcastData.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + shoutcastData.getSongTitle() : item.title;
            // One line each for on-air status (online when status is non-zero), current and unique
            // listeners, peak, maximum and bitrate, joined by the platform line separator.
            this.trackInfoShoutcast = getString(shoutcastData.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners,
                    shoutcastData.currentListeners, shoutcastData.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, shoutcastData.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, shoutcastData.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, shoutcastData.bitrate);
        }
        // Streams have no artist, album or year, and empty strings hide those sections in
        // onPrepareDialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState still has it.
     */
    private void showTrackInfoText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    // =========================================================================
    // User list scrolling support
    // =========================================================================

    private void savePosition() {
        // Saves the first fully visible row, or 0 when none is fully visible and -1 comes back,
        // together with the playlist's state name and current index, into this activity's own
        // preferences; updateAdapter reads "listIndex" back.
        if (layoutManager != null) {
            int savePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible.
            if (savePos == -1) {
                savePos = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savePos);

                    // playlist.state is assumed non-null here, because name() is called on it.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // =========================================================================
    // Adapter management
    // =========================================================================

    private void updateAdapter() {
        // Creates the adapter on first use and swaps the playlist into it afterwards, restores the
        // saved scroll row, and then runs any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as item-click and context-menu listener
        // and keeps the row layout; later calls only replace its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio31701);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePosition, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        // Without a service, auto-play waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start playing track (if appropriate)
                boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND on another
                // playlist): a service paused on this same playlist is left paused rather than
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is dropped even when the condition did not play it, so it is
                // attempted at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Start playing first track (if appropriate)
                boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsPlayingPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached after either auto-play branch, so the first-track request also ends after
            // one attempt.
            autoPlayPending = false;
        }
    }

    // =========================================================================
    // Menu support
    // =========================================================================

    private void updateRefreshMenu() {
        // When the menu already exists its refresh item is expanded into the spinner now;
        // otherwise startProgressWhenReady makes onCreateOptionsMenu do it later.
        boolean showProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
        startProgressWhenReady = showProgress;
    }

    /**
     * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One click listener serves both buttons, so callers tell them apart by the which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // =========================================================================
    // Cache utility task
    // =========================================================================

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the activity and reads its playlist and service fields from the background thread.
         */
        Radio31701 activity;

        public CacheSyncTask(Radio31701 activity) {
            this.activity = activity;
        }

        /**
         * Walks every playlist item the cache service knows and corrects its cache record,
         * returning whether anything changed so onPostExecute can redraw; it checks isCancelled
         * before each item, so onStop's cancel ends the walk between items.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean madeChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both NetworkState answers are read once before the loop and apply to every item.
                boolean cachingEnabled = NetworkState.isCacheAvailable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service runs another playlist, playingItem is AudioItem.empty(),
                    // and isFocusItem is only acted on together with playerRunningTrackList.
                    boolean playerRunningTrackList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playerRunningTrackList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The item count is captured once, before the first iteration.
                    for (int itemIndex = 0, itemCount = activity.playlist.size(); itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                        AudioItem thisItem = activity.playlist.getItem(itemIndex);
                        if (thisItem != null) {
                            String audioUri = thisItem.uri;
                            boolean isFocusItem = thisItem.isSameTrack(playingItem);
                            // Items without a cache record skip the record checks but can still be
                            // marked below as the playing item.
                            if (activity.cacheService.isReady(audioUri)) {
                                CacheItem ci = activity.cacheService.getItem(audioUri);
                                // A preserved record loses preservation when caching is off or its
                                // file is gone; a downloaded record is preserved when the file is
                                // present, and otherwise goes back to NONE.
                                if (ci.preserved) {
                                    if (!(cachingEnabled && activity.isCached(ci.fileName))) {
                                        activity.cacheService.setPreserved(audioUri, false);
                                        madeChanges = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCached(ci.fileName)) {
                                        activity.cacheService.setPreserved(audioUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                // The state read here predates the updates above; a queued item is
                                // downloaded when downloads are allowed, and a PLAYING or
                                // STREAMING record that is not the service's current track becomes
                                // STOPPED.
                                CacheItem.CacheState state = ci.state;
                                // Only downloadable items that are not live streams start a
                                // download.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                                        activity.cacheService.download(thisItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playerRunningTrackList || !isFocusItem)) {
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (playerRunningTrackList && isFocusItem) {
                                AudioCacheService cacheService = activity.cacheService;
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // With the player neither playing nor paused, the focus item
                                    // keeps whatever status was set above.
                                    continue;
                                }
                                cacheService.setStatus(audioUri, status);
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the preserve and downloaded checks run, so no
                    // download starts and no status is downgraded.
                    for (int itemIndex = 0, itemCount = activity.playlist.size(); itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                        AudioItem thisItem = activity.playlist.getItem(itemIndex);
                        if (thisItem != null) {
                            String audioUri = thisItem.uri;
                            if (activity.cacheService.isReady(audioUri)) {
                                CacheItem ci = activity.cacheService.getItem(audioUri);
                                if (ci.preserved) {
                                    if (!(cachingEnabled && activity.isCached(ci.fileName))) {
                                        activity.cacheService.setPreserved(audioUri, false);
                                        madeChanges = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCached(ci.fileName)) {
                                        activity.cacheService.setPreserved(audioUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(madeChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean madeChanges) {
            // Redraws only when something changed and the task was not cancelled, since after
            // onStop the rows are not visible.
            if (!isCancelled() && madeChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // =========================================================================
    // Android lifecycle
    // =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and restores dialog state first, then starts or builds the playlist;
        // services and receivers are bound later in onStart.
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters all three receivers in
        // onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio31701_activity_title);

        // Replace fake controls with real controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced with the radio controls layout; when inflation yields no view, the
        // stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the ID from its own layout instead of renaming
            // it.
            controlsStub.setInflatedId(View.NO_ID);
            View actualControls = controlsStub.inflate();
            if (actualControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and found lazily elsewhere, and this activity handles their
        // clicks in onClick.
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

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved marker, so the lookup runs only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoreTrackInfo = false;
        // Keys mirror onSaveInstanceState; an open track-info dialog or a fetch that was in
        // progress sets restoreTrackInfo, which also changes the playlist max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress is treated like an open dialog, so the playlist is loaded with
            // max age 0.
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackInfoText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A pending first-track start is never carried over from a previous instance.
        autoPlayPending = false;
        // If the manager is not already busy, an expandable playlist is loaded from its saved file
        // and a fixed one is built directly from the resource arrays; a busy manager reports
        // through PlaylistManagerReceiver once onStart has registered it.
        if (!Radio31701_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31701_track_types, R.array.Radio31701_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; restoring the track-info dialog passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed playlist uses the same path, expand mode, shuffle mode, repeat mode
                // and class-name id as expandPlaylist, but is filled from the four arrays at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio31701" + "/" + "radio_playlist_146353_130378_31701";
                expander = expander.addTracks(this, R.array.Radio31701_track_files, R.array.Radio31701_track_titles,
                        R.array.Radio31701_track_descriptions, R.array.Radio31701_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // On recreation the saved flags are kept; on a fresh launch they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio31701_track_types,
                        R.array.Radio31701_track_files);
            }
            // An expansion already in progress gets its spinner back.
            if (Radio31701_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys on this screen adjust music volume even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The current display rotation is read once here and stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the foreground color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31701_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, and onCreate treats its presence as a
        // fetch to resume.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The "LastBad7Html" key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is left out and onCreate falls back to 0.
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the list position current for updateAdapter, including when a
        // refresh starts from the menu.
        savePosition();

        // onRetainCustomNonConfigurationInstance sets the flag to true again when Android retains
        // an instance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so settings changed elsewhere apply when the screen returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Begin binding to the audio service (only if not already bound)
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and each connection starts a new
        // CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver (for UI sync)
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and nulls the field, so repeated starts never register twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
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

        // Ringtone results come from SetRingtoneService through the same local broadcast manager.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist results include failures, so that an expansion error can stop the spinner.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the position and button state at once when the service is already bound; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio31701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // On Stop, cancel task if still running.
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread, and doInBackground stops at its next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind when we stop so we don't hold the service open.
        if (serviceBound) {
            // Both flags are reset together, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next refresh look them up again and re-read the
        // now-playing text.
        titleText = null;
        seekBar = null;

        // A spinner left expanded would otherwise come back from startProgressWhenReady on the
        // next menu build.
        hideRefresh();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before delegating; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // Apply window color (if swatch color is valid)
        if (swatchColor != -1) {
            // -1 means no swatch, so the controls keep their background; the foreground color is
            // applied either way.
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its icon, or removed when sharing is hidden.
        if (shareButtonShown) {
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

        // refreshItem is kept so that updateRefreshMenu can expand it into a spinner later, and a
        // spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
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
        // Items that leave handled false also reach super.onOptionsItemSelected, and that includes
        // the two shuffle items.
        boolean handled = false;
        switch (item.getItemId()) {
            // Saving the scroll row first lets updateAdapter restore it when the expanded playlist
            // arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items apply the mode silently and leave handled false.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are applied only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // While the service is active the text is listening_to(now-playing text), unless
                // that text is no_track, followed by a space and the item URI when it is public;
                // otherwise the playlist's current item is described, and the app name is the last
                // fallback.
                String listeningTo = "";
                // An active service is used even when it plays another screen's playlist.
                if (audioService != null && audioService.isActive()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0
                            && !titleString.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, titleString);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else {
                    // With no current index there is no item to describe, and the app-name
                    // fallback below applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningTo = describeItem(audioItem);
                    }
                }
                // Reached with empty text only when the service produced none or no current item
                // exists.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop goes to the service as an intent; without a service the item is still
                // reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        // Unhandled items go to the base activity.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    // Create context menu for list item
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Every entry uses the action as its group and the row as its item ID, which
        // onContextItemSelected reads back; an invalid row gives an empty menu.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row holds an item.
                menu.add(CXT_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtonesEnabled && hasTelephony()) {
                menu.add(CXT_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundsEnabled) {
                menu.add(CXT_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundsEnabled) {
                menu.add(CXT_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (sharingEnabled) {
                menu.add(CXT_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handle menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position given by onCreateContextMenu.
        int itemPosition = item.getItemId();
        // Ordinal must be supplied by context menu creator
        if (itemPosition != -1) {
            // The group ID picks the action, and track info is handled before the switch.
            int groupId = item.getGroupId();
            // The fetch itself starts in onPrepareDialog when the progress dialog is shown.
            if (groupId == CXT_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to pick a fetch task.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            boolean logEvent = false;
            switch (groupId) {
                // Each sound action first needs write-settings access, which Android 6.0 and later
                // grant separately, and then storage permission; every path ends in setRingtone
                // with the stored row.
                case CXT_RINGTONE:
                    if (ringtonesEnabled) {
                        // When write-settings is already allowed, only the storage check remains.
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, itemPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemPosition);
                        }
                        return true;
                    }
                    break;

                case CXT_NOTIFICATION:
                    if (notificationSoundsEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemPosition);
                        }
                        return true;
                    }
                    break;

                case CXT_ALARM:
                    if (alarmSoundsEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_ALARM, itemPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemPosition);
                        }
                        return true;
                    }
                    break;

                // Shares a description of the chosen row; a missing item or playlist shows a toast
                // and falls through to return true.
                case CXT_SHARE: {
                    if (sharingEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            if (audioItem != null) {
                                String listeningTo = describeItem(audioItem);
                                // describeItem returns text for any item it is given, so the
                                // app-name fallback applies only if that text is empty.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                    break;
                }

                // Queues a download of the row and, once it finishes, a play request for that row
                // through a PendingIntent to AudioService; live streams and non-downloadable items
                // are skipped.
                case CXT_PLAY_WHEN_CACHED:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemPosition);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // A request code is taken for the play intent here, and another one
                            // separately for the playlist load intent.
                            final int pendingRequestId = RequestCodes.next();
                            Playlist pendingPlaylist = playlist;
                            String audioTitle = item2.title;
                            // Queue play request to start when/if download completes
                            Intent intent2 = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent2.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", itemPosition);
                            intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                            if (pendingPlaylist != null) {
                                intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }
                            // The manager prefix and the load PendingIntent let the service reload
                            // this playlist from its saved file when it plays the downloaded
                            // track.
                            intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio31701_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                intent2.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", audioTitle);
                            }
                            // The load intent points at the same saved file name as loadPlaylist
                            // and savePlaylist.
                            Intent managerIntent = Radio31701_PlaylistManager.createLoadIntent(this,
                                    "Radio31701_playlist.json");
                            PendingIntent resultIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), managerIntent, 0);
                            intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", resultIntent);
                            // Android treats two PendingIntents with equal intents and request
                            // codes as one, so distinct codes from RequestCodes.next keep this
                            // request separate from earlier ones.
                            PendingIntent replayPendingIntent = PendingIntent.getService(this,
                                    pendingRequestId, intent2, 0);
                            if (replayPendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY starts the service and carries the
                                // same replay intent.
                                if (cacheService != null) {
                                    cacheService.queueDownload(item2.uri, false, true,
                                            replayPendingIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent(
                                            "com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item2.uri);
                                    audioCacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT",
                                            replayPendingIntent);
                                    startService(audioCacheIntent);
                                }
                                // Only a queued play request is logged.
                                logEvent = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case CXT_DOWNLOAD:
                    // Cache service won't be running until we start it
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemPosition);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise the DOWNLOAD
                            // intent starts one, with auto-play off.
                            if (cacheService != null) {
                                cacheService.download(item2.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case CXT_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one the item falls through
                    // and is still consumed.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(itemPosition);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;

                case CXT_PLAY:
                case CXT_PLAY_NOW:
                    // Both play groups start the row at once through playTrack.
                    playTrack(itemPosition);
                    logEvent = true;
                    break;

                case CXT_PAUSE:
                    // Pause and stop apply only when the service is on this playlist and the row
                    // is its current track; any other row is consumed without effect.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case CXT_STOP:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case CXT_RESET_POSITION:
                    // Resets the saved progress of the row; for the track now playing, the player
                    // also seeks to 0.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // The service is told to seek only for its own current track, and the
                        // cache progress is cleared as well when that service is bound.
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemPosition), 0);
                            }
                            reset = true;
                        } else {
                            // For any other row only the cache progress is cleared, which needs
                            // the bound cache service.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemPosition), 0);
                                reset = true;
                            }
                        }
                        // The redraw makes rows show the cleared progress.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case CXT_DELETE:
                    // Deletes the row's cached file, directly when the cache service is bound and
                    // otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base activity.
                    return super.onContextItemSelected(item);
            }
            // Play actions reach here with logEvent set; the analytics calls build the event name
            // and the activity title.
            if (logEvent) {
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
            // A known group whose conditions were not met is still reported as consumed.
            return true;
        }

        // An item ID of -1 carries no row, so the base activity handles it.
        return super.onContextItemSelected(item);
    }

    // Handle itemClick from listener
    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemPosition < 0) {
            return;
        }
        // A row tap plays that row at once.
        playTrack(itemPosition);

        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    // Handle view clicks
    @Override
    public void onClick(View view) {
        // Play, pause and stop go to the service as intents; shuffle and repeat change modes with
        // a toast; prev and next move the service when it plays this playlist, and otherwise move
        // only the local cursor.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The whole playlist is handed over again so that play always resumes this
                    // screen's list, even after another screen's playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Without a playlist the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEvent();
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // currentPlaybackMode reports.
                if (currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step; a null playlist counts as OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist guarantees audioService is non-null in this branch.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the local cursor only changes which row is marked current; nothing
                    // plays.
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // MANUAL is passed as the reason for the move.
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
        }
    }

    // Dialog onCreate handler
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once here and then filled by onPrepareDialog each time they
        // are shown; removeDialog discards one so it is built fresh next time.
        switch (id) {
            // Track info dialog
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a saved instance will not
                            // reopen the dialog.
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

            // Getting track info dialog
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog; cancelling it with back stops the running
                // fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a task the dialog simply cancels, and pendingItem is left as it
                        // is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    // Dialog onPrepare handler
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For track info the five sections are filled from the fields; for the progress dialog the
        // matching fetch task is started.
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Skipped while no track info is marked as showing or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together when it is not.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is restored only when a description is present, since the
                        // description is what makes the content long.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after layout has measured the new
                            // text; trackInfoScrollY is 0 for a fresh dialog and holds the saved
                            // value after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item there is nothing to fetch, and the dialog is removed in a
                // posted runnable once this call returns.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams use the stream-info task; every other item reads file metadata.
                    if (item.type.isLiveStream()) {
                        // A URI that failed before skips the network and shows the dialog with
                        // empty stream info at once.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask.Listener receiverResponse = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo result) {
                                    // A null result is treated by applyTrackInfo like empty info,
                                    // so the dialog still opens with the item title.
                                    if (result == null) {
                                        // Don't request the same failing page again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(receiverResponse);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // ShoutcastInfo.empty() leads applyTrackInfo into its plain-title
                            // branch.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    // pendingItem stays set while the task runs, so a recreated activity starts
                    // the fetch again.
                    pendingItem = item;
                    // The listener may run off the main thread, so the dialog fields are set in a
                    // posted runnable; an empty metadata title falls back to the item title.
                    final TrackInfoTask.Listener receiverResponse = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                final String year) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Artist, album and year come from the metadata as they
                                        // are, so empty values hide their sections.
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
                    // Bundled assets are opened through AssetManager, and the task receives the
                    // file descriptor.
                    if (item.isAsset()) {
                        AssetInfoTask getInfoTask = new AssetInfoTask(receiverResponse);
                        infoTask = getInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins folder and URI, for example folder "music" and
                            // URI "a.mp3" give "music/a.mp3"; a null or empty folder uses the URI
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or compressed,
                            // which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            getInfoTask.execute(afd);
                        } catch (IOException ioe) {
                            // On failure the dialog is still shown, with the item's own title and
                            // no metadata.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Anything that is neither a stream nor an asset is fetched by URI with the
                    // remote task.
                    RemoteInfoTask getInfoTask = new RemoteInfoTask(receiverResponse);
                    infoTask = getInfoTask;
                    getInfoTask.execute(item.uri);
                } else {
                    // Removal is posted rather than done during this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // =========================================================================
    // Request permission
    // =========================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant sets the sound for the stored row, a denial does nothing, and the pending state
        // is cleared for every request code, including codes passed on to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // For a single permission, expect a single-item grant or deny array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from the field, because the permission prompt returns long
                    // after the menu action.
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                // For a single permission, expect a single-item grant or deny array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                // For a single permission, expect a single-item grant or deny array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the chain, whatever the result was.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen does not report whether access was granted, so canWriteSettings is
        // checked again.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            // With access granted, the pending request moves on to the storage check.
            if (canWriteSettings()) {
                // Both values must still be pending; a request cleared elsewhere is not resumed.
                if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android 6.0, WRITE_SETTINGS is granted at install time, so no runtime check is
        // needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its listener does not show a dialog for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Dropping the service reference keeps any late callback from reaching it through this
        // activity.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED triggers a new expansion, SAVED
        // reloads the file with a one-day max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus st = Radio31701_PlaylistManager.getStatus(this);
            // The manager's last status decides whether to expand again or reload the saved file.
            if (st == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (st == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // Delegates to the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity installs; it must contain the recycler, the
        // controls stub and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
