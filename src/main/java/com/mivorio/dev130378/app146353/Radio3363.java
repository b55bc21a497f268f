/*
 * Shows a fixed list of radio tracks built from resource arrays and controls their playback
 * through a bound audio service, with a cache service keeping per-track download state in step.
 * The playlist is either built directly in onCreate or loaded and expanded by a separate playlist
 * manager service. That service answers with local broadcasts handled by PlaylistManagerReceiver,
 * while AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button
 * updates. onStart binds both services and registers the receivers, and onStop unbinds and
 * unregisters them; the fields playlist, audioService and cacheService are the state every handler
 * shares. Track info runs context menu, then progress dialog, then a background task callback,
 * then the info dialog; ringtone requests cross permission round trips through pendingType and
 * pendingTrackIndex.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
 * Acts as click listener for the transport buttons and as row-tap and context-menu listener for
 * PlaylistAdapter, which is why refreshPlaylistView passes this activity to the adapter three
 * times.
 */
public class Radio3363 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids: the group id picks the action in onContextItemSelected, while the
     * item id of every entry carries the playlist position of the row it was opened on.
     */
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION = 2;
    private static final int MENU_ITEM_SET_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    private static final int MENU_ITEM_DOWNLOAD_FOR_OFFLINE = 11;
    private static final int MENU_ITEM_STREAM = 12;
    private static final int MENU_ITEM_CACHE = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_LATER = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REMOVE_FROM_PLAYLIST = 18;
    private static final int MENU_ITEM_DELETE_CACHE_FILE = 19;

    /**
     * Managed dialog ids for showDialog/onCreateDialog: 3 is the indeterminate spinner shown while
     * details are fetched, and 2 is the result dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Values 1 to 3 serve both as pendingType and as runtime-permission request codes, so
     * onRequestPermissionsResult can map a grant back to a ringtone type; 50 is the separate
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int WRITE_FILES_TO_RINGTONE = 1;
    private static final int WRITE_FILES_TO_NOTIFICATION = 2;
    private static final int WRITE_FILES_TO_ALARM = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The file name is given to the playlist manager for load, save and expand requests,
     * PLAYLIST_KEY becomes the builder path, and URLS_FILENAME is preloaded by the cache service
     * when it connects.
     */
    private static final String PLAYLIST_FILENAME = "Radio3363_playlist.json";
    private static final String PLAYLIST_KEY = "Radio3363/radio_playlist_146353_130378_3363";
    private static final String URLS_FILENAME = "Radio3363_cache.dat";
    /**
     * Keys in the getAppPreferences file; each stores an enum constant's name() and is read back
     * with valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * 86,400,000 ms is 24 hours (86,400 s × 1000); used as the load max age in onCreate and
     * onRestart, while onCreate passes 0 instead when a track info dialog is being restored.
     */
    private static final long MAX_PLAYLIST_EXPANSION_AGE_MILLIS = 86400000L;

    private static boolean fabSortInitialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; it is only consulted
     * from isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * -1 marks "not resolved yet"; onCreate fills it from AppInfo, and the share fallback text
     * uses it to name the app.
     */
    int appNameResId = -1;
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Holds the ringtone request (type 1 to 3 and playlist position) while a permission dialog or
     * the settings screen is up; -1 means nothing pending, and every path that finishes or
     * abandons the request resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused by showToast so that quick successive mode changes replace the visible
     * message instead of queueing several.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starting tint for the transport controls until applyTheme overwrites both colors from the
     * theme or toolbar swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called, so onStart does not bind again while a connection is still pending; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * These flags decide which ringtone, notification, alarm and share entries onCreateContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * The info dialog's inflated view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can store them and
     * onCreate restore them; onPrepareDialog copies them into the view and hides any section whose
     * string is empty.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Phase of the paused-state blink; the blink runnable shows the time when it is true and then
     * flips it.
     */
    private boolean blinkOn = false;

    /**
     * The item whose details are being fetched; task callbacks compare against it and drop their
     * result once it has been cleared or replaced.
     */
    AudioItem trackInfoItem;
    /**
     * The running detail fetch, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status page could not be used; volatile because it is
     * written from task callbacks and read on the UI thread, and it is saved in the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played once both the audio service and the playlist are available;
     * onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    private boolean retaining;
    /**
     * Created with the activity, so posted runnables run on the main thread; background callbacks
     * use it for dialog changes.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 for
     * none; consumed by onServiceConnected or refreshPlaylistView, whichever first finds both
     * service and playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * playlistExpandable says the playlist must come from the manager service; refreshItem is the
     * menu's refresh action; startProgressWhenReady defers the refresh indicator until the menu
     * exists; needRefreshAction says whether the menu keeps the refresh item.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Stores the request first, then checks the storage permission. With permission granted it
     * calls setAudioAs right away, mapping 1, 2, 3 to ringtone, notification and alarm, and clears
     * the request. Without it, it either shows a rationale dialog or asks directly, using the type
     * as request code so onRequestPermissionsResult can recover it.
     */
    private void setAudioAsWithPermission(final int type, final int position) {
        pendingType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the SD card is missing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog: OK asks for the permission with pendingType as request
                // code (equal to type, set above); Cancel, any other button, and dismissing the
                // dialog all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Radio3363.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // A type other than the three constants matches no case, so nothing is set, but the
            // pending request is still cleared below.
            switch (type) {
                case WRITE_FILES_TO_RINGTONE:
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_FILES_TO_NOTIFICATION:
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_FILES_TO_ALARM:
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.action.LOAD", null, this, Radio3363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a live-stream info fetch: clears the in-flight task and item, then posts to the
     * main-thread handler, which removes the spinner, builds the dialog fields from the stream
     * status, and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcastText = "";
                String nl = System.getProperty("line.separator");
                // A null status and the shared empty() instance (compared by reference) both give
                // a title-only dialog; otherwise a non-empty song title is appended after two line
                // separators, e.g. "Station", blank line, "Song".
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                            ? item.title + nl + nl + shoutcastInfo.getSongTitle()
                            : item.title;
                    // A non-zero status selects the online string; listeners, peak, maximum and
                    // bitrate follow, one per line.
                    shoutcastText = getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + nl + getString(
                            R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners)
                            + nl + getString(
                            R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners)
                            + nl + getString(
                            R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners)
                            + nl + getString(
                            R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
                }
                trackInfoShoutcast = shoutcastText;
                // Stream info carries no artist, album or year, so these are emptied and
                // onPrepareDialog hides their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewLastBad(item.uri);
            }

        });
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist (which may be the
     * same object), commits its name to preferences so getShuffleMode returns it later, and toasts
     * only a non-empty message; the options-menu callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences uiPrefs = getAppPreferences();
        if (uiPrefs != null) {
            SharedPreferences.Editor prefsEditor = uiPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode
     * rather than through a field of its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences uiPrefs = getAppPreferences();
        if (uiPrefs != null) {
            SharedPreferences.Editor prefsEditor = uiPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Connection to the audio service. On connect it unwraps the service from the binder,
     * refreshes the controls, and resumes the blink when this playlist is paused. It then
     * reconciles playlists: an empty service gets ours, a service holding the same playlist lends
     * us its instance so both share one object, and a service on another playlist is left alone.
     * Last comes any deferred auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Without a loaded playlist the reconciliation and auto-play wait; refreshPlaylistView
            // repeats the auto-play check once the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist existing = audioService.getPlaylist();
            if (existing == null || existing.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else {
                // Adopting the service's instance means index changes made by the service show
                // directly in this activity and in the adapter it is handed to.
                if (playlist.isSameAs(existing)) {
                    playlist = existing;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }
            }
            // An explicit track wins over pendingAutoPlay; both are cleared so refreshPlaylistView
            // does not start playback a second time.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else
            if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service: on connect it selects the cache file, preloads the stored
     * URL list, and starts a new CacheSyncTask that reconciles every playlist item with the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload(URLS_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio3363.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Dropping the loader here means a later connection starts from fresh state.
            cacheLoader = null;
        }

    };

    /**
     * Each tick toggles the current-time text between visible and invisible; it is started when
     * playback pauses, and the other state handlers stop it and force the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn
                        ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself once playback stops. A
     * position of -1 means unknown and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int duration = audioService.getPosition();
                if (duration != -1) {
                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.format(duration));
                } else {
                    seekBar.setProgress(duration);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                final int duration = audioService.getPosition();
                if (duration != -1) {
                    setCurrentTime(TimeFormatter.format(duration));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }

    };

    /**
     * Refreshes the controls only when the service is playing this activity's playlist. The title
     * is taken from the service only when titleView has been dropped (playTrack and onStop do
     * that), and while playing, progressUpdater is started after one second. An inactive service
     * resets the time to "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.isActive()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int duration = audioService.getPosition();
            final String s = duration != -1
                    ? TimeFormatter.format(duration) : "0:00";
            setCurrentTime(s);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    /**
     * Turns the audio service's local broadcasts into UI changes; broadcasts are ignored unless
     * the service's playlist is this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                final String extra = intent
                        .getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // for a missing extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Stopped: finds the seek bar if not cached, zeroes it and the time, shows the
                    // play button, ends the blink with the time left visible, and blanks the title
                    // unless it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing: shows the service's now-playing text and the pause button while
                    // the track loads, and resets position and blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing: updatePlaybackUi starts the one-second progress loop; the blink
                    // left over from a pause is stopped.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused: shows the play button and starts blinking the time until another
                    // state stops it.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // After every state change the rows are rebound so the list reflects which track
                // is current and playing.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent
                        .getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";

                }
                setTrackTitle(s);

            } else if (!"com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that makes each playlist item's cache record agree with file existence and
     * playback state; it returns true when any record changed so onPostExecute rebinds the list.
     * The activity is reached through the radio field, which is set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio3363 radio;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean result = false;
            if (radio.playlist != null && radio.cacheService != null) {
                final boolean okToDownload = NetworkState.isCacheAvailable();
                final boolean wifi = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // When the service plays a different playlist, nowPlayingItem is the empty
                    // placeholder, so no item counts as the current track.
                    final boolean isNowPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    final AudioItem nowPlayingItem = isNowPlayingPlaylist
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean matchesNowPlaying = item.isSameTrack(nowPlayingItem);
                            if (radio.cacheService.isReady(url)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(url);
                                // Reconciliation rule: a preserved record loses that flag unless
                                // the cache is available and its file exists; a DOWNLOADED record
                                // becomes preserved when both hold, and is reset to NONE
                                // otherwise. E.g. a DOWNLOADED item whose file was deleted ends as
                                // NONE, and result becomes true.
                                if (cacheItem.preserved) {
                                    if (!(okToDownload && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setPreserved(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (okToDownload && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setPreserved(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the download flag
                                // allows it and the item is downloadable and not a live stream; a
                                // record still marked PLAYING or STREAMING but not the service's
                                // current track is set to STOPPED.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING) &&
                                                (!isNowPlayingPlaylist || !matchesNowPlaying)
                                        ) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record is set from the service's live state,
                            // STREAMING or PLAYING while playing and PAUSED when paused, even when
                            // the cache has no ready record for it.
                            if (isNowPlayingPlaylist && matchesNowPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the preserved/downloaded reconciliation
                    // runs, since there is no current track to compare against.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (radio.cacheService.isReady(url)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.preserved) {
                                    if (!(okToDownload && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setPreserved(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (okToDownload && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setPreserved(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // A task cancelled by onStop does not touch the list, even if it finished its loop.
            if (this.isCancelled()) {
                return;
            }
            if (result) {
                if (radio.recyclerView != null) {
                    final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers to loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSameAs must compare against the
                // old playlist. True when the service has no playlist or is holding this one,
                // meaning the new instance should be handed over.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist obj = Radio3363_PlaylistManager.getCurrentPlaylist();
                if (obj != null) {
                    // The loaded playlist always starts with repeat off and with the stored
                    // shuffle mode; it is then synced with the service, shown, and saved back
                    // through the manager.
                    playlist = obj;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from the resource arrays instead, which ends
                // in PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED without saving, since expandPlaylist already
                // asks the manager to save after expanding; the refresh indicator is stopped even
                // when no playlist came back.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist obj = Radio3363_PlaylistManager.getCurrentPlaylist();
                if (obj != null) {
                    playlist = obj;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            } else if (!"com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extra = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus errorType = PlaylistStatus.valueOf(extra);
                    switch (errorType) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position in sync.
    private void syncWithService(final Playlist loaded) {
        // When the service already holds a playlist that does not match ours, it is handed over
        // only if it is the same playlist. At both call sites here the playlist field already
        // equals loaded. The service's current track is then found in loaded: the old index is
        // kept if the item there is the service's current item, otherwise it is searched by item
        // and then by uri. For example, current track 3 moved to 5 gives 5.
        if (audioService != null && loaded != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                if (!existing.matches(playlist)) {
                    if (!existing.isSameAs(loaded)) {
                        return;
                    }
                    int nowPlaying = existing.getCurrentIndex();
                    if (nowPlaying == -1 || !AudioItem.isSame(loaded.getItem(nowPlaying), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            nowPlaying = loaded.indexOf(current);
                            if (nowPlaying == -1) {
                                nowPlaying = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            nowPlaying = -1;
                        }
                    }
                    if (loaded.isValidIndex(nowPlaying)) {
                        loaded.setCurrentIndex(nowPlaying);
                    }
                }
                // The playback state is copied so the new instance reports what the service is
                // already doing; a service with no playlist receives loaded without this step.
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a missing service and for a null or empty name; otherwise asks the cache service
     * for the full path and checks the file exists on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Private preference file holding the shuffle and repeat keys, separate from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences uiPrefs = getAppPreferences();
        final String savedMode = uiPrefs != null ? uiPrefs.getString(KEY_PLAYLIST_MODE, null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist shell (path, id, modes) as the manager's current playlist, then
     * sends EXPAND with the ids of the four resource arrays so the service fills it and saves it.
     * The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3363_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio3363_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3363_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3363_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3363_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3363_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, and restores the scroll position stored by savePlaybackState. With the service
     * bound it may also start auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3363));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused session on this playlist is kept. The requested track index is
            // consumed either way; with neither request pending the method returns early.
            if (autoPlayTrack >= 0) {
                final boolean playlistIsPlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlayer)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            if (pendingAutoPlay) {
                final boolean playlistIsPlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlayer)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the playlist's state
     * name and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service's playlist is the same as this activity's playlist; most UI handlers
     * require it before reacting to service state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the info-dialog fields, the live scroll offset of its scroll view, and the item still
     * being fetched, so onCreate can restore them; restoring a fetch also makes onCreate load the
     * playlist with max age 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so an indicator requested before the menu existed is not
     * started later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Transport buttons. Play hands the playlist to the service and asks it to play the playlist's
     * current index. Pause and stop go straight to the service. Prev and next go through the
     * service only when it plays this playlist; otherwise they move the playlist's own index and
     * rebind rows without starting playback.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    final int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", pos);
                    i.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                    startService(i);
                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                // The toggle reads the effective mode, preference first, so it flips what the user
                // last chose even before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
                // the current mode counts as OFF, so the first press selects ONE_TRACK.
                final Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldMode) {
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

            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with group id as action and item id as row position; the
     * ringtone entry also needs telephony, and an invalid position gives no entries at all.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ITEM_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && hasPhone()) {
            menu.add(MENU_ITEM_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(MENU_ITEM_SET_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(MENU_ITEM_SET_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(MENU_ITEM_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position, so -1 marks an item not built by
        // onCreateContextMenu and it goes to the superclass.
        final int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one flow: first the write-settings permission
            // (required only on API 23 and later), then the storage permission, then setAudioAs.
            case MENU_ITEM_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(WRITE_FILES_TO_RINGTONE, track);
                    } else {
                        requestWriteSettings(WRITE_FILES_TO_RINGTONE, track);
                    }
                    return true;
                }
                break;

            case MENU_ITEM_SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(WRITE_FILES_TO_NOTIFICATION, track);
                    } else {
                        requestWriteSettings(WRITE_FILES_TO_NOTIFICATION, track);
                    }
                    return true;
                }
                break;

            case MENU_ITEM_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(WRITE_FILES_TO_ALARM, track);
                    } else {
                        requestWriteSettings(WRITE_FILES_TO_ALARM, track);
                    }
                    return true;
                }
                break;

            // Share builds the text from the item's title, metadata and public URL, falling back
            // to the app name when that text is empty, and sends it as a plain-text ACTION_SEND.
            case MENU_ITEM_SHARE:
                if (canShare) {
                    if (playlist != null) {
                        final AudioItem aitem = playlist.getItem(track);
                        if (aitem != null) {
                            String listeningTo = "";
                            listeningTo = buildNowPlayingText(aitem);
                            StringBuilder messageText = new StringBuilder();
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            messageText.append(listeningTo);
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText.toString());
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

            // Only stores the item and shows the spinner; the fetch itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO. Returns true even when the row has no
            // item.
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(track);
                    if (i != null) {
                        i.type.isLiveStream();
                        trackInfoItem = i;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Queues a download that starts playback once finished. The play PendingIntent names
            // the track, player type, playlist id and manager prefix, and carries a second
            // PendingIntent that reloads the playlist file. Each uses its own request code from
            // RequestCodes.next(), so neither replaces the other.
            case MENU_ITEM_DOWNLOAD_FOR_OFFLINE:
                if (playlist != null) {
                    final AudioItem aitem = playlist.getItem(track);
                    if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String chapterTitle = aitem.title;

                        Intent intent2 = new Intent(
                                "com.mivorio.dev130378.app146353.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent2.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", track);
                        intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio3363_PlaylistManager.getActionPrefix());
                        if (chapterTitle != null && !chapterTitle.isEmpty()) {
                            intent2.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", chapterTitle);
                        }
                        final Intent intent3 = Radio3363_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        intent2.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        intent3, 0));
                        PendingIntent playIntent = PendingIntent.getService(this,
                                requestCode, intent2, 0);
                        // With the cache service bound the download is queued directly; otherwise
                        // the intent starts the cache service with the same uri and auto-play
                        // PendingIntent.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.queueDownload(aitem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
                                        aitem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Starts a cache download without auto-play, through the bound service or, when
            // unbound, through a DOWNLOAD intent.
            case MENU_ITEM_STREAM:
                if (playlist != null) {
                    final AudioItem aitem = playlist.getItem(track);
                    if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(aitem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
                                    aitem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the case falls through to the
            // final return true.
            case MENU_ITEM_CACHE:
                if (playlist != null && cacheService != null) {
                    final AudioItem aitem = playlist.getItem(track);
                    if (aitem != null) {
                        cacheService.cancelDownload(aitem.uri);
                        return true;
                    }
                }
                break;

            // Both entries start the track immediately through playTrack.
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_LATER:
                playTrack(track);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the service's current track of this
            // playlist; for any other row the switch breaks and the method still returns true.
            case MENU_ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    final boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isCurrentTrack = isNowPlayingPlaylist && playlist.isCurrentIndex(track);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent xintent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(xintent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    final boolean isNowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isCurrentTrack = isNowPlayingPlaylist && playlist.isCurrentIndex(track);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent xintent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(xintent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_DELETE_CACHE_FILE:
                if (playlist != null) {
                    final AudioItem aitem = playlist.getItem(track);
                    if (aitem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(aitem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI",
                                    aitem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Resets the row's playback progress: the current track of this playlist is also
            // sought to 0 in the service, and the cache service's stored progress for the track's
            // uri is set to 0; rows are rebound afterwards.
            case MENU_ITEM_REMOVE_FROM_PLAYLIST:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every case that breaks lands here, so a listed action counts as handled even when its
        // checks did nothing.
        return true;
    }

    /**
     * Builds share text from title plus the artist, album and year that are present, in
     * parentheses; e.g. "Song", artist "A" and year "1999" give "Song (A, 1999)". A public URL is
     * appended after a space, an item without title falls back to its uri, and the result is
     * always formatted into the listening_to string, even for a null item.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String listening = title;
                if (hasArtist || hasAlbum || hasYear) {
                    listening += " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listening += album;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }
                    listening += ")";
                }
                listeningTo = item.hasPublicUrl()
                        ? (listening.length() > 0 ? listening + " " : listening) + item.uri
                        : listening;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        String listeningToIntro = getString(R.string.listening_to, listeningTo);
        return listeningToIntro;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise only PHONE_TYPE_NONE means no
     * telephony, which blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        final int type = tm.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; older releases grant the permission at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, and Cancel or dismissing the dialog drops the pending
     * request.
     */
    private void requestWriteSettings(final int writeFilesToType, final int position) {
        pendingType = writeFilesToType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The decision uses canWriteSettings rather than resultCode; when writing is now allowed, the
     * stored request continues with the storage-permission step.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    int requestedType = pendingType;
                    int index = pendingTrackIndex;
                    if (requestedType != -1 && index != -1) {
                        setAudioAsWithPermission(requestedType, index);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a ringtone type and applies it to the stored position when the
     * first permission was granted; the pending request is cleared after every code, including
     * those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case WRITE_FILES_TO_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_FILES_TO_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_FILES_TO_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; back or a tap outside
     * calls onCancel instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClick,
                                   final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    private void showToast(final String message) {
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
     * The pause button is shown only when playing is true and the service plays this playlist;
     * otherwise the play button is shown. Views are found on first use and cached.
     */
    private void updateControls(final boolean playing) {

        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * True for a non-null uri that is not the last stream whose status page failed;
     * onPrepareDialog uses it to skip another fetch for that stream and show the title only.
     */
    private boolean isNewLastBad(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and a phone when a ringtone is wanted. Any failure ends in a toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setAudioAs(final int position, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            final Toast toast = Toast.makeText(
                                    Radio3363.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(
                                R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio3363.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio3363.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int typeStringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(typeStringResId);
    }

    /**
     * Moves the playlist to the position even when nothing can play. The adapter must return an
     * item and the service must be bound before the playlist is handed over and a play request
     * sent.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null
                ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
            startService(i);
            // Dropping the cached title view makes the next updatePlaybackUi pull the title from
            // the service; without a bound service the play intent is also used to bind.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Finds the time view on first use and caches it; onStop does not clear this cache.
     */
    private void setCurrentTime(final String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is recorded before the view lookup so it survives into the instance state even
     * when the title view is missing.
     */
    private void setTrackTitle(final String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers,
     * drops cached views so they are looked up again, and stops the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio3363_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running detail fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager saves its current playlist, so this instance is registered with it before the
     * SAVE request is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.action.SAVE", null, this, Radio3363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio3363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service with a START intent (player type 3) and the cache service, and
     * registers receivers for playback, ringtone and playlist-manager broadcasts; the null checks
     * and flags prevent duplicate bindings and registrations. broadcastManager must already be
     * set, which onCreate does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app146353.Radio3363.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On the first start audioService is still null, so this returns at once and
        // onServiceConnected updates the UI later; on later starts it refreshes from the retained
        // reference.
        updatePlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause so the list position and player state survive even if the activity
        // is then destroyed.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to an expandable playlist, the manager's stored status decides the refresh:
     * EXPANDED expands again, SAVED loads with the 24-hour max age, and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio3363_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_EXPANSION_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(final int rgb, final int textColor) {
        // The value 0xFFFFFFFF leaves the controls' background unchanged; any other swatch color
        // is stored and painted behind them, and the text color is always applied.
        if (rgb != 0xFFFFFFFF) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * -1 means no explicit color: the control color then comes from the toolbar theme attribute
     * when one resolves, else stays as it was. The secondary color is the theme's accent with the
     * control color as fallback. Play, pause and stop are tinted, and title and time are colored.
     */
    private void applyTheme(final int themeTitleColor) {
        if (themeTitleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            controlColor = toolbarTheme != 0
                    ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme))
                    : controlColor;
        } else {
            controlColor = themeTitleColor;
        }
        secondaryColor = controlColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        secondaryColor = toolbarTheme != 0
                ? ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor)
                : secondaryColor;

        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(controlColor);
        }

        ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up in order: broadcast manager (needed by onStart), control layout, button listeners,
     * list, restored instance state, and the auto-play extra (fresh starts only). It then chooses
     * the playlist source and finally sets theme and ads.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio3363_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking one from the stub.
            musicStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicStub.inflate();
            if (musicControlsView == null) {
                musicStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfoRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoRestored = true;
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
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is requested from it, while a fixed one
        // is built here from the four resource arrays and shown at once. When the manager is still
        // busy, as after a rotation, the activity waits for its broadcast and only restores the
        // refresh indicator during expansion.
        if (!Radio3363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3363_track_types, R.array.Radio3363_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean autoLoadPlaylist = !showingTrackInfo && !showingTrackInfoRestored;
                // A max age of 0 is passed whenever a track info dialog was showing or is being
                // restored; otherwise the 24-hour limit applies.
                long maxAgeMillis = autoLoadPlaylist ? MAX_PLAYLIST_EXPANSION_AGE_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistBuilder filled = builder.addTracks(this, R.array.Radio3363_track_files,
                        R.array.Radio3363_track_titles,
                        R.array.Radio3363_track_descriptions,
                        R.array.Radio3363_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio3363_track_types, R.array.Radio3363_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio3363_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take the control color from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving its
     * scroll; OK and cancel both clear showingTrackInfo. The progress dialog's cancel stops a
     * running fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each section from the stored fields, hiding heading, divider and text together
        // when a value is empty; an empty title shows the no-title string instead of being hidden.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            final TextView title = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (title != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title.setText(trackInfoTitle);
                } else {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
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
            final View albumHeading = trackInfoView
                    .findViewById(R.id.album_heading);
            final View albumLine = trackInfoView
                    .findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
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
            final View yearHeading = trackInfoView
                    .findViewById(R.id.year_heading);
            final View yearLine = trackInfoView
                    .findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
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
            final View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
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
            final View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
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
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // text has been laid out; it is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return;
            }
            // A live stream whose status page did not fail last time gets a StreamInfoTask; a
            // stream that did fail goes straight to the title-only dialog.
            if (item.type.isLiveStream()) {
                if (isNewLastBad(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        public void onStreamInfo(final ShoutcastInfo shoutcastInfo) {
                            // The task gives null when the status page is missing or unparsable.
                            if (shoutcastInfo == null) {
                                onBadShoutcastPage();
                                return;
                            }
                            // A result arriving after the user cancelled or chose another row is
                            // dropped; a good page clears lastBadHtml, and a bad page records this
                            // uri so the next request skips the fetch.
                            if (trackInfoItem != item) {
                                return;
                            }
                            lastBadHtml = null;
                            showTrackInfo(item, shoutcastInfo);
                        }

                        public void onBadShoutcastPage() {
                            if (trackInfoItem != item) {
                                return;
                            }
                            lastBadHtml = item.uri;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                trackInfoItem = item;
                TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        trackInfoItem = null;

                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;
                    try {
                        // Asset uris are relative to the playlist folder, e.g. folder "tracks" and
                        // uri "a.mp3" open "tracks/a.mp3"; if opening fails, the fetch state is
                        // cleared, the spinner removed and the uri shown as title.
                        String filename = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetTask.execute(afd);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                setTrackTitle(item.uri);
                            }
                        });
                        return;
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                    infoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Options menu: stop goes to the service, refresh saves the scroll position and expands the
     * playlist again, and share prefers the service's now-playing text and public URL, then the
     * playlist's current item, then the app name. Shuffle items leave result false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem aitem = audioService.getCurrentItem();
                    if (aitem != null && aitem.hasPublicUrl()) {
                        String url = aitem.uri;
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }
                StringBuilder messageText = new StringBuilder();
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                messageText.append(listeningTo);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText.toString());
                startActivity(intent);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            default:
                break;
        }
        // Anything this method did not handle goes to the superclass, whose answer is returned.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as an always-visible action, or removed when disabled. Refresh is kept
        // and remembered only when needRefreshAction is set, and a refresh indicator requested
        // before the menu existed starts here.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

}
