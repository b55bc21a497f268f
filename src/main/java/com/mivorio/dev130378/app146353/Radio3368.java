/*
 * Runs a radio station screen. A RecyclerView lists the stations of a Playlist, and the activity
 * binds to AudioService for playback and to AudioCacheService for download state. Commands reach
 * the services as intents for play, pause, stop, next and previous. The UI learns of state,
 * position, title and error changes through LocalBroadcastManager receivers that are registered in
 * onStart and removed in onStop. The playlist is either built straight from resource arrays or,
 * when expandable, loaded, expanded and saved by Radio3368_PlaylistManager, whose results arrive
 * as broadcasts and replace the playlist field shared with the service. Context menu entries open
 * a track info dialog, share a track, or set it as a sound after a settings and storage permission
 * flow.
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

public class Radio3368
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key each time it is called.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * These hooks give the base activity fixed answers, so the same choices hold on every screen
     * built from this class.
     */
    @Override protected boolean isToolbarEnabled()            { return true; }
    @Override protected boolean isDetailActivity()            { return false; }
    @Override protected boolean getHandleCustomWindowColor()  { return false; }
    /**
     * Delegates to the shared static checker and passes this activity as the context for the
     * check.
     */
    @Override protected boolean isParentReachable()           { return themeChecker.isReachable(this, "material"); }
    /**
     * The parent class names come from a string array resource, so the list can change without
     * touching this code.
     */
    @Override public String[] getParentClassNamesArray()      { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio3368_activity_title); }
    @Override protected String getActivityTypeForAnalytics()  { return "Radio"; }
    /**
     * The body is empty and super is not called, so whatever the base class does on this hint is
     * skipped for this screen.
     */
    @Override protected void onUserLeaveHint()
    {
        // Do nothing
    }

    /**
     * Only the superclass restores here; this activity reads its own saved keys in onCreate, where
     * savedInstanceState is also available.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    int appNameResId = -1;
    /**
     * Obtained in onCreate; the same instance registers the three receivers in onStart and
     * unregisters them in onStop, and a receiver must be removed from the manager that added it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started each time the cache service connects, and cancelled then dropped in
     * onStop so a stopped screen gets no late list refresh.
     */
    private CacheStateSyncTask metadataTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view to keep the description position.
     */
    private View trackInfoView;

    /**
     * The primary swatch colour from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Non-null only while the options menu contains the refresh entry; updateRefreshProgress and
     * stopRefreshProgress expand or collapse its action view, and when it is null the request is
     * remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list's playlist. It can be replaced by the service's own instance when the two are the
     * same, or by the playlist manager's current playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, saved under
     * "StatusText" and compared with the no_track string to decide whether a stopped state may
     * blank the title.
     */
    private String statusText;
    /**
     * Looked up lazily and set to null in onStop; code that touches it checks for null, because it
     * may not exist in the inflated controls.
     */
    private SeekBar seekBar;
    private ImageButton playButton;   // Display the play icon
    private ImageButton pauseButton;  // Display the pause icon
    private ImageButton stopButton;

    /**
     * Holds the request kind 1, 2 or 3, which selects ringtone, notification or alarm; -1 means
     * nothing is pending, and every exit of the permission flow resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the list position of the track to use, since
     * onContextItemSelected passes the row position as the second argument of the permission
     * methods; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One toast reused by showToast, so a fast series of messages replaces the text instead of
     * queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Starting colour values; applyToolbarColor overwrites both whenever it finds a colour to use.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only when
     * this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart or playTrack before the connection
     * arrives does not bind again; onStop clears it.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries are off and
     * share is on; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped on each run of the blink runnable, so the time text alternates between shown and
     * hidden.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Both views are found lazily by setTrackTitle and setTimeText; trackTitleView is also set to
     * null on purpose to force the title to be set again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the looper of the thread that builds the activity; track info callbacks post
     * their dialog changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started while the service is paused on this playlist and stopped on any other state. Every
     * stop is paired with setting the time view back to VISIBLE, so the text is never left hidden
     * halfway through a blink.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /** The rotation of the display. */
    private int displayRotation = -1;

    /**
     * Each key written here is read back under the same name in onCreate, so renaming a key on one
     * side silently drops that value after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when a track info lookup is in flight; onCreate treats its presence as a
        // sign that the lookup must be repeated and loads the playlist fresh.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing; otherwise
        // the last stored trackInfoScrollY is not written at all.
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
        // These flags keep the refresh progress and the refresh menu entry consistent across
        // recreation, before the playlist manager reports again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * After the base delayed load, the same content ad layout used in onCreate is filled again.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * An accentColor of -1 means "take the text colour of the toolbar theme". Any other value is
     * used as is. Example: with -1 and a toolbar_theme attribute that resolves to a non-zero id,
     * the themed text colour becomes toolbarThemeColor. With -1 and no such attribute,
     * toolbarThemeColor keeps its previous value. The play, pause and stop icons and the title and
     * time texts are then tinted with toolbarThemeColor.
     */
    private void applyToolbarColor(int accentColor)
    {
        int color = accentColor;
        if (color == -1) {
            int toolbar_theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_id));
                toolbarThemeColor = color;
            }
        }
        else {
            toolbarThemeColor = color;
        }
        // The accent starts equal to the theme colour and is replaced only when the toolbar theme
        // resolves; that theme's accent is looked up with toolbarThemeColor as the fallback.
        toolbarAccentColor = toolbarThemeColor;

        int toolbar_theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme_id),
                                                             toolbarThemeColor);
        }

        // Each view may be absent from the inflated controls layout, so every lookup is checked
        // before it is tinted.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarThemeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls bar background as it was; the accent is always
     * passed on to applyToolbarColor, which handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * On connect, the activity refreshes the controls, resumes blinking when paused and reconciles
     * its playlist with the service's. It then starts any playback that is still pending.
     * setupPlaylistList runs the same pending-playback step when the playlist is ready after the
     * service connected, and whichever of the two runs with both present clears the flags.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose reference yields the
            // AudioService; the null checks that follow allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service has no playlist or an empty one, so it is given
                // ours; the service holds the same playlist, so ours is swapped for the service's
                // instance; or the service keeps a different playlist untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Sharing one Playlist object means index and state changes made by the
                    // service are seen directly by the adapter and by isPlayingPlaylist.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launch intent wins over playFirstTrackPending. Both are
                // cleared after one use, so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered then set to null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Turns service broadcasts into control updates. Every broadcast is ignored unless the
     * service's playlist is the same as this screen's, so playback of another list never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and the time to 0:00, shows the play button and
                    // ends blinking with the time text visible.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track message, so
                        // that message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused keeps the position on screen, shows play, and starts blinking the
                    // time as a paused cue.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text at once, switches to the
                    // pause button and resets progress, since the new stream has no position yet.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi reads the position and posts the progress updater, so
                        // the time keeps moving between broadcasts.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Any state change rebinds every row, so the adapter can redraw rows from the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a broadcast without the
                // extra leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded, not loaded, expanded, saved and error. It
     * replaces the playlist field and keeps the service in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A loaded playlist replaces the current one. Repeat is forced to OFF, shuffle is kept
            // from getPlaylistMode, and the playlist is then synced with the service, bound to the
            // list and saved.
            if ("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is true when the service has no playlist or holds
                // the same one, and only then is the service given the new instance.
                boolean servicePlaylistHasItems = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The reloaded playlist keeps the shuffle mode of the current playlist or the
                // service.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager exposes its result through a static current playlist; when that is
                // null, nothing on this screen changes.
                Playlist servicePlaylist = Radio3368_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistList();

                    // Saved right after a load so the manager writes the list, with the modes set
                    // here, back to the JSON file.
                    savePlaylist();

                    if (servicePlaylistHasItems) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Once the service has the new instance, the controls are refreshed and
                    // blinking restarts if the service is paused.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be used, the list is rebuilt from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistHasItems = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist servicePlaylist = Radio3368_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistList();

                    if (servicePlaylistHasItems) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra gives a null status and is ignored; an unknown name makes
                // valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expand failure ends the refresh progress, since only expanding
                        // starts it; load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Track index to play once both the playlist and the service are ready; -1 means none. Set
     * from the "AutoPlayTrack" extra on a fresh start only.
     */
    private int autoPlayTrack = -1;

    /**
     * Steps run in this order: inflate the controls, wire the buttons, set up the list, restore
     * saved fields, read the launch intent, then load or build the playlist and apply the initial
     * tint. setupPlaylistList relies on recyclerView and layoutManager existing, so the list setup
     * must come before any playlist is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3368_activity_title);

        // The stub in the main layout is replaced by the radio controls. NO_ID keeps the ids
        // defined inside radio_controls, which the button and text lookups below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three buttons route to onClick on this activity, which tells them apart by view id.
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

        // The recycler view must exist in audio_main; it is used without a null check here and in
        // the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId is -1 only before first use; it is used later to pick the app name text for
        // sharing.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the activity is recreated while a track info lookup was running; it makes the
        // load below ignore any stored playlist age.
        boolean gettingSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restoring the pending item lets onPrepareDialog for dialog 3 restart the lookup when
            // the managed dialog is shown again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingSavedTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored text is put back into the title view at once, before the service has
            // reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate asks for the first track, so playback starts only through
        // autoPlayTrack or explicit input.
        playFirstTrackPending = false;

        // When the manager is idle: an expandable playlist is loaded from its JSON file with a
        // maximum age, and a plain one is built directly from the resource arrays. When the
        // manager is busy, its coming broadcast supplies the playlist instead.
        if (!Radio3368_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio3368_track_types, R.array.Radio3368_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. A restored track info dialog or lookup
                // passes 0 instead.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // Expire every 24 hours
                if (showingTrackInfo || gettingSavedTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and id are used by expandPlaylist, so both routes build playlists
                // with the same identity.
                builder.path = "Radio3368/radio_playlist_146353_130378_3368";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                        R.array.Radio3368_track_files,
                                        R.array.Radio3368_track_titles,
                                        R.array.Radio3368_track_descriptions,
                                        R.array.Radio3368_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, matching what expandPlaylist sets, so playlists built
                // either way carry the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Binds the adapter and handles any pending auto-play if the service is already
                // connected.
                setupPlaylistList();
            }
        }
        else {
            // While the manager is busy, no new request is sent. The expandable flags are
            // recomputed only on a fresh start, because a recreation restores them from the
            // bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio3368_track_types, R.array.Radio3368_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If an expansion is already running, the refresh progress is shown again or deferred
            // until the menu exists.
            if (Radio3368_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // The rotation is recorded once at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The initial tint comes from the toolbar theme, since -1 asks for the theme text colour;
        // a later swatch may replace it.
        applyToolbarColor(-1);
    }

    /**
     * Every binding and receiver set up here is undone in onStop, and the null and flag checks
     * keep a start without a matching stop from adding a second one.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Don't do it more than once between stop and start
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService, so a start arriving before onServiceConnected
            // does not bind again.
            serviceBindRequested = true;

            // The START action and player type 3 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds whenever the cache connection has not completed; onServiceConnected for the cache
        // sets the flag and starts the cache sync task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action that AudioServiceReceiver handles. An action added there
        // must also be added here, or it is never delivered.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's five result actions; PLAYLIST_SAVED and ERROR are received here
        // even though they change little on screen.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is still bound from before, the controls catch up without waiting for a
        // broadcast.
        refreshPlaybackUi();
    }

    /**
     * Read in onRestart and onStop to decide whether the playlist manager is involved at all;
     * saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once the service and playlist are ready; onCreate clears it and the
     * playback steps clear it after use.
     */
    private boolean playFirstTrackPending;

    /**
     * When the screen returns from the stopped state with an expandable playlist, it rereads from
     * the manager's last status. EXPANDED expands again from resources, SAVED loads the file with
     * a one-day age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio3368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // Expire older than a day
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Scroll position and playlist state are written on every pause, so setupPlaylistList can
     * restore the scroll after recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it, so it is true only between
        // a configuration-change retain and the next pause.
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. The expandable playlist is saved first unless the manager is saving or
     * expanding. Then the cache task is cancelled, both services are unbound, all three receivers
     * are removed, the cached views are dropped and the refresh progress is collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Radio3368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            // cancel(true) lets the background loop end at its next isCancelled check, and
            // onPostExecute skips the list refresh for a cancelled task.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing both flags lets the next onStart bind again; audioService itself is kept
            // until onDestroy.
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Dropping these views forces a fresh lookup later; a null trackTitleView also makes
        // refreshPlaybackUi set the title again from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The track info task is cancelled before super.onDestroy, so no callback later posts a
        // dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The base activity calls this hook to set the layout; audio_main must contain the views
     * looked up in onCreate.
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
     * Share is pinned to the toolbar with its icon or removed, depending on shareActionVisible.
     * Refresh is kept only when needRefreshAction is set, and any progress requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh progress that was requested while refreshMenuItem was still null.
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        // The scroll position is saved before the playlist is rebuilt from resources with the
        // refresh progress shown.
        if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.isActive()) {
                String text = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as if it were a title.
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, text);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.hasPublicUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = formatTrackText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;
        }
        else if (itemId == R.id.stop) {
            // Stop goes through a service intent, so it works even when the service is playing
            // another playlist.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries count as handled only with a playlist; without one they fall through
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle entries never set handled, so after the mode changes the item is still
            // passed to the superclass and its answer is returned.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        // Unhandled items go to the superclass, and its result is returned unchanged.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.indicator_repeat) {
                // repeatMode is the playlist's current mode (OFF without a playlist), so each tap
                // moves to the next mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Sequential turns shuffle on; shuffle turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.pause) {
                // Pause is sent to the service unconditionally; the service decides what pausing
                // means for its current playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.play) {
                // The service is first given this screen's playlist and player type 3, then told
                // to play the current index. Without a playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String resource = getEventName();
                    String text = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. If
        // writing is now allowed and a request is pending, the flow continues to the storage
        // permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the request kinds passed to requestPermissions by
        // applyRingtoneWithPermission. Each maps to a RingtoneManager type, and
        // pendingRingtoneType supplies the track position.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including denied ones and codes
        // handled by the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * running and the service holds this playlist, so another list's playback always shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        show = show && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even if the view cannot be found, so it is still saved in
        // onSaveInstanceState and restored in onCreate.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ticks once a second while the service is playing. Each run copies the service position into
     * the seek bar and time text, with -1 meaning no position and 0:00, and posts itself again
     * only if isPlaying is still true. When the seek bar is missing, it posts through the time
     * view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the JSON playlist if it is younger than
     * maxAgeMilliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.action.LOAD",
                              null,
                              this,
                              Radio3368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3368_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until one of
     * them stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.action.EXPAND",
                              null,
                              getApplicationContext(),
                              Radio3368_PlaylistManager.class);

        // The builder gets the same path, id and modes as in onCreate; no tracks are added here,
        // and its playlist is stored in the manager before the request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio3368/radio_playlist_146353_130378_3368";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio3368_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids are passed, so the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3368_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3368_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3368_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3368_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3368_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Binds the playlist to the list by creating the adapter on first use and swapping the
     * playlist later. It restores the scroll position saved by savePlaybackState, then runs any
     * pending playback if the service is already connected.
     */
    private void setupPlaylistList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3368);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState; 0 is used when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Example: service paused on this same playlist, so nothing is
                // restarted; service playing anything, so it is not interrupted. The pending flags
                // are cleared either way.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrackPending = false;
            }
            else if (playFirstTrackPending) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, the item not a live stream, and for TYPE_RINGTONE a device with telephony. Only
     * then is SetRingtoneService started with the item, the playlist folder and the type. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) // TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream has no file to copy, so the toast names the requested
                        // sound type instead.
                        String errorString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist to trackIndex, then plays only if the adapter has an item there and the
     * service is connected. The service gets this playlist, player type 3 and no auto start, and
     * is sent the play action with the index. recyclerView must already exist here.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference makes refreshPlaybackUi set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind, and the
            // connection callback refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The mode goes to both the local playlist and the service's, which may be a different object,
     * and is saved under "PLAYLIST_MODE". commit writes synchronously before the toast. An empty
     * or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageString)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist, then the "REPEAT_MODE"
     * preference, with a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageString)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * True while the track info dialog is meant to be visible; the OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Content of the track info dialog. showTrackInfo and the asset failure path fill it, and
     * onSaveInstanceState stores it so a recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showing dialog 3;
     * it is cleared when a result arrives, on cancel, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs on every
     * showDialog, including the re-show after recreation. Dialog 2 shows the track info and dialog
     * 3 is the spinner shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2: { // R.layout.audio_track_info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both closing paths clear the flag, so a later rotation does
                                    // not reopen the dialog.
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup and removes the dialog, so the
                        // next showDialog(3) builds it again. If no task is running, nothing is
                        // done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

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

    /**
     * Case 2 copies the stored fields into the dialog. Case 3 starts the lookup for
     * pendingTrackInfoItem, so a spinner restored after rotation starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View view;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                     ? trackInfoTitle
                                     : getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, stream info, description) has a
                    // heading, a divider line and a text. All three are shown only when the value
                    // is non-empty, so sections with no data leave no empty heading.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Get the track info
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    TrackInfoTask.Listener listener = null;
                    // For a live stream, a StreamInfoTask queries its URI unless isNewBadHtml says
                    // the URI equals lastBadHtml; in that case the dialog opens at once with empty
                    // stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final AudioItem pendingItemf = item;
                            StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo result) {
                                    showTrackInfo(pendingItemf, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                     }
                    else {
                        // For a file item the listener ignores the title, album, artist and year
                        // it receives and calls showTrackInfo with empty stream info, so the
                        // dialog shows the item's own title and description.
                        pendingTrackInfoItem = item;
                        final AudioItem pendingItemf = item;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                showTrackInfo(pendingItemf, ShoutcastInfo.empty());
                            }
                        };
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileNameStr = item.uri;
                                String folderStr = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item URI.
                                // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; an
                                // empty or null folder gives "a.mp3".
                                String assetPath = (folderStr == null || "".equals(folderStr)) ? fileNameStr : folderStr + "/" + fileNameStr;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the lookup is dropped and the
                                // dialog is built from the item alone. The work is posted, so
                                // removeDialog does not run while the spinner is still being
                                // prepared.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = pendingItemf.title;
                                            trackInfoShoutcast = "";
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = pendingItemf.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                     }
                }
                else {
                    // With no pending item, for example when the spinner is re-shown after its
                    // lookup already ended, the spinner is removed on the next pass of the
                    // handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                     }
                }
                break;
            }
        }
    }

    /**
     * May be called from task callbacks, so it clears the task references at once and posts all
     * dialog work to the handler. The title gains the song title after two line separators.
     * Example: item "Station" and song "Tune" give "Station", a blank line, then "Tune". The
     * stream block holds five lines: status, listeners, peak, max and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        final ShoutcastInfo metadata = result;
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String delimeter = System.getProperty("line.separator");
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object counts as having no stream data.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + delimeter + delimeter + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status is reported as online and 0 as offline.
                        String shoutcastStatus = getString(metadata.status != 0
                                                           ? R.string.metadata_status_online
                                                           : R.string.metadata_status_offline);
                        String listenerStatus = getString(R.string.metadata_current_listeners,
                                                          metadata.currentListeners,
                                                          metadata.uniqueListeners);
                        String peakListenerStatus = getString(R.string.metadata_peak_listeners,
                                                              metadata.peakListeners);
                        String maxListenerStatus = getString(R.string.metadata_max_listeners,
                                                             metadata.maxListeners);
                        String bitrateStatus = getString(R.string.metadata_bitrate,
                                                         metadata.bitrate);
                        trackInfoShoutcast = shoutcastStatus + delimeter +
                                                listenerStatus + delimeter +
                                                peakListenerStatus + delimeter +
                                                maxListenerStatus + delimeter +
                                                bitrateStatus;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so their sections are hidden for
                    // every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the public URL
     * after a space, and wraps the result in the listening_to string. Example: title "T", artist
     * "A" and year "Y" with no album give "T (A, Y)". Without a title the URI is used; a null
     * track passes an empty string to the format.
     */
    private String formatTrackText(AudioItem track)
    {
        String trackText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackText = trackTitle;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (track.hasPublicUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            }
            else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Restored from and saved under "LastBad7Html"; volatile because the value is read from code
     * that may run off the main thread.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String uri)
    {
        // A null URI counts as not new, so a live item without a URI skips the stream query and
        // shows empty stream info.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The lookup task in flight, or null. The spinner's cancel handler and onDestroy cancel it;
     * showTrackInfo and the asset failure path clear it.
     */
    TrackInfoTask trackInfoTask;

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode comes from the playlist, then the service, and defaults to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, shared with any code that uses the same name, holding the
        // shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row so setupPlaylistList can scroll back to it. A result of
     * -1, with no row fully visible, is stored as 0. The playlist state and current index are
     * saved beside it. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false, and that blocks the ringtone entry and action.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFile(String path)
    {
        // The cache service maps the stored file name to a path, and the file must exist on disk
        // there; without the service, or with an empty name, the answer is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service already has a different playlist that neither matches the current field
        // nor isSameAs the new one, the method returns without handing over. Otherwise it carries
        // the service's track index and state over before calling setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the new playlist has the same item at
                    // that index. Otherwise the service's current item is searched for, first as
                    // an item and then by URI. Example: the playing item moved from index 4 to 2,
                    // so indexOf gives 2. Without a current item the index becomes -1 and is not
                    // applied.
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index was kept, so the new instance reflects
                // paused or playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; the single toast is created on first use and its
        // text is replaced each time.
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

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types used in this class are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the pending request, then needs the storage permission. If it is already granted,
     * setAsRingtone runs at once and the request is cleared. If not, the request kind doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back. A
     * rationale dialog comes first when the platform asks for one.
     */
    private void applyRingtoneWithPermission(int typeOfRequest, int ringtoneType)
    {
        pendingPermissionRequest = typeOfRequest;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio3368.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  typeOfRequest);
            }
        }
        else {
            // Kinds 1, 2 and 3 select ringtone, notification and alarm; ringtoneType here is the
            // track position passed on to setAsRingtone.
            switch (typeOfRequest) {
                case 1: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Records the pending request and explains why system settings access is needed. OK opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there; cancel drops the request.
     */
    private void requestSettingsPermission(int typeOfRequest, int ringtoneType)
    {
        pendingPermissionRequest = typeOfRequest;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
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
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(final String reason, final DialogInterface.OnClickListener buttonClickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below API level M writing settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static String getEventName()
    {
        // Always returns "radio_event".
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    /**
     * True when refresh progress was requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    private void updateRefreshProgress()
    {
        // With a menu item the progress shows now and nothing is deferred; without one it is
        // deferred until onCreateOptionsMenu.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also cancels any deferred start, so a menu created later does not show stale progress.
        startProgressWhenReady = false;
    }

    /**
     * Runs only when the service holds this playlist. When the service is active it sets the title
     * if the view was dropped, shows the position (or 0:00 for -1) and starts the one-second
     * updater while playing. Otherwise it shows 0:00. In both cases the play and pause buttons
     * follow isPlaying.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String timeString = currentPosition == -1 ? "0:00" : TimeFormatter.format(currentPosition);
                setTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks the manager to
     * write it to "Radio3368_playlist.json"; the result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3368.PlaylistManager.action.SAVE",
                              null,
                              this,
                              Radio3368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3368_playlist.json");

        Radio3368_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Walks the playlist off the main thread and brings each item's cache record in line with what
     * is on disk, the network state and the track the service is playing. It returns whether
     * anything changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute.
     */
    final class CacheStateSyncTask extends AsyncTask {

        Radio3368 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network answers are read once per run, so every item is judged against the
                // same state.
                boolean isWifi = NetworkState.isCacheAvailable();
                boolean queueDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // item, so no row here matches it.
                    boolean sharedPlaylists = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sharedPlaylists
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack;
                        isCurrentTrack = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A preserved file stays preserved only on an available cache network
                            // and only if it still exists on disk; otherwise preservation is
                            // removed and the list needs a refresh.
                            if (cacheItem.preserved) {
                                boolean isCachable = isWifi ? activity.isCachedFile(cacheItem.fileName) : false;
                                if (!isCachable) {
                                    activity.audioCacheService.setPreserved(uri, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachable = isWifi ? activity.isCachedFile(cacheItem.fileName) : false;
                                if (isCachable) {
                                    activity.audioCacheService.setPreserved(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            // Queued items download once downloads are allowed, but only when
                            // downloadable and not a live stream.
                            if (queueDownloads && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING
                                || currentState == CacheItem.CacheState.STREAMING)
                                && (!sharedPlaylists || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }
                        // The current track is marked STREAMING, PLAYING or PAUSED from the
                        // service. When the service is neither playing nor paused, continue skips
                        // the refresh flag.
                        if (sharedPlaylists && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            needRefresh = true;
                        }
                    }
                }
                else {
                    // Without a playback service, only preservation and downloaded states are
                    // reconciled; playing states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.preserved) {
                                boolean isCachable = isWifi ? activity.isCachedFile(cacheItem.fileName) : false;
                                if (isCachable) {
                                    continue;
                                }
                                activity.audioCacheService.setPreserved(uri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachable = isWifi ? activity.isCachedFile(cacheItem.fileName) : false;
                                if (isCachable) {
                                    activity.audioCacheService.setPreserved(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                // Items with neither preserved nor downloaded state are skipped
                                // without setting the flag.
                                continue;
                            }
                            needRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object objResult)
        {
            // Runs on the main thread. The list is redrawn only for a task that was not cancelled,
            // reported a change, and still has its recycler view.
            Boolean result = ((Boolean) objResult);
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override public void onItemClick(int index)
    {
        // Negative positions, which the adapter may report for a row with no position, are
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String resource = getEventName();
        String text = getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row index as its item id and an action as its group id;
     * onContextItemSelected reads both. Track info is added only when the row has an item, and
     * ringtone needs telephony as well as its flag.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MUSICSERVICE_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MUSICSERVICE_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MUSICSERVICE_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MUSICSERVICE_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MUSICSERVICE_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, so -1 means no row and the selection goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm follow the same route. Settings write access is
                // needed first, then the storage permission, and the request kind 1, 2 or 3
                // travels with the row position.
                case MUSICSERVICE_RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, position);
                        }
                        else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case MUSICSERVICE_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, position);
                        }
                        else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case MUSICSERVICE_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, position);
                        }
                        else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case MUSICSERVICE_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;

                        String shareText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = formatTrackText(audioItem);
                                // Falls back to the app name when the formatted text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MUSICSERVICE_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem clickedItem = null;
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            boolean isLive = clickedItem.type.isLiveStream();
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // it to start the lookup.
                            pendingTrackInfoItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MUSICSERVICE_PLAY_GROUP:
                case MUSICSERVICE_PLAY_GROUP2: {
                    playTrack(position);

                    String resource = getEventName();
                    String text = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service shares with this screen, so a menu on another row never pauses the
                // playing one.
                case MUSICSERVICE_PAUSE_GROUP: {
                    boolean isValidPausableItem = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sharePlaylist = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                        isValidPausableItem = sharePlaylist;
                    }
                    if (isValidPausableItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MUSICSERVICE_STOP_GROUP: {
                    boolean isValidPausableItem = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sharePlaylist = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                        isValidPausableItem = sharePlaylist;
                    }
                    if (isValidPausableItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current track of the shared playlist, the service seeks to 0; for any
                // row, the cache's stored progress is reset to 0 when the cache service is bound,
                // and the list is redrawn.
                case MUSICSERVICE_REWIND_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServiceRewind = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                        if (isServiceRewind) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MUSICSERVICE_PRESERVE_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.setPreserved(audioItem.uri, true);
                        }
                    }
                    break;
                }
                case MUSICSERVICE_QUEUE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Live streams and items that cannot be downloaded are skipped.
                            // Without a bound cache service, the download is requested through an
                            // intent to AudioCacheService instead.
                            boolean isDownloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (isDownloadable) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case MUSICSERVICE_QUEUE_GROUP2: {
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isDownloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (isDownloadable) {
                                // Two separate request codes from RequestCodes.next keep the play
                                // and load PendingIntents from replacing each other, since
                                // PendingIntents that differ only in extras are treated as the
                                // same. The play intent carries the track, playlist id, manager
                                // prefix, title and a way to reload the playlist file.
                                int autoPlayRequest = RequestCodes.next();
                                Playlist cachePlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                                if (cachePlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", cachePlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio3368_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio3368_PlaylistManager.createLoadIntent(this, "Radio3368_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, autoPlayRequest, playIntent, 0);
                                // A null PendingIntent means the play request could not be
                                // prepared, so nothing is queued and a toast is shown.
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }

                                    String resource = getEventName();
                                    String text = getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, through the bound cache service or, when it is
                // not bound, through a DELETE intent.
                case MUSICSERVICE_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Group ids tell the context menu actions apart in onContextItemSelected, so each value must
     * stay distinct; item ids carry row positions instead.
     */
    private static final int MUSICSERVICE_TRACK_INFO_GROUP       = 6;
    private static final int MUSICSERVICE_RINGTONE_GROUP         = 1;
    private static final int MUSICSERVICE_NOTIFICATION_GROUP     = 2;
    private static final int MUSICSERVICE_ALARM_GROUP            = 3;
    private static final int MUSICSERVICE_SHARE_GROUP            = 4;

    private static final int MUSICSERVICE_PLAY_GROUP             = 14;
    private static final int MUSICSERVICE_PLAY_GROUP2            = 15;
    private static final int MUSICSERVICE_PAUSE_GROUP            = 16;
    private static final int MUSICSERVICE_STOP_GROUP             = 17;
    private static final int MUSICSERVICE_REWIND_GROUP           = 18;

    private static final int MUSICSERVICE_QUEUE_GROUP2           = 11;
    private static final int MUSICSERVICE_QUEUE_GROUP            = 12;
    private static final int MUSICSERVICE_PRESERVE_GROUP         = 13;
    private static final int MUSICSERVICE_DELETE_GROUP           = 19;

    private AudioService audioService;
    /**
     * Set when the cache service connects; the cache sync task and the context menu actions read
     * it and fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheLoader;
    /**
     * On connect, the cache service is pointed at "audio_cache.dat", preloads this screen's
     * "Radio3368_cache.dat", and a new cache sync task is started for the current playlist. On
     * disconnect, the bound flag and cacheLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio3368_cache.dat");
            metadataTask = new CacheStateSyncTask();
            metadataTask.activity = Radio3368.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

}
