/*
 * Shows a radio station's playlist in a list with play, pause and stop controls, and drives
 * playback by sending intents to a bound AudioService while a bound AudioCacheService tracks
 * downloads. onCreate either builds the playlist straight from resource arrays or asks
 * Radio31702_PlaylistManager to load or expand a saved JSON copy, whose broadcasts
 * PlaylistManagerReceiver turns into a new currentPlaylist. onStart binds both services and
 * registers three local receivers, and onStop releases them all, so fields set by connection
 * callbacks can be null at other times. Sound-setting menu actions pass through dialogs and
 * permission requests that park their target in pendingType and pendingIndex.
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

public class Radio31702 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds -1 until onCreate resolves it through AppInfo; the share actions pass it to
     * AppInfo.getAppName for the fallback text used when no track text is available.
     */
    int appNameResId = -1;
    private boolean retainingConfig;
    /**
     * The playlist the list adapter shows. It is replaced when the playlist manager delivers a
     * loaded or expanded list, and when the service already holds the same playlist, in which case
     * this field, the adapter and the service all refer to one instance.
     */
    private Playlist currentPlaylist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks a bind that has been requested but not yet answered, so onStart and playTrack do not
     * bind a second time while the connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item from the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * in place. It chooses the loading path in onCreate, and it makes onStop save and onRestart
     * recheck the playlist. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start as soon as both the service and the playlist are ready. onCreate
     * clears it, and the service connection and updatePlaylistView reset it after use.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it through startRefreshAnimation, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists, because
     * refreshing means asking the manager to expand the list again.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private AudioCacheService audioCacheService;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. The dialog swaps in showTrackInfo and the asset fallback use it.
     */
    private final Handler handler = new Handler();
    /**
     * Ticks while playback is paused. blinkVisible is the visibility the next tick will apply, so
     * the elapsed time alternates between shown and hidden.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;
    /**
     * Mirror of the text last put in the track title view. It is saved and restored with the
     * instance state, and the Stopped handling compares it with the no_track text before blanking
     * it.
     */
    private String statusText;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Default tint for the control icons and texts until setControlColors replaces it from the
     * toolbar theme or a toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    private Radio31702.CacheSyncTask cacheSyncTask;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 for none. It is
     * read only on a fresh start and consumed once, either when the service connects or in
     * updatePlaylistView, whichever finds both the service and the playlist ready.
     */
    private int autoPlayIndex = -1;
    /**
     * The first three codes serve as context menu group ids, as permission request codes and as
     * pendingType values, which lets onRequestPermissionsResult map a result back to the sound
     * type. The info code is only a menu group id.
     */
    private static final int ringtoneRequestCode = 1;
    private static final int notificationRequestCode = 2;
    private static final int alarmRequestCode = 3;
    private static final int infoRequestCode = 6;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action when it sees this code.
     */
    private static final int writeSettingsRequestCode = 50;
    /**
     * The sound type and playlist position waiting on a permission or settings result, with -1
     * meaning nothing is pending. Every dialog outcome and every permission result resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Display rotation captured in onCreate, kept at -1 when no display is returned.
     */
    private int rotation = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Contents of the track info dialog (id 2). They live in fields so that onSaveInstanceState
     * can store them and onPrepareDialog can refill the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress behind the progress dialog (id 3). It is saved in the
     * instance state, and when onCreate finds it there it treats track info as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup for the progress dialog; it is cancelled when that dialog is cancelled
     * and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup returned null or empty info.
     * shouldFetchStreamInfo refuses to query that uri again, and the value is saved across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The blink timer is built in the constructor so it exists before any state broadcast or
     * service connection can start it. Its runnable does nothing until setCurrentTime has looked
     * up the time view.
     */
    public Radio31702() {
        // Toggles the elapsed time on and off while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31702_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated radio_controls root keeps the id it has
            // in its own layout; a null result hides the stub instead.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View foo = stub.inflate();
            if (foo == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already cached and gets this activity as its
        // click listener; a button missing from the layout is skipped, and updatePlayPauseButtons
        // retries the lookup later.
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null) this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null) this.stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so fixed size lets RecyclerView skip relayout of the
        // whole list when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the track info dialog was open or a lookup was underway, which later
        // makes checkPlaylist receive a max age of 0 instead of a day.
        boolean showingSavedInfo = false;
        if (savedInstanceState != null) {
            showingSavedInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingSavedInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingSavedInfo = true;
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
                // Puts the saved title back into the track title view straight away, before the
                // service reconnects.
                setStatusText(statusText);
            }

            // The refresh state is restored here so onCreateOptionsMenu, which runs after
            // onCreate, can decide whether to show and animate the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; after a rotation or other recreation
        // the saved state applies and the track is not restarted.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no new request is sent: the result arrives later as
        // a PLAYLIST_LOADED broadcast, and only the flags and spinner are restored here.
        if (!Radio31702_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31702_track_types, R.array.Radio31702_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, and still fits in
                // an int; when a track info dialog is being restored, 0 is passed instead.
                long maxAge = (showingTrackInfo || showingSavedInfo ? 0 : 1000 * 60 * 60 * 24);
                checkPlaylist(maxAge);
            } else {
                // A plain playlist is built in place from the four parallel arrays, with the saved
                // shuffle mode, repeat off and the class name as its id, then shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31702/radio_playlist_146353_130378_31702";
                builder = builder.addTracks(this, R.array.Radio31702_track_files, R.array.Radio31702_track_titles, R.array.Radio31702_track_descriptions, R.array.Radio31702_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On recreation the restored expandable and refresh flags are kept; only a fresh start
            // recomputes them from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio31702_track_types, R.array.Radio31702_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before recreation restarts the spinner, or arms it
            // for when the menu is created.
            if (Radio31702_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The value -1 asks setControlColors to derive the tint from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a concrete color.
        setControlColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (Radio31702.this.getString(R.string.Radio31702_activity_title));
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent activity class names come from the activity_000_classes string array.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate used, after the base class has
        // handled its delayed load.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                // With no playlist the index sent is 0; the service receives the null playlist
                // through setPlaylist just before.
                int position = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaying means the service holds this playlist, not that audio is sounding, so
            // previous goes to the service even while playback is paused or stopped.
            if (isPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass());
                startService(intent) ;
            } else if (currentPlaylist != null){
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaying()) {
                intent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());
                startService(intent) ;
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
            // SEQUENTIAL turns shuffle off on the next tap.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The dialog scroll offset is read from the live view only while the info dialog is
        // showing; otherwise no scroll key is written and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; the connection answers
            // later in serviceConnection.
            Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These five actions are the audio service broadcasts handled by AudioServiceReceiver.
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
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager,
            // handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the title and time only when the service is already connected and holds this
        // playlist; on a first start it does nothing until the service connection calls it again.
        updateNowPlaying();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before asking for a new expansion, so
                // updatePlaylistView can scroll back to it when the expanded list arrives.
                saveIndexAndFlags();

                expandPlaylist();

                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                // Share text is built from the service while it is active, otherwise from the
                // playlist's current item, and falls back to the app name. Example: an active
                // service reporting "Jazz FM" with a current item that has no public url gives
                // listening_to formatted with "Jazz FM".
                String path = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is treated like an
                    // empty title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        path = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasPublicUrl()) {
                        // The url is joined to any title with one space, or stands alone when
                        // there is no title.
                        if (path.length() > 0) {
                            path = path + " ";
                        }
                        path = path + item1.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem item1 = currentPlaylist.getCurrentItem();
                    path = getShareText(item1);
                }
                if (path.length() == 0) {
                    path = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, path);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        // The base class decides for items this switch did not consume.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Radio31702 activity = this;
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the sheet clears the flag so a later save does not
                                // reopen it after recreation.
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
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets its item, so
                        // a recreation does not restart it; the dialog is removed so the next
                        // showDialog(3) builds a new one.
                        if (activity.trackInfoTask != null) {
                            activity.trackInfoTask.cancel(true);
                            activity.trackInfoTask = null;
                            activity.trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The views are filled only while the sheet is meant to be showing. Each section's
                // heading, divider line and text are all shown for a non-empty value and all set
                // GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View)trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.album_heading);
                    line = (View)trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.year_heading);
                    line = (View)trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.description_heading);
                    line = (View)trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when a description is
                            // present, since the other sections are short. The post lets the
                            // scroll view lay out its new text before the scroll is applied.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restores the scroll position once the dialog has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Live streams use StreamInfoTask unless their uri is the last one that returned
                // nothing. Bundled assets use AssetInfoTask, and everything else uses
                // RemoteInfoTask. With no item the progress dialog is simply removed.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean needCookie = shouldFetchStreamInfo(item.uri);
                        if (needCookie) {
                            trackInfoItem = item;
                            final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo info) {
                                    // A null or empty result records the uri so the next request
                                    // for the same stream skips the network and shows empty info
                                    // straight away.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // For a known empty stream no task is started, and the sheet shows the
                            // item's own title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // The task and item are cleared first, because a saved
                                // trackInfoItem makes onCreate treat a lookup as still in
                                // progress.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                // An empty tag title falls back to the playlist title; the stream
                                // section is blanked, the description comes from the playlist item
                                // and the sheet opens at the top.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset names are relative to the playlist folder: folder "radio"
                                // and uri "a.mp3" open "radio/a.mp3", while an empty or null
                                // folder opens the uri as it is.
                                String fileName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the sheet is filled from the
                                // playlist item alone; the swap is posted so it runs after
                                // onPrepareDialog has returned.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // Falls back to the details stored in the playlist.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A progress dialog restored without an item is dismissed, again after
                    // onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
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
     * Builds "title (artist, album, year)" with only the parts present, adds a public url after a
     * space, and wraps the result in listening_to. Example: title "Song", artist "A", no album,
     * year "1999", no public url gives "Song (A, 1999)". An empty title uses the uri alone, and a
     * null item wraps an empty string.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and its commas appear only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasPublicUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                shareText = title;
            } else {
                String foo = item.uri;
                if (foo != null && foo.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) return;

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(infoRequestCode, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (isPhone()) {
                menu.add(ringtoneRequestCode, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(notificationRequestCode, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(alarmRequestCode, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            // Group 4 is the share entry; onContextItemSelected handles it under the same number.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result is true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean isPhone() {
        boolean canSetRingtone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                canSetRingtone = false;
            }
        }
        return canSetRingtone;
    }

    /**
     * With the refresh item present, its action view is expanded now; without a menu yet, the
     * request is stored for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean startAnimating = true; // Save this until creating the menu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startAnimating = false;
        }
        startProgressWhenReady = startAnimating;
    }

    /**
     * Collapses the spinner when the item exists and clears any deferred request, so a menu
     * created later does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Context context = this;
        Intent intent = null;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId == infoRequestCode) {
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                // The sound groups share one flow: with write-settings access the
                // storage-permission step starts straight away, otherwise the settings screen is
                // requested first and onActivityResult resumes. Each acts only when its menu flag
                // is enabled.
                case ringtoneRequestCode: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(ringtoneRequestCode, position);
                        } else {
                            requestWriteSettings(ringtoneRequestCode, position);
                        }
                        return true;
                    }
                    break;
                }
                case notificationRequestCode: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(notificationRequestCode, position);
                        } else {
                            requestWriteSettings(notificationRequestCode, position);
                        }
                        return true;
                    }
                    break;
                }
                case alarmRequestCode: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(alarmRequestCode, position);
                        } else {
                            requestWriteSettings(alarmRequestCode, position);
                        }
                        return true;
                    }
                    break;
                }
                // Share reports an error toast when there is no playlist or no item at the
                // position. The app-name fallback subject is computed in both cases but sent only
                // when no error was set.
                case 4: {
                    if (shareMenuEnabled) {
                        String subject = null;
                        int error = 0;
                        if (currentPlaylist != null) {
                            AudioItem trackItem = currentPlaylist.getItem(position);
                            if (trackItem != null) {
                                subject = getShareText(trackItem);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }
                        if (subject == null || subject.length() == 0) {
                            subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        if (error == 0) {
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Group 11 wraps a play intent for the position in a PendingIntent and asks the
                // cache to download the item and then fire it. The play intent also carries a
                // PendingIntent for the manager's load of the saved JSON list. Each PendingIntent
                // gets its own code from RequestCodes.next(). Live streams and items that cannot
                // be downloaded are consumed without action.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !(item1.type.isLiveStream())) {
                            int playId = RequestCodes.next();
                            final Playlist targetPlaylist = currentPlaylist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                            if (targetPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio31702_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Radio31702_PlaylistManager.createLoadIntent(this, "Radio31702_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playId, playIntent, 0);
                            // With the cache bound, the download is queued directly; otherwise a
                            // DOWNLOAD intent with the autoplay extras starts the cache service.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item1.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventCategory();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    return true;
                case 14:
                // Groups 14 and 15 both start playback at the chosen position.
                case 15: {
                    playTrack(position);
                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Stop (17) and pause (16) act only when the position is the service's current
                // track in this same playlist; any other row is consumed without effect.
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        final boolean isCurrentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    return true;
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        final boolean isCurrentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    return true;
                // Rewind: the current track seeks to 0 and its cached progress is reset. Another
                // track only has its cached progress reset, which needs the cache service. The
                // list is redrawn when either change happened.
                case 18: {
                    boolean refresh = false;
                    if (audioService != null && currentPlaylist != null) {
                        final boolean isCurrentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    return true;
                }
                // Group 12 downloads without autoplay, group 19 deletes the cached file, and group
                // 13 cancels a download, the last only while the cache service is bound.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !(item1.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", item1.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stores the scroll position and the playlist's state and index each time the activity
        // leaves the foreground.
        super.onPause();
        saveIndexAndFlags();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is passing state across a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio31702_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                checkPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio31702_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task keeps its onPostExecute from touching the list after the
        // activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each unbind and unregister is matched by a field reset so the next onStart binds and
        // registers again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = serviceBinding = false;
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
        // Dropping the cached title view makes the next updateNowPlaying rewrite the title from
        // the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the service reference dropped before the base class tears
        // the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void checkPlaylist(long maxAgeMillis) {
        // Sends a LOAD request for the saved JSON file with the given maximum age. The manager
        // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.LOAD", (Uri)null, this, Radio31702_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31702_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds a template playlist with the same path, id and modes as onCreate but without
        // tracks, and passes it to the manager through a static setter before starting the
        // service. The track arrays travel as resource ids, and the manager is asked to save after
        // expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.EXPAND", (Uri)null, getApplicationContext(), Radio31702_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio31702/radio_playlist_146353_130378_31702";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio31702_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31702_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31702_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31702_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31702_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31702_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The playlist is passed to the manager through its static setter before the SAVE intent
        // is sent, since the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.action.SAVE", (Uri)null, this, Radio31702_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio31702_playlist.json");
        Radio31702_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the saved first visible row and performs any pending auto-play once the service is
     * connected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio31702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean shouldNotInterrupt = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !shouldNotInterrupt). A stopped service,
                // or a paused one holding another playlist, starts the track; a service paused on
                // this same playlist is left alone. The pending index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !shouldNotInterrupt) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean shouldNotInterrupt = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !shouldNotInterrupt) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Applies the mode to the local and service playlists and stores its name under PLAYLIST_MODE,
     * which getShuffleMode reads first. The toast appears only when a message is given; the menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * A stored mode name wins. Enum.valueOf throws IllegalArgumentException for a name that no
     * longer matches a constant. Without a stored mode it falls back to the local playlist's mode,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        String storedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Pushes the mode to the service and the local playlist and stores its name under REPEAT_MODE
     * in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * One Toast is reused, so rapid taps replace the shown text instead of queueing new toasts.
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

    private SharedPreferences getAudioPreferences() {
        String preferencesName = "com.mivorio.dev130378.app146353.AudioActivity";
        // A named preferences file, unlike the per-activity getPreferences file that holds the
        // list position.
        SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return preferences;
    }

    private void saveIndexAndFlags() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, such as an empty list, and that case
            // is stored as 0 so the later scrollToPosition stays in range.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (currentPlaylist != null) {
                        // The state name and current index are stored only when a playlist exists,
                        // in the same commit as the list position.
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the path the cache
        // service gives for it exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's playlist does not match currentPlaylist but is the same list as the
        // new one, its current track is located in the new list by index, then by item, then by
        // uri. Example: service index 3 whose item differs from the new list's item 3, found at 5
        // by indexOf, sets index 5. A service list unrelated to the new one returns without
        // handing it over.
        if (audioService != null && playlist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.prepare();
                if (!sharedPlaylist.matches(currentPlaylist)) {
                    if (!sharedPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = sharedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the new
                // list's row states match the player.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with the
     * service's playback state on a background thread, then redraws the list when anything
     * changed. Its activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio31702 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean itemsChanged = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.audioCacheService != null) {
                // A file counts as present only when isCacheAvailable is also true; when it is
                // false, every preserved entry loses its preserved mark and every downloaded entry
                // is reset to NONE.
                boolean isUnmetered = NetworkState.isCacheAvailable();
                boolean allowAutoCacheQueued = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no row is treated as the one playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Preserved entries lose the mark when their file is gone;
                                // unpreserved downloaded entries gain the mark when the file
                                // exists and otherwise fall back to NONE, and both outcomes count
                                // as a change.
                                if (cacheItem.preserved) {
                                    boolean fileExists = isUnmetered && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setPreserved(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isUnmetered && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setPreserved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed,
                                // except live streams and items that cannot be downloaded.
                                if (allowAutoCacheQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(isCurrentPlaylist && isCurrentItem)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The current track's state follows the audio service.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The playing track is marked STREAMING or PLAYING depending on
                                // the service, a paused one PAUSED, and a stopped one keeps its
                                // cache state.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, cacheState);
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and preserved reconciliation runs;
                    // playback states are left as they are.
                    int n = activity.currentPlaylist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.preserved) {
                                    boolean fileExists = isUnmetered && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setPreserved(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isUnmetered && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setPreserved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // A task cancelled in onStop returns without touching the list.
            if (isCancelled()) {
                return;
            }
            if (itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The binder holds a reference to the service. On connection, the title and buttons are
     * refreshed, the blink restarts if playback is paused, the playlist is handed over or adopted,
     * and any pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // isPlaying here only checks that the service holds this playlist, so the blink
            // restarts only for a paused track of this list.
            if (audioService != null && isPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // An empty service has nothing to resume, so it receives this playlist with
                // auto-start off.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    // First connection, so hand our playlist to the service.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service holds a different playlist, both lists are left alone; this
                    // one reaches the service only when the user plays from it.
                    if (currentPlaylist.isSameAs(sharedPlaylist)) {
                        // Use the service's copy of the same playlist.
                        currentPlaylist = sharedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }
                // Auto-play runs here when the playlist was ready before the service connected;
                // otherwise updatePlaylistView runs it when the list arrives.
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

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {

            // The cache service is told which cache file is current and preloads this station's
            // file, and then a new sync task reconciles the list against it. Each connection
            // starts a new task and replaces the stored reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio31702_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio31702.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Moves the local cursor, then uses the adapter to check that the position holds an item; no
     * adapter or no item sends nothing. The play intent carries the index. If the service is not
     * yet bound, the same intent binds it so the connection callback can update the title.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio31702.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updateNowPlaying rewrite the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Acts only when the service holds this playlist. It writes the title when the view is not
     * cached, shows the position with -1 read as 0:00, and schedules progressRunnable after 1000
     * ms while audio plays. An inactive service shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaying()) {
            int seekPosition = 0;
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when the service is playing and holds this playlist;
        // otherwise play is shown and pause hidden.
        boolean showPause = playing && isPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaying() {
        // True when the service holds this playlist, whether or not audio is currently sounding;
        // the button and broadcast logic build on that meaning.
        boolean isPlaying = audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    private void setStatusText(String title) {
        statusText = title;
        // The title view is looked up once and cached; onStop and playTrack clear the cache.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED maps the state
     * name onto the controls; Enum.valueOf throws on a missing or unknown name. Every state change
     * redraws the list so the row indicators follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String trackTitle;

            if (!isPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // with the time visible and rewinds the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setStatusText(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink on the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, stops the blink and blanks the
                        // title unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra goes to the seek bar when one is cached, and to the time text
                // in both cases.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    int duration = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(duration));
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackTitle = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. Otherwise, while the service is stopped, any
                // title other than no_track is blanked. Example: stopped service, text "Song",
                // statusText "Song" gives an empty title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setStatusText(trackTitle);
            } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. For loaded and expanded lists, reloadingPlaylist is
     * computed against the old list before the swap. The manager's static playlist is then adopted
     * with repeat off and the saved shuffle mode, synced to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reloadingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio31702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    updatePlaylistView();
                    // A loaded list is saved back right away; the expanded branch skips this
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (reloadingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list or one too old: the manager is asked to build it from the arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reloadingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio31702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    updatePlaylistView();

                    if (reloadingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to deliver.
                stopRefreshAnimation();
           } else if ("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.Radio31702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; load and save errors are ignored.
                // PlaylistStatus.valueOf throws on an unknown status name.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setCurrentTime(String time) {
        // The time view is looked up once and cached, so the blink timer can reach it after the
        // first call.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the seek bar and time from the service position and reposts itself every 1000 ms
     * while the service plays, stopping on its own once playback ends. A position of -1 is passed
     * to the seek bar as it is and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress == -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int duration = audioService.getPosition();
                    if (duration == -1) {
                        setCurrentTime("0:00");
                    } else {
                        setCurrentTime(TimeFormatter.format(duration));
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Records the target, then checks storage permission. The rationale dialog or the direct
     * request uses the sound type as request code, so onRequestPermissionsResult knows which sound
     * to set. With permission already granted, the matching RingtoneManager type is set at once
     * and the pending target cleared.
     */
    private void requestSetSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingType is read when the user confirms, which is the value
                                // stored above unless a newer request replaced it.
                                ActivityCompat.requestPermissions(Radio31702.this, permissions, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Radio31702.this, permissions, type);
            }
        } else {
            switch (type) {
                case ringtoneRequestCode:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case notificationRequestCode:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case alarmRequestCode:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks before opening the system write-settings screen for this package; the result comes back
     * to onActivityResult under writeSettingsRequestCode, and declining or cancelling clears the
     * pending target.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        startActivityForResult(intent, writeSettingsRequestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ringtoneRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case notificationRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case alarmRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case writeSettingsRequestCode: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSetSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEventCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refuses with a toast when external storage is not mounted, the position holds no item, the
     * item is a live stream, or a ringtone is requested on a device without a phone type.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type; its results arrive as SetRingtoneReceiver broadcasts.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(index)) {
                item = currentPlaylist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int foo = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                foo = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                foo = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                foo = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String bar = getString(foo);
        return bar;
    }

    /**
     * False for a null uri and for the uri that last returned empty info, so that stream is not
     * queried again.
     */
    private boolean shouldFetchStreamInfo(String uri) {
        boolean needCookie = uri != null && !uri.equals(lastBadHtml);
        return needCookie;
    }

    /**
     * Clears the task and item at once, then posts the dialog swap through the handler so the
     * progress dialog is removed and the sheet shown on the activity's thread, whichever thread
     * delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * With non-empty info, the title becomes the station title, two line separators and the
     * current song when a song title is present, and the stream section lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A color of -1 takes the text color of the toolbar theme, keeping the previous tint when the
     * theme attribute is missing. Any other value is used as given. The highlight starts from that
     * tint and becomes the theme accent when the theme resolves. Play, pause, stop, title and time
     * are then tinted.
     */
    private void setControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconColor = color;
        }
        highlightColor = iconColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        int tintColor = titleTextColor;
        setControlColors(tintColor);
    }
}
