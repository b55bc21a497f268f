/*
 * Runs a radio playlist screen. It builds a Playlist or loads one, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by binding to AudioService and sending it action
 * intents. A second binding, to AudioCacheService, lets CacheSyncTask match cached-file state
 * against the playlist on a background thread, and lets context-menu actions queue, resume, reset
 * or delete downloads. Loading, expanding and saving the playlist go through
 * Radio3361_PlaylistManager, whose local broadcasts swap the new playlist in and pass it to the
 * service. onStart sets up the bindings and receivers and onStop removes them, so code that uses a
 * service must cope with audioService being null.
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
import android.content.res.Resources;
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

public class Radio3361 extends com.mivorio.dev130378.app146353.MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo once, and the share paths use it
     * to fall back to "listening to" the app's own name.
     */
    int appNameResId = -1;

    /**
     * Set from onToolbarSwatchReady when a swatch other than -1 arrives, and painted onto the
     * background of the music controls.
     */
    private int toolbarColor;


    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound action. It is kept apart from codes 1 to 3, which requestPermissions uses for
     * the storage permission and which stand for the sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound type waiting for a permission answer (1 ringtone, 2 notification, 3 alarm), or -1 when
     * none is pending. It goes with pendingPermissionTrack, the row position, and the two are set
     * and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read again from PodcastPreferences in onStart, so a change made on another screen takes
     * effect when this one returns.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;


    /**
     * Content view of the track-info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills its fields, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    //--- Track Info dialog

    int trackInfoScrollY;

    /**
     * Text for the track-info dialog, set by showTrackInfo or TrackInfoCallback. These fields are
     * saved in the instance Bundle so the dialog can be refilled after rotation. A null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The audio item for which track info is being fetched
     */
    AudioItem gettingTrackItem;

    /**
     * The background lookup running for gettingTrackItem. While it is non-null, cancelling the
     * progress dialog or destroying the activity cancels it. Callbacks clear it when they deliver
     * a result.
     */
    TrackInfoTask trackInfoTask;

    /**
     * If getting stream info fails, the URL of the stream the last time it failed
     */
    volatile String lastBadHtml;

    /**
     * Created when the cache service connects and cancelled in onStop, so a sync that is still
     * running cannot act on an unbound service.
     */
    private CacheSyncTask syncTask;

    /**
     * True when the track resources have to be expanded by the playlist manager rather than built
     * in place. It decides whether onRestart reloads, whether onStop saves, and whether the menu
     * keeps a refresh entry.
     */
    private boolean playlistExpandable;


    /**
     * When this is set and both a service and a playlist exist, updateAdapter or the service
     * connection plays track 0 and then clears it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * onPause records its first fully visible row through savePlaybackState, and updateAdapter
     * scrolls back to that row when a playlist is attached.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry whose action view shows expansion progress. It is null until
     * onCreateOptionsMenu runs, and stays null when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays it
     * once refreshMenuItem has been found. It is saved across rotation so an expansion started
     * earlier still shows a spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. onCreate sets it to true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it. It
     * is saved across rotation, and in onCreate it forces a zero max age on the playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own instance when the service connects holding the same
     * list.
     */
    private Playlist playlist;

    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader infoLoader;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, so refreshPlaybackUi
     * sees null and writes the title again from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up only by the Stopped-state handler. Until then, position updates set only the time
     * text.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTimeText. The blinker toggles its visibility while playback is
     * paused, and progressUpdater can repost itself on this view.
     */
    private TextView currentTimeView;

    /**
     * Found in onCreate after the controls stub is inflated. updateControls swaps play and pause
     * visibility, and applyToolbarTheme tints them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Colour for control icons and text. applyToolbarTheme replaces it with either a contrast
     * colour worked out from the toolbar theme or the theme colour it is given.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Worked out in applyToolbarTheme from the toolbar theme colour and textColor. It falls back
     * to textColor when the theme attribute cannot be resolved.
     */
    private int accentTint = 0xDFFFFFFF;

    /**
     * The last text written to the track title. It is saved in the Bundle, and the Stopped
     * handling compares it with the no-track string to decide whether to clear the title.
     */
    private String statusText;


    /**
     * serviceBound and cacheBound record live bindings. bindPending stops onStart from starting a
     * second playback bind while one is in flight. onStop clears these flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;

    /**
     * Set by playbackConnection and set to null in onDestroy. It is still null between onStart and
     * the connection callback, so callers check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. When it is null, download and delete actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Makes the current time blink while playback is paused. Each tick flips blinkVisible and
     * shows or hides currentTimeView. It is started on Paused and stopped on the other states, and
     * those handlers force the view visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Local broadcast manager used to register and unregister the three receivers. The service and
     * the playlist manager report to this screen through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches that decide which context-menu entries appear and whether choosing them
     * acts. As set here, sharing is on and the three system-sound options are off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    /**
     * Handler on the main thread, created with the activity. Track-info results and resets are
     * posted through it, so dialog changes run on the UI thread after the current callback has
     * returned.
     */
    private final Handler handler = new Handler();

    /**
     * Keys for the instance Bundle, written in onSaveInstanceState and read back in onCreate. A
     * key has to match on both sides for the value to come back.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Display rotation at creation time, or -1 if no display was found.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * updateAdapter or the service connection first finds both a playlist and a service uses it,
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3361_activity_title);

        // Inflates the radio controls into the placeholder. setInflatedId(-1) lets the inflated
        // root keep the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick. The null checks let the controls
        // layout leave a button out.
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
        // Tells the RecyclerView that its size doesn't change with the adapter contents, which
        // saves a relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info lookup was still running at save time. The reload below then asks
        // for a max age of 0.
        boolean orientationChanged = false;

        // Restores the dialog text and the menu flags. statusText is written back to the title
        // view straight away so the title survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) orientationChanged = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        // The auto-play index is read on a fresh start only, so rotating the screen does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not loading already, an expandable list is requested from the
        // manager's saved file. Otherwise the list is built directly from the four parallel
        // resource arrays.
        if (!Radio3361_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3361_track_types, R.array.Radio3361_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved file up to one day old (24*60*60*1000 = 86,400,000 ms). Pass 0
                // when reopening after rotation with track info involved.
                long maxAge = showingTrackInfo || orientationChanged ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // Fixed playlist: the tracks come straight from the resources, the shuffle mode
                // from saved preferences, repeat is off, and the class name is the id, which
                // expandPlaylist also uses for its list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio3361/radio_playlist_146353_130378_3361";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Radio3361_track_files, R.array.Radio3361_track_titles, R.array.Radio3361_track_descriptions, R.array.Radio3361_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // Attaches the list to the RecyclerView, scrolls back to the saved row and may
                // start auto-play.
                updateAdapter();
            }
        } else {
            // A load is already running. On a fresh start the flags are worked out again; after
            // rotation the restored values stand. The refresh spinner restarts if the manager is
            // in the middle of an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio3361_track_types, R.array.Radio3361_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio3361_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // This forces the media volume controls to appear when
        // the activity is showing, and go away otherwise
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Records the current rotation, guarding against a null default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to work out the text colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Class names of the possible parent screens, read from a string-array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change, then lets the
        // parent return its retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and menu state. The scroll offset is read from the live dialog only
        // while it is showing. Otherwise no offset is written, and onCreate reads it back as 0.
        super.onSaveInstanceState(outState);
        // Written only while a lookup is running. Its presence on restore is what marks
        // orientationChanged in onCreate.
        if (gettingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, the controls stub and the ad container that
        // onCreate looks up.
        int themeId = R.layout.audio_main;
        setContentView(themeId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int parentSwatch, int theme) {
        // -1 means no swatch: the controls keep their background, and the icons are still
        // re-tinted with the theme value.
        if (parentSwatch != -1) {
            toolbarColor = parentSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(theme);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the fetched track info in a reusable view. Dialog 3 is the indeterminate
        // progress shown while a lookup runs. The managed-dialog API builds each id once and calls
        // onPrepareDialog before every show.
        switch (id) {
            case 2:
                // Inflated with no parent because AlertDialog attaches the view itself. The
                // reference is kept so onPrepareDialog and onSaveInstanceState can reach the
                // fields inside.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen a dialog the user has dismissed.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the lookup and removes the dialog, so
                // the next showDialog(3) builds a fresh one. Nothing changes if no task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields. For dialog 3 this method starts the
        // lookup, so the work restarts whenever the progress dialog is shown again, including when
        // it is restored after rotation.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text. All three are shown when
                // the value is non-empty and removed with GONE otherwise, so empty sections take
                // no space.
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

                // Album section, following the same show-or-remove pattern as artist.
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

                // Year section, following the same show-or-remove pattern.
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

                // Stream details section, filled by showTrackInfo for live streams and left empty
                // for files.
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
                // The description is the last section. The scroll restore is posted only when it
                // is present.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // The item set by the context menu or restored from the Bundle. If it is null, a reset
            // is posted instead of a lookup.
            AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams query the stream's info over the network, except when the URI
                // equals lastBadHtml. In that case the dialog shows the item with
                // ShoutcastInfo.empty() and no query is made.
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        gettingTrackItem = item;
                        // StreamInfoCallback hands the result back to showTrackInfo, which
                        // switches from the progress dialog to the info dialog.
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackItem = item; // want callback to use the right source ID
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                // Asset tracks are read from the APK's assets under the playlist folder. For
                // example, folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null or
                // empty folder uses the uri as it is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String sourceId = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String file = sourceId;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            file = audioFolder + "/" + file;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(file);
                        task.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // reset and fail
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Kick off track info download in background and show the result when it's done.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                // With no item there is nothing to look up, so only gettingTrackItem is cleared.
                handler.post(new ResetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either pinned to the toolbar with its own icon or removed from the menu
        // altogether.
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

        // The refresh entry stays only when needed. If expansion progress was asked for before the
        // menu existed, the spinner starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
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

        // The shuffle choices leave handled false and so still reach the parent handler. The
        // repeat choices count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop intent uses the service's own action string and class, so it
                    // reaches the running service instance.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position before expanding, so updateAdapter can scroll back to it
                // when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers what the service is playing, adding the current item's uri when
            // that uri is public. Otherwise it describes this playlist's current item, and as a
            // last resort it says "listening to" the app name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Plain text SEND intent started directly. The system picks or asks for the
                // receiving app.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;

        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object. It then stores the mode under PLAYLIST_MODE so getPlaylistMode returns it the next
     * time a list is built. The toast appears only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter and onto the local playlist, and is stored under
     * REPEAT_MODE. Lists built or loaded in this file start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses the single toast so fast taps replace its text instead of queuing several toasts.
     * Empty messages are ignored.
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
     * Builds "title (album, artist, year)", leaving out the missing parts, adds the uri when it is
     * public, and wraps the result in the listening_to string. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)". An item with no title falls
     * back to its uri, and a null item to empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result;
        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        boolean haveAlbum = false;
        boolean haveArtist = false;
        boolean haveYear = false;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {

                album = item.album;
                artist = item.artist;
                year = item.year;
                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of the three parts exists, and
                // parts are joined with ", " in album, artist, year order.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }
                // The uri is added after a space, so a public stream can be opened from the shared
                // text.
                if (item.hasPublicUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else { // no title
                String source = item.uri;

                result = "";

                if (source != null && source.length() > 0) {
                    result = item.uri;
                }
            }

        } else {
            result = "";
        }


        return getString(R.string.listening_to, result);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position and the group id carries the action, as set up by
        // onCreateContextMenu. -1 marks an entry that does not belong to a row.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 3 set a system sound, 4 shares, 6 fetches track info, and 11 to 19 manage
        // downloads and playback. Known groups that fall out of the switch still return true at
        // the end.
        switch (menuItem.getGroupId()) {
            case 1:
                // Changing system sounds needs WRITE_SETTINGS on API 23 and later. Without it, the
                // user is sent to the settings screen first, and onActivityResult resumes the
                // request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Shares one row rather than the playing track. A missing item or playlist
                    // gives a toast, and the menu is still reported as handled.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);

                        return true;
                    }
                }
                break;

            // Stores the item and shows the progress dialog. onPrepareDialog then starts the
            // lookup for it.
            case 6: // get track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Queues a download that auto-plays when it finishes. The PendingIntent wraps a PLAY
            // intent for this track and playlist, together with a nested PendingIntent that starts
            // a load of the saved playlist file.
            case 11: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh code from RequestCodes. Intents that
                        // differ only in extras would otherwise match an earlier PendingIntent,
                        // and with flags 0 the earlier extras would be kept.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio3361_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio3361_PlaylistManager.createLoadIntent(this, "Radio3361_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the request goes through its API.
                            // Otherwise a DOWNLOAD intent starts the service with the same uri and
                            // auto-play data.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12: // queue
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Queue without auto-play. Streams and items that can't be downloaded fall
                        // through and show nothing.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            case 13: // resume download
                // Resuming needs the bound cache service. There is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.download(item.uri);
                        return true;
                    }
                }
                break;
            case 14: // play (when paused)
            case 15: // play (when stopped)
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause or resume
                // Pause and stop act only when the service holds this list and the row is its
                // current track, so a long press on another row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18: // reset
                // Rewinds the row's saved progress to 0. If the row is the service's current
                // track, the player also seeks to 0. Without a bound cache service, only the
                // playing track can be reset.
                boolean retval = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        retval = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        retval = true;
                    }
                    if (retval) {
                        // Redraws so the row's progress indicator shows the reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes the row's cached file through the service when it is bound, and
                        // otherwise with a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file, passing maxAgeMillis.
        // PlaylistManagerReceiver handles the answer: a loaded list replaces this one, and a
        // not-loaded result starts expandPlaylist.
        final String INTENT_ACTION = "com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.action.LOAD";

        final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS";
        Intent intent = new Intent(INTENT_ACTION, null, this, Radio3361_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Radio3361_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty playlist carrying the same path, modes and id as the fixed
        // build, plus the resource ids of the four track arrays, and asks it to save after
        // expanding. The shared current playlist is set before the service is started.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio3361_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio3361/radio_playlist_146353_130378_3361";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio3361_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3361_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3361_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3361_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3361_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3361_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now, or records the request for when the menu appears.
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    private void setAsSoundWithPermission(int type, int position) {
        // Records the pending action first, because the permission result arrives in a separate
        // callback.
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;
        // The permission request code equals the sound type, so onRequestPermissionsResult can
        // tell which action to resume.
        if (ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, explain why first. The negative button and
            // cancelling both drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio3361.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission, so handle as normal
            switch (type) {
                case 1: // ringtone
                    setMediaAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setMediaAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setMediaAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog and
     * fills the dialog fields before showing dialog 2. Artist, album and year are blanked, because
     * this path carries none of them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        gettingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastInfo;
                // The check compares the reference with ShoutcastInfo.empty(), which is what
                // onPrepareDialog passes when it skips the query. Null comes from the failed-asset
                // path.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                } else {
                    String newLine = System.getProperty("line.separator");
                    String title = info.getSongTitle();
                    // The song now playing, if any, goes two lines below the station title.
                    if (title.length() > 0) {
                        title = item.title + newLine + newLine + info.getSongTitle();
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    int status = info.status;
                    int listeners = info.currentListeners;
                    int uniqueListeners = info.uniqueListeners;
                    int maxListeners = info.maxListeners;
                    int peakListeners = info.peakListeners;
                    int bitrate = info.bitrate;
                    // Builds five lines: online or offline (non-zero status means online), current
                    // and unique listeners, peak, maximum, and bitrate.
                    shoutcastInfo = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners, listeners, uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, bitrate);
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                differsFromLastHtml(item.uri);
            }
        });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateControls(boolean advance) {
        // Pause shows and play hides only when advance is true and the service holds this list.
        // Otherwise play shows. Stop is left as it is.
        boolean playing = advance && isPlayingThisPlaylist();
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

    private boolean differsFromLastHtml(String remoteUri) {
        // A null uri counts as not different, so it never triggers a query.
        return remoteUri != null && !remoteUri.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // False when there is no cache service or no file name. Otherwise it asks the service for
        // the full path and checks the file system. CacheSyncTask calls it from its background
        // thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two result actions of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. A loaded or expanded list replaces the current one,
     * takes the saved shuffle mode with repeat OFF, is passed to the adapter, and goes to the
     * service if the service has no list or the same list. A failed load falls back to expanding
     * the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out against the old playlist before it is replaced, so a service playing
                // this screen's previous copy receives the new one.
                boolean sendToService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio3361_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // updatePlaylist carries the service's current index and state into the new
                    // list before the adapter and the service see it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    updatePlaylist(playlist);
                    updateAdapter();
                    // A loaded list is written back through the manager straight away.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After a load, a paused session on this list restarts the time blink, because
                    // the views were just refreshed.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        switch (state) {
                            case Paused:
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean sendToService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio3361_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    updatePlaylist(playlist);
                    updateAdapter();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner whether or not the manager supplied a list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not in the enum.
                    // Only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }

                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestSettingsPermission(final int type, int position) {
        // Opening System settings screen
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev130378.app146353"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
        // device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped screen with an expandable list: EXPANDED status expands again,
        // and SAVED reloads a file up to one day old. Other statuses keep the current list.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio3361_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and the player state each time the screen goes to the
        // background.
        savePlaybackState();
        retainingInstance = false;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, the playlist's state name and its current index in
        // this activity's private preferences. updateAdapter reads listIndex back.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a single tall row shown in part, so 0
            // is stored instead.
            if (firstVisibleItem == -1) firstVisibleItem = 0; // in case first item is partially visible
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs before the bindings so the mode is current when the service connects.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // Binds the playback service with a START intent that carries the player type. bindPending
        // blocks a second bind until onStop resets it.
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache connection selects the cache files and starts CacheSyncTask when it
            // arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop sets the fields back
        // to null, so starting again does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings controls and time text up to date when the service is already connected from an
        // earlier start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, so two
        // writes don't overlap.
        if (playlistExpandable && !Radio3361_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds and resets both playback flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops the cached views so they are looked up again. The spinner is collapsed because the
        // menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so its callback finds no pending item once the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a click on a row that is not in the adapter, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Gives "radio_event": the literal in lower case followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Item ids are the row index and group ids the action code that onContextItemSelected
        // reads back. Track info is offered only for rows that have an item, and the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }


    private void setCurrentTimeText(String text) {
        // Looks up the time view lazily and skips the update when the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == null) return;
        int index;
        switch (v.getId()) {

            case R.id.play:
                // Gives the service this playlist and plays the current index, or 0 when there is
                // no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service isn't on this list, previous and next move the local cursor and
            // redraw the rows instead of changing playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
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
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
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
                break;

            case R.id.indicator_shuffle:
                // Toggles from the stored mode, not the list's field, so the choice follows the
                // saved preference.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles through the modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
                // playlist, the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;
        }
    }

    private void playTrack(int index) {

        // Moves the cursor first, so the adapter and the service see the chosen row as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Playback starts only with a bound service and an item at that index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting the view to null makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            // If the binding dropped, binding again with the PLAY intent reconnects, and
            // playbackConnection refreshes the UI. Otherwise the UI is refreshed now.
            if (serviceBound == false) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: resume the pending sound action if the permission
        // is now granted, or drop it if not.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setAsSoundWithPermission. Whatever
        // the result, the pending pair is cleared afterwards.
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void setMediaAsRingtone(int position, int type) {
        // Needs mounted external storage, a valid index and an item that is not a stream, and a
        // ringtone also needs telephony. SetRingtoneService does the actual write, given the item,
        // the folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // e.g., Unable to set Ringtone on no external storage.
            String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name and throws for any other value.
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    private void updatePlaylist(Playlist playlist) {
        // Carries the service's position into a new playlist before handing it over. If the
        // service's list is a different playlist, nothing is changed.
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Copies the service's index. If the item at that index now differs, the item
                    // is found again by identity and then by uri. For example, service index 4
                    // whose item moved to 6 makes the new list's current index 6.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which savePlaybackState
                // later writes as playerState.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        // Passes this playlist to the manager as its shared current list, then asks it to write
        // the list file.
        Intent preferenceIntent = new Intent("com.mivorio.dev130378.app146353.Radio3361.PlaylistManager.action.SAVE", null, this, Radio3361_PlaylistManager.class);
        preferenceIntent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3361_playlist.json");
        Radio3361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(preferenceIntent);
    }


    private void updateAdapter() {
        // Creates the adapter once, afterwards swaps the playlist into it, then scrolls back to
        // the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3361));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int oldIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Uses up a pending auto-play. It plays when the service is stopped, or when it is
            // paused on another list; because && binds tighter than ||, a service paused on this
            // same list is left alone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    //-------------------------------------------------------------- Preferences


    private static final String PLAYER_PREFS = "com.mivorio.dev130378.app146353.AudioActivity";

    private SharedPreferences getPlayerPreferences() {
        // Shared preferences where the shuffle and repeat choices are stored.
        return getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
    }

    //--------------------------------------------------------------- Menu items

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored preference wins. Otherwise the mode comes from the playlist, then from the
        // service, and finally defaults to SEQUENTIAL. valueOf throws if the stored name is not in
        // the enum.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    //------------------------------------------------------ Service management

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, and restarts the blink if playback is paused
        // on this list. Then it brings the playlists into line: an empty service gets this list,
        // and a service holding the same list wins, so this screen and its adapter share one
        // object.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                switch (state) {
                    case Paused:
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Uses up a pending auto-play here without the stopped or paused checks that
                // updateAdapter applies.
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

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the main cache data file, preloads this screen's own cache file, then starts
        // CacheSyncTask to match cached state against the list.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio3361_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio3361.this;
            syncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag, so the next onStart binds again.
            cacheBound = false;
            infoLoader = null;
        }
    };

    //--------------------------------------------------------------- UI updates

    /**
     * Receives broadcasts from the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored. State changes update the title, the
            // controls, the seek bar and the blink, then redraw the rows so their icons follow.
            String intentAction = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing resets the seek bar and the time to 0:00 and shows the
                        // controls in playing mode.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets progress and clears the title, except when the title
                            // already shows the no-track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused swaps play back in and starts blinking the time.
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // The position extra is formatted by TimeFormatter. The seek bar moves as well
                    // when it has been found.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While stopped, real text is blanked
                    // unless the title already shows no-track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                    // Service errors replace the title until the next text or state update.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }


    private void setTrackTitle(String title) {
        // statusText mirrors the view, so the title can be saved and restored without reading the
        // view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private void startRefreshProgress() {
        // Expands the refresh item's action view as a spinner. With no menu yet, the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the spinner and drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Acts only when the service is on this list. While the service is active, it sets the
        // title if the view isn't cached and the time from the position (-1 shows 0:00), and
        // schedules progressUpdater one second later while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(text);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, on the seek bar when found and
     * otherwise on the time view. It stops scheduling itself once playback stops. An unknown
     * position (-1) shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final int unknown = -1;
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != unknown) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != unknown) {
                        setCurrentTimeText(TimeFormatter.format(position));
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

    /**
     * Walks the list on a background thread to bring cache entries in line. Preserved entries lose
     * the flag if storage or the file is gone, and DOWNLOADED entries become preserved when the
     * file exists or are reset to NONE. With a service it also starts queued downloads when
     * allowed, marks stray PLAYING or STREAMING entries STOPPED, and stamps the current track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's fields directly.
         */
        Radio3361 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isCacheAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                boolean playing;
                if (activity.audioService != null) {
                    // True when the service holds this list. Only then can an entry count as the
                    // current track.
                    playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // so no track here counts as current.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.preserved) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPreserved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPreserved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the state again after the preserved handling above, so
                                // this branch sees any status just set.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track marked as playing or streaming that isn't the
                                    // service's current track here is set to STOPPED.
                                    if (!(playing && isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is stamped STREAMING or PLAYING while playing, or
                            // PAUSED when paused. In any other state it is left as it is.
                            if (playing && isCurrentTrack) {
                                CacheItem.CacheState itemCacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    itemCacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, itemCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the preserved and downloaded handling applies.
                    // Playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.preserved) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPreserved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPreserved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list once at the end rather than per entry, and skips this if the task
            // was cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    private void applyToolbarTheme(int theme) {
        // -1 gives a text colour that contrasts with the toolbar theme colour. Any other value is
        // used as the colour itself.
        if (theme == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int color = ThemeUtils.getThemeColor(this, toolbarThemeId);
                color = ThemeUtils.getContrastColor(color);
                textColor = color;
            }
        } else {
            textColor = theme;
        }
        // The accent is worked out from the theme colour and the text colour. It stays equal to
        // textColor when the theme attribute can't be resolved.
        accentTint = textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
            accentTint = ThemeUtils.getAccentColor(themeColor, textColor);
        }

        // SRC_IN tints the icons so that only their shapes take the text colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        {
            TextView trackTitle = (TextView) findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(textColor);
            }
        }
        {
            TextView currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
                currentTimeView.setTextColor(textColor);
            }
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Static nested class that holds an explicit activity reference and passes stream info to
     * showTrackInfo for its item.
     */
    private static class StreamInfoCallback implements StreamInfoTask.Listener {
        Radio3361 activity;
        AudioItem item;

        StreamInfoCallback(Radio3361 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(ShoutcastInfo info) {
            Radio3361 activity = this.activity;
            if (activity == null) return;
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Passes tag data from a file lookup into the dialog fields. An empty or missing tag title
     * falls back to the item's own title, and the description always comes from the item.
     */
    private static class TrackInfoCallback implements TrackInfoTask.Listener {
        Radio3361 activity;
        AudioItem item;

        TrackInfoCallback(Radio3361 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            Radio3361 activity = this.activity;
            if (activity == null) return;
            // Clears the lookup state and closes the progress dialog before showing dialog 2, so
            // onPrepareDialog does not start another lookup.
            activity.trackInfoTask = null;
            activity.gettingTrackItem = null;
            activity.removeDialog(3);
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when an asset can't be opened. It shows the dialog with the item's own data and no
     * stream info.
     */
    private static class ShowTrackInfoRunnable implements Runnable {
        Radio3361 activity;
        AudioItem item;

        ShowTrackInfoRunnable(Radio3361 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            Radio3361 activity = this.activity;
            if (activity == null) return;
            AudioItem item = this.item;
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item. It clears gettingTrackItem.
     */
    private static class ResetTrackInfoRunnable implements Runnable {
        Radio3361 activity;

        ResetTrackInfoRunnable(Radio3361 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            Radio3361 activity = this.activity;
            if (activity == null) return;
            activity.gettingTrackItem = null;
        }
    }

}
