/*
 * Presents a list of audio tracks with playback controls, driving an AudioService for playback and
 * an AudioCacheService for downloads while keeping its own Playlist in step with the one the
 * service holds. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds and unregisters, so
 * service calls are meant to happen between those two callbacks. The playlist is either built from
 * resource arrays in onCreate or delivered by Radio31707_PlaylistManager through broadcasts after
 * a load or expand request, and syncServicePlaylist and refreshPlaylistView then reconcile it with
 * the service. Service broadcasts update the title, time, seek bar and buttons only while the
 * service is playing this same playlist. Context menu groups lead to a track info dialog, ringtone
 * setting behind permission steps, sharing, and download and cache actions.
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps in list rows arrive here as positions into playlist.
 */
public class Radio31707 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; it is consulted only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track info dialog's contents live in these fields rather than in the dialog.
     * showTrackInfo fills them, onCreate restores them, onPrepareDialog copies them into dialog 2,
     * and onSaveInstanceState stores them, so an open dialog can be rebuilt after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * start the fetch, showTrackInfo clears it, and onSaveInstanceState saves it only while
     * non-null, which is how onCreate learns that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled when progress dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml reports a uri equal to this value as not new, which sends a live stream straight
     * to showTrackInfo with empty info instead of starting a network fetch. It is carried across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share paths use it for the fallback
     * text.
     */
    int appNameResId;
    private View trackInfoView;
    /**
     * Selects how the playlist is obtained: when true it comes from the playlist manager service
     * and is saved in onStop and reloaded or re-expanded in onRestart; when false onCreate builds
     * it directly from resource arrays.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * refreshItem is the menu item that shows the spinner; refreshSpinning records that the
     * spinner should start once the menu exists; needRefresh decides whether onCreateOptionsMenu
     * keeps the refresh item at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * The activity's own copy of the track list. It may be replaced by the service's instance in
     * onServiceConnected or by a newly loaded playlist from the manager broadcasts, so no caller
     * should hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by the Stopped broadcast and cleared in onStop; while it is null
     * positionUpdater and the position broadcast only update the time text.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerMode streamType;
    private Toast toast;
    private String statusText;
    private int themeColor;
    private int themeAccentColor;
    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService so onStart and playTrack do not bind a second
     * time while the connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Gate the context menu entries and the matching actions in onContextItemSelected. Within this
     * class they are assigned only in the constructor, so ringtone, notification and alarm entries
     * stay off and share stays on.
     */
    private boolean allowRingtone;
    private boolean allowNotification;
    private boolean allowAlarm;
    private boolean allowShare;
    private boolean showShareItem;
    /**
     * Toggled by the blinker on each tick; its value decides whether the time view is shown or
     * hidden on the next tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts onto the thread that constructs the activity, which
     * for an Android activity is the main thread; showTrackInfo and the info dialog use it to
     * touch views from there.
     */
    private final Handler handler;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheHelper;
    private CacheSyncTask cacheTask;
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a service and a playlist consumes
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex;
    /**
     * Requests playback from track 0 under the same consume-once rule as autoPlayIndex; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private int toolbarColor;

    /**
     * Starts with no service or cache binding, no resolved app name and no pending autoplay; the
     * two colour fields hold an initial value until applyThemeColors replaces them.
     */
    public Radio31707() {
        this.appNameResId = -1;
        this.trackTitleView = null;
        this.currentTimeView = null;
        this.streamType = PlayerMode.STREAM;
        this.toast = null;
        this.themeColor = -0x20000001;
        this.themeAccentColor = -0x20000001;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.allowRingtone = false;
        this.allowNotification = false;
        this.allowAlarm = false;
        this.allowShare = true;
        this.showShareItem = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayIndex = -1;
        this.autoPlayPending = false;
    }

    private static boolean enabled = true;

    /**
     * Receives the result of the bindService calls made in onStart and playTrack. It keeps the
     * service, refreshes the controls, restarts the blinking time if the service is paused on this
     * playlist, then reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cls, IBinder binder) {
            // The binder carries a reference to the service whose get() result may be null, which
            // is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist with player type 3 and auto start off, so binding alone does not
                    // start playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already plays an equivalent playlist, the activity
                        // adopts the service's instance so both sides share one current index and
                        // state, and the adapter is pointed at it so the rows show the service's
                        // position.
                        boolean autoAdvance = playlist.isSameAs(servicePlaylist);
                        if (autoAdvance) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Autoplay runs after the playlist hand-over so playTrack sends the index
                    // against the playlist the service now holds. Each flag is cleared after use
                    // so a later reconnect does not start the track again.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cls) {
            serviceBound = false;
        }
    };

    /**
     * Builds share text in order of preference: the service's now-playing text, unless it equals
     * the no_track string, followed by a space and the current item's uri when hasPublicUrl is
     * true; otherwise the activity playlist's current item through buildNowPlayingText; and
     * finally the app name. Each is wrapped in the listening_to format.
     */
    private void sharePlaylist() {
        String text = "";
        if (this.audioService != null && this.audioService.isActive()) {
            String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem currentAudioItem = this.audioService.getCurrentItem();
            if (currentAudioItem != null) {
                if (currentAudioItem.hasPublicUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentAudioItem.uri;
                }
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            text = this.getString(R.string.listening_to,
                    AppInfo.getAppName(this, this.appNameResId));
        }
        // Sends a plain-text ACTION_SEND intent straight to startActivity, so the platform's app
        // picker decides where it goes.
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(shareIntent);
    }

    /**
     * Formats an item for sharing. With no title the uri alone is used; with a title, any
     * non-empty album, artist and year are appended in that order inside parentheses, then a space
     * and the uri if the item has a public url. Example: title "Song", album "Live", no artist,
     * year "1999" gives "Song (Live, 1999)". A null item or one with no title and no uri formats
     * listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                // Evaluate metadata availability
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    // Build second part of annotated title
                    String metadata = title + " (";
                    if (haveAlbum) {
                        metadata += album;
                        if (haveArtist) {
                            metadata += ", " + artist;
                        }
                        if (haveYear) {
                            metadata += ", " + year;
                        }
                    } else if (haveArtist) {
                        metadata += artist;
                        if (haveYear) {
                            metadata += ", " + year;
                        }
                    } else if (haveYear) {
                        metadata += year;
                    }
                    title = metadata + ")";
                }
                nowPlayingText = title;
                if (item.hasPublicUrl()) {
                    // In this branch title is non-empty, so the space is always added before the
                    // uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    nowPlayingText = title + item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * When the cache service connects, it is told which cache file is current and asked to preload
     * this screen's own cache file before CacheSyncTask starts, so the task sees loaded cache
     * records. The task's activity field must be set before execute because doInBackground reads
     * everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cls, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio31707_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio31707.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName cls) {
            // cacheService keeps its last reference here; only the flag and cacheHelper are reset.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Stores the requested type and track first because the permission paths resume later through
     * the dialog, onRequestPermissionsResult or onActivityResult and read them from these fields.
     * Without storage permission it shows a rationale dialog when the platform asks for one, or
     * requests the permission directly using the type (1, 2 or 3) as request code. With permission
     * it sets the sound at once, mapping menu type 3 to setAsRingtone type 4, and clears the
     * pending values.
     */
    private void requestRingtoneSet(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // -1 is the positive button and -2 the negative one. The positive case
                        // returns before the clearing below so the pending values survive until
                        // onRequestPermissionsResult reads them; the negative case falls through
                        // and clears them.
                        switch (which) {
                            case -2: {
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio31707.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio31707.this.pendingRingtoneType);
                                return;
                            }
                        }
                        Radio31707.this.pendingRingtoneType = -1;
                        Radio31707.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio31707.this.pendingRingtoneType = -1;
                        Radio31707.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request code is the ringtone type, 1, 2 or 3, matching the cases handled in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Always asks first through the dialog; OK opens the system screen for changing system
     * settings for this package with request code 50, and onActivityResult checks the permission
     * again and resumes with requestRingtoneSet. Cancel, the negative button or dismissing the
     * dialog clears the pending values.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        final int requestCode = 50;
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2: {
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri targets this application's own entry on the settings
                        // screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        Radio31707.this.startActivityForResult(intent, requestCode);
                        return;
                    }
                }
                Radio31707.this.pendingRingtoneType = -1;
                Radio31707.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Radio31707.this.pendingRingtoneType = -1;
                Radio31707.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; back or touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener listener2) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(listener2).create().show();
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the write is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the playlist manager service to load the playlist from the JSON file, passing the
     * maximum age through unchanged. Results come back as the LOADED or NOT_LOADED broadcasts that
     * PlaylistManagerReceiver handles, and only while it is registered between onStart and onStop.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.action.LOAD", null, this, Radio31707_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31707_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the pending item and task first, so onSaveInstanceState no longer records a fetch in
     * progress, then does all view work in a runnable posted to the main-thread handler. That
     * runnable removes progress dialog 3, fills the track info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingItem = null;
        this.pendingTask = null;
        if (this.handler != null) {
            this.handler.post((Runnable)new Runnable() {
                @Override
                public void run() {
                    String msg = "";
                    Radio31707.this.removeDialog(3);
                    // info is compared by reference with ShoutcastInfo.empty(), not by content; a
                    // null info or that object gives a title-only dialog with no stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, two line
                        // separators, then the song, e.g. "Station", blank line, "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Radio31707.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio31707.this.trackInfoTitle = item.title;
                        }
                        // The stream section has one line each for online or offline (status
                        // non-zero means online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, joined with the platform line separator.
                        msg = Radio31707.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio31707.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Radio31707.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Radio31707.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Radio31707.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        Radio31707.this.trackInfoTitle = item.title;
                    }
                    Radio31707.this.trackInfoShoutcast = msg;
                    // Artist, album and year are always reset to empty here, so onPrepareDialog
                    // hides those sections for every freshly fetched item.
                    Radio31707.this.trackInfoArtist = "";
                    Radio31707.this.trackInfoAlbum = "";
                    Radio31707.this.trackInfoYear = "";
                    Radio31707.this.trackInfoDescription = item.description;
                    // A new item starts the description at the top; only a restored dialog reuses
                    // a saved scroll offset.
                    Radio31707.this.trackInfoScrollY = 0;
                    Radio31707.this.showingTrackInfo = true;
                    Radio31707.this.showDialog(2);
                    Radio31707.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * -1 means no request pending. Both are set by requestRingtoneSet and requestWriteSettings and
     * cleared when a permission step ends, whether it succeeded or not.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Scroll offset of the track info description, read from the view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    boolean isNewHtml(final String html) {
        boolean b = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            b = true;
        }
        return b;
    }

    /**
     * Reuses one Toast so rapid mode changes replace the shown text instead of queueing several
     * toasts; null or empty text is ignored.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no colour was supplied, in which case the text colour of the toolbar theme is used,
     * or the previous value is kept if the theme attribute does not resolve. Play, pause and stop
     * icons are tinted with SRC_IN and the title and time text are recoloured with that value. It
     * is called with -1 from onCreate and with the swatch text colour from onToolbarSwatchReady.
     */
    private void applyThemeColors(final int toolbarColor) {
        if (toolbarColor != -1) {
            this.themeColor = toolbarColor;
        }
        else {
            final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // resolveAttr returning 0 means the toolbar_theme attribute did not resolve.
            if (toolbarThemeId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        // The accent defaults to the main colour and is replaced only when the toolbar theme
        // resolves.
        this.themeAccentColor = this.themeColor;
        final int toolbarThemeId2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId2 != 0) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId2), this.themeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for type 1 a phone-capable device; each failure shows a long toast and stops. On success
     * SetRingtoneService is started with the item, the playlist folder and the type, and its
     * answer arrives through the SET_RINGTONE broadcasts registered in onStart.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        final boolean externalStorageWritable = "mounted".equals(Environment.getExternalStorageState());
        if (externalStorageWritable) {
            if (this.playlist != null) {
                AudioItem ringtoneItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    ringtoneItem = this.playlist.getItem(trackIndex);
                }
                if (ringtoneItem != null) {
                    // The toast text uses ringtoneTypeLabel, which accepts only types 1, 2 and 4,
                    // the values every caller in this class passes.
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean canSet = true;
                    final boolean phoneCapable = this.isPhoneCapable();
                    // Type 1 on a device without telephony is refused with the
                    // unable_to_set_ringtone_on_wifi message; notification and alarm types are not
                    // affected.
                    if (!phoneCapable && ringtoneType == 1) {
                        canSet = false;
                    }
                    if (canSet) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1 to the ringtone label, 2 to the notification sound and 4 to the alarm sound; any
     * other value, including the menu code 3, throws IllegalArgumentException, so callers must map
     * menu codes first.
     */
    private String ringtoneTypeLabel(final int ringtoneType) {
        int labelResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelResId = R.string.ringtone;
                    break;
                case 2:
                    labelResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            labelResId = R.string.alarm_sound;
        }
        return this.getString(labelResId);
    }

    /**
     * The time view is looked up once and cached; onStop does not clear this cache, unlike the
     * title view and seek bar.
     */
    private void setCurrentTime(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Marks the index as current on the activity playlist, then looks the item up through the
     * adapter, so nothing plays until refreshPlaylistView has installed an adapter. With an item
     * and a known service it hands the playlist over and sends the play action with TRACK_INDEX
     * through startService, which keeps the service running independently of the binding.
     */
    private void playTrack(final int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(playlistIndex);
        }
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlistIndex);
            this.startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // writes the title only when the view reference is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE; the request flag is set first so onStart does not
                // issue a second bind before onServiceConnected runs.
                this.bindService(playIntent, this.audioConnection, 1);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * The text is stored even when no view exists yet, so onSaveInstanceState keeps it and the
     * Stopped handling can compare against what is shown.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Updates the activity playlist and the service's playlist separately, since they may be
     * different objects, then persists the enum name under PLAYLIST_MODE with a synchronous
     * commit, which getShuffleMode reads back first. The toast appears only for non-empty text, so
     * the menu paths pass null and stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Goes through the service's setRepeatMode method rather than its playlist field, updates the
     * activity playlist, and persists the name under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Builds an empty playlist carrying only path, expand mode, current shuffle mode, repeat off
     * and the class name as id, and places it in the manager's static loaded-playlist slot before
     * starting the EXPAND request. The intent names the resource arrays to expand from and asks
     * the manager to save afterwards; the spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio31707_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio31707/radio_playlist_146353_130378_31707";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id that onCreate gives the playlist built directly from resources.
        builder.id = this.getClass().getName();
        Radio31707_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31707_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31707_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31707_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31707_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31707_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, then scrolls to
     * the position saveListPosition stored, defaulting to 0. Last it runs any pending autoplay
     * when both a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this,
                    (PlaylistAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_radio31707));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // An autoplay request is dropped when the service is busy with something that should not
        // be interrupted: playing anything, or paused on this same playlist. It plays when the
        // service is stopped or paused on another playlist; e.g. paused elsewhere with
        // autoPlayIndex 2 leads to playTrack(2).
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                final boolean autoAdvance = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (!this.audioService.isPaused() || autoAdvance) {
                        this.autoPlayIndex = -1;
                        this.autoPlayPending = false;
                        return;
                    }
                }
                this.playTrack(this.autoPlayIndex);
                this.autoPlayIndex = -1;
            }
            else {
                // Without an index the pending flag applies the same rules but starts track 0.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean autoAdvance = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (!this.audioService.isPaused() || autoAdvance) {
                        this.autoPlayPending = false;
                        return;
                    }
                }
                this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * One named preferences file holds shuffle and repeat modes; list position lives separately in
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE name, then the activity playlist's mode, then the
     * service's, else SEQUENTIAL. A saved name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffle = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }
    /**
     * Stores the first fully visible row, using 0 when none is fully visible (including an empty
     * list), together with the playlist state name and current index when a playlist exists, in
     * the activity preferences that refreshPlaylistView reads.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever either side is missing; this is the gate for broadcast handling, the UI
     * refresh and prev/next routing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (this.audioService != null && this.playlist != null) {
            playing = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Also clears refreshSpinning so onCreateOptionsMenu does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Before the menu exists there is no item to expand, so the request is remembered in
     * refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        }
        else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Acts only when the service plays this playlist. When active it fills the title if no title
     * view is cached, shows the position or "0:00" for -1, and starts positionUpdater one second
     * later while playing; when inactive it resets the time. The buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getPosition();
                    this.setCurrentTime((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                    }
                }
                else {
                    this.setCurrentTime("0:00");
                }
                this.updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; otherwise play is
     * shown. 8 is View.GONE and 0 View.VISIBLE, so exactly one of the two buttons takes the space.
     */
    private void updatePlayButtons(final boolean b) {
        final boolean showPause = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Like expandPlaylist, the playlist reaches the manager through its static slot, set before
     * the SAVE request is started.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.action.SAVE", null, this, Radio31707_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31707_playlist.json");
        Radio31707_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Callers here have already set playlist to newPlaylist. When the service's playlist does
        // not match it but is the same list, the service's current item is located in the new
        // copy: keep the service's index if the item there is the same, else search by item and
        // then by uri, and apply it only if valid. Example: the service is on index 5, the new
        // copy has that item at 7, so index 5 differs and indexOf yields 7. An unrelated service
        // playlist returns early and is left alone.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist otherPlaylist = this.audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.prepare();
                if (!otherPlaylist.matches(this.playlist)) {
                    if (!otherPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = otherPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        final AudioItem newItem = this.audioService.getCurrentItem();
                        if (newItem != null) {
                            newIndex = newPlaylist.indexOf(newItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist inherits the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.state = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which simply hands the new one over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Static with the activity passed in so CacheSyncTask can call it from its background thread;
     * false without a cache service or with a null or empty path, otherwise true only when the
     * cache's file for that path exists.
     */
    static boolean isCachedFilePresent(final Radio31707 activity, final String filePath) {
        return activity.cacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.cacheService.getPath(filePath)).exists();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the seek bar and time once a second and reschedules itself only while the service
     * reports playing, so it stops by itself on pause or stop. A position of -1 is shown as
     * "0:00". With no seek bar it posts on the time view, which setCurrentTime has just looked up.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        progressBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible to mark a paused track. It is
     * started on pause and stopped on prepare, play and stop, where the view is also forced
     * visible so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED drives
     * buttons, blink and time; POSITION_CHANGED the seek bar and time; NOW_PLAYING_TEXT_CHANGED
     * and ERROR the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw, so the sender must include
                // a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button is shown before audio starts and progress
                    // and time are reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(SeekBar.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi reads the position and starts the once-a-second
                        // updater, so the time keeps moving without POSITION_CHANGED broadcasts.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(SeekBar.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // The seek bar is looked up here on first need and reset with the time. A
                    // previous track title is blanked, but a title that already reads no_track is
                    // left in place.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(SeekBar.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                }
                // Every state change redraws all rows so each row's playing marker follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track message. When the service is stopped and the
                // title shows something other than no_track, the new text is replaced by an empty
                // string, matching the Stopped handling; e.g. stopped with "Song" shown gives a
                // blank title.
                String statusMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                if (statusMessage == null || statusMessage.length() == 0) {
                    statusMessage = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusMessage = "";
                        }
                    }
                }
                setTrackTitle(statusMessage);
            }
            else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; any other tap plays
     * that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the list position, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone (only on phone-capable devices), 2
     * notification, 3 alarm, 4 share. Nothing is added for an invalid position or missing
     * playlist.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio31707_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 is the return from the write settings screen opened by requestWriteSettings.
     * If writing is now allowed and a request is pending it resumes with requestRingtoneSet, which
     * then checks storage permission; otherwise the pending request is dropped. super always
     * receives the result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtoneSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control sends an intent to the bound service's class. Taps before the service has
     * connected do nothing for play, pause and stop.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the activity playlist's current index, or 0 without a playlist, with
                // player type 3.
                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service; otherwise
            // only the activity playlist's cursor moves and the rows are redrawn, without starting
            // playback. With no playlist a toast is shown.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle follows getShuffleMode, so the persisted value rather than the playlist's
            // field decides the next state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the list position from onCreateContextMenu, and -1 is not a position so it
     * goes to super. onCreateContextMenu in this class adds groups 1 to 4 and 6; groups 11 to 19
     * are handled here as well. Any group that does nothing still returns true, except the
     * unmatched groups above 4, which go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3; onPrepareDialog starts the
        // actual fetch from pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (this.allowRingtone) {
                    // Ringtone, notification and alarm all need permission to write system
                    // settings first, then storage permission inside requestRingtoneSet.
                    if (this.canWriteSettings()) {
                        this.requestRingtoneSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.allowNotification) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.allowAlarm) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.allowShare) {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String text = this.buildNowPlayingText(selected);
                            // buildNowPlayingText formats listening_to, so the app name fallback
                            // is used only when that formatted text is empty.
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download, then play when done. The play intent for AudioService carries the track
            // index, player type 3, playlist id, manager action prefix, title and a PendingIntent
            // that reloads the playlist file, so playback can restore the list even if this screen
            // is gone. Each PendingIntent uses a fresh RequestCodes value, because PendingIntents
            // that differ only in extras would otherwise be treated as the same one.
            case 11:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31707_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio31707_PlaylistManager.createLoadIntent(this, "Radio31707_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with the same autoplay PendingIntent
                            // starts the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(selected.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    // Plain download without autoplay; live streams and items that are not
                    // downloadable fall through and are reported as handled.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(selected.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the chosen row is the service's current track on this
            // same playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart: for the current track the service seeks to 0 and the cached progress is
            // reset; for any other track only the cached progress is reset. Rows are redrawn only
            // when something was changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent to the
            // cache service when not bound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                if (groupId > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * Inflates the control bar into its stub, wires the three buttons, sets up the list, restores
     * saved state, reads autoplay only on a fresh launch, and decides where the playlist comes
     * from. If the manager is already loading, nothing new is requested and the result arrives by
     * broadcast after onStart registers the receiver.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio31707_activity_title);
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoreTrackInfo;
        if (bundle != null) {
            // restoreTrackInfo is true when the info dialog was open or a fetch was pending, which
            // makes the load below use a maximum age of 0.
            restoreTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoreTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoreTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoreTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Read only on first creation so a recreated activity does not start the same track again.
        if (intent != null && bundle == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Not loading: an expandable list is requested from the manager with a maximum age of
        // 86400000 ms (24 hours), or 0 when track info is being restored, and the refresh item is
        // kept. Otherwise the playlist is built at once from the resource arrays with the same id
        // and modes expandPlaylist uses, and shown.
        if (!Radio31707_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio31707_track_types, R.array.Radio31707_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31707/radio_playlist_146353_130378_31707";
                final Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Radio31707_track_files,
                        R.array.Radio31707_track_titles, R.array.Radio31707_track_descriptions, R.array.Radio31707_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                // On a fresh start both flags take the expandability check; after recreation the
                // restored values are kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio31707_track_types,
                        R.array.Radio31707_track_files);
            }
            if (Radio31707_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch and removes the dialog so it is created anew
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Radio31707.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio31707.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        if (Radio31707.this.pendingTask != null) {
                            Radio31707.this.pendingTask.cancel(true);
                            Radio31707.this.pendingTask = null;
                            Radio31707.this.pendingItem = null;
                            Radio31707.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is kept and always shown as an action (2 is SHOW_AS_ACTION_ALWAYS) when
     * showShareItem is true, otherwise removed. The refresh item is kept only when needRefresh,
     * and its reference is what the spinner methods expand and collapse; a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops an info fetch still running and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are not handled go to super. Refresh saves the list position first so the view
     * can scroll back after the expanded list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                this.sharePlaylist();
                handled = true;
                break;
            // After changing the mode these two report unhandled, so super.onOptionsItemSelected
            // also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position so refreshPlaylistView can restore it on the next load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 each optional section (artist, album, year, stream info, description) shows its
     * heading, divider and text only when its field is non-empty and is set to GONE otherwise; the
     * title falls back to track_has_no_title. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new description has
                            // been laid out; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio31707.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch stream info with StreamInfoTask when isNewHtml allows it,
            // otherwise show basic info at once. Other items read tags from an asset file
            // descriptor or a remote uri; the tag listener ignores the tag values and shows basic
            // info with no stream section.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final ShoutcastInfo result) {
                                Radio31707.this.showTrackInfo(item, (ShoutcastInfo)result);
                            }
                        });
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        Radio31707.this.showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    this.pendingTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // An empty or missing folder leaves the uri as the asset path; e.g. folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio31707.this.showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                final RemoteInfoTask streamTask = new RemoteInfoTask(tagsListener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, such as after recreation once the fetch had finished, the
            // progress dialog is removed on a later handler turn rather than during its own
            // prepare.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio31707.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestRingtoneSet; 3 maps to setAsRingtone
     * type 4. A grant result of 0 is PERMISSION_GRANTED. The pending values are cleared afterwards
     * for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a status of EXPANDED expands again from
     * resources and SAVED reloads the file with a maximum age of 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio31707_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a fetch is running, since onCreate treats its presence as a
     * fetch to restart. The description scroll offset is read from the dialog view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player mode, binds the audio service with the START action and player type 3
     * unless bound or already requested, binds the cache service with BIND_AUTO_CREATE, and
     * registers three receivers with LocalBroadcastManager, so only broadcasts sent in-process
     * arrive. Each receiver is registered only when its field is null, so a second onStart without
     * onStop does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Does nothing while audioService is null, so on a first start the UI is filled in by
        // onServiceConnected instead.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds both services, unregisters the receivers and drops the cached title view and
     * seek bar, so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio31707_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.progressBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A colour of -1 means no swatch colour, in which case the control bar background stays
     * unchanged; the text colour is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist
     * with repeat off and the saved shuffle mode, reconcile it with the service and redraw; LOADED
     * also saves it back and refreshes the controls. NOT_LOADED falls back to expanding from
     * resources. Among ERROR statuses only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean playingThisPlaylist = false;
            if ("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the comparison is against the old list:
                // the service should take the new list only if it has none or was playing the same
                // one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio31707_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (playingThisPlaylist) {
                        // Non-null here, because playingThisPlaylist can only be true when
                        // audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio31707_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The manager was asked to save after expanding, so unlike LOADED no save is
                    // started here.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist was delivered, so the spinner never stays after an
                // expand finishes.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev130378.app146353.Radio31707.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A missing status leaves the spinner alone; an unknown name makes valueOf
                    // throw.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item on a background thread and
     * returns whether anything changed; onPostExecute then redraws the rows. It checks for
     * cancellation before each item and returns early with the changes so far, since onStop
     * cancels it.
     */
    private final class CacheSyncTask extends AsyncTask {
        Radio31707 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return (Boolean) changed;
            }
            // NetworkState.isCacheAvailable() decides whether cached files may be kept; when
            // NetworkState.isDownloadAllowed() is true, items still QUEUED are started below.
            boolean cachingOn = NetworkState.isCacheAvailable();
            boolean wifiOnly = NetworkState.isDownloadAllowed();
            if (this.activity.audioService != null) {
                boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // When the service plays another playlist, items are compared with
                // AudioItem.empty(), so no item of this list counts as the current track.
                AudioItem playingItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                for (int i = 0; i < this.activity.playlist.size(); i++) {
                    if (!isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean playingThis = item.isSameTrack(playingItem);
                            if (this.activity.cacheService.isReady(path)) {
                                CacheItem ci = this.activity.cacheService.getItem(path);
                                // A preserved item loses that mark when caching is off or its file
                                // is gone; a DOWNLOADED item becomes preserved if its file exists
                                // and caching is on, otherwise its status drops to NONE. Both
                                // DOWNLOADED outcomes count as a change.
                                if (ci.preserved) {
                                    if (!cachingOn || !Radio31707.isCachedFilePresent(this.activity, ci.fileName)) {
                                        this.activity.cacheService.setPreserved(path, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cachingOn || !Radio31707.isCachedFilePresent(this.activity, ci.fileName)) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.cacheService.setPreserved(path, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Items marked PLAYING or STREAMING that are not the service's
                                // current track of this playlist are set to STOPPED. A QUEUED
                                // item, when isDownloadAllowed() returned true, is downloaded if
                                // it is downloadable and not a live stream.
                                if (!wifiOnly || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !playingThis) {
                                            this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri);
                                }
                            }
                            // The service's current track of this playlist gets STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED while
                            // paused; a stopped service leaves its status unchanged.
                            if (playingThisPlaylist && playingThis) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        return (Boolean) changed;
                    }
                }
            } else {
                // Without a service only the file checks run, and no play status is touched.
                for (int i = 0; i < this.activity.playlist.size(); i++) {
                    if (!isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.cacheService.isReady(path)) {
                                CacheItem ci = this.activity.cacheService.getItem(path);
                                if (ci.preserved) {
                                    if (!cachingOn || !Radio31707.isCachedFilePresent(this.activity, ci.fileName)) {
                                        this.activity.cacheService.setPreserved(path, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cachingOn || !Radio31707.isCachedFilePresent(this.activity, ci.fileName)) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.cacheService.setPreserved(path, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        return (Boolean)changed;
                    }
                }
            }
            return (Boolean)changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always a Boolean from doInBackground; rows are redrawn only when
            // something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
