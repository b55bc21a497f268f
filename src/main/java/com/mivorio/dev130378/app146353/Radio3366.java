/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService tracking download and cache state. onCreate either builds the playlist
 * from resource arrays or asks Radio3366_PlaylistManager to load or expand it; the result comes
 * back as a local broadcast, and the list itself is passed through the manager's static
 * loaded-playlist slot. onStart binds both services and registers three receivers, and onStop
 * undoes all of it. Playback commands go to the service as startService intents, and its state,
 * position and title broadcasts update the controls. Context-menu actions cover track-info
 * dialogs, setting a sound through a permission chain, sharing and cache downloads.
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

// This class implements a simple audio player activity.
public class Radio3366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reacts to playback broadcasts from AudioService by updating the buttons, title, seek bar and
     * elapsed-time label, then redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts come from the shared service even while it plays some other playlist, so
            // they are ignored unless that playlist is the same as the one shown here. Otherwise
            // another list's progress would overwrite this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String newStateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);
                switch (newState) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, and the seek bar and time label are reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // The blinker may have stopped while the label was hidden in mid-toggle,
                        // so the label is forced visible after stopping it.
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi re-reads the position and schedules progressUpdater,
                        // so the time label starts ticking once playback begins.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // While paused, the play button returns and the time label starts blinking
                    // until a later state stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();

                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it does not already hold the no_track
                        // text. For example, "Station A" becomes "", but a stored no_track message
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // notifyDataSetChanged rebinds every row, so row-level play indicators pick up the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar when one is cached and always go to the time
                // label. A missing SEEK_POSITION extra counts as 0, shown as "0:00".
                int newPosition;

                if (seekBar != null) {
                    newPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    setTimeText(TimeFormatter.format(newPosition));

                } else {

                    newPosition = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(newPosition));
                }

            } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newText = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text becomes the no_track message. A non-empty text
                // that arrives while the service is Stopped is blanked, unless the title already
                // shows no_track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            newText = "";
                    }
                }

                setTrackTitle(newText);

            } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {

                // Error messages reuse the title line; a broadcast without an ERROR_MESSAGE extra
                // changes nothing.
                String text = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (text != null) {

                    setTrackTitle(text);

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146353.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results from Radio3366_PlaylistManager. The loaded list is not in the intent; it is
     * read from the manager's static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // After a load, the repeat mode is reset to OFF and shuffle keeps the old list's mode
            // (or the service's), read through getPlaylistMode.
            if ("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist child;
                // This must be computed before the playlist field is replaced, because isSameAs
                // compares the service list with the list being replaced. It is also true when the
                // service has no list at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = repeatModeOff();
                // getPlaylistMode reads the current playlist field, so it has to run before the
                // field is overwritten in order to carry the old shuffle mode across.
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                child = Radio3366_PlaylistManager.getLoadedPlaylist();
                if (child != null) {

                    playlist = child;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // attachPlaylist hands the new list to the service and keeps the service's
                    // current track index when the service already plays an equivalent list.
                    attachPlaylist(playlist);

                    setupList();

                    // The loaded list is written back through the manager straight away, so the
                    // saved file reflects the reset repeat mode and carried-over shuffle mode.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After the swap, a service that was already paused on this list needs the
                    // blinking time label restarted, because no new Paused broadcast will arrive.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }

                }

            } else if ("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When nothing could be loaded from the saved file, the list is rebuilt from the
                // resource arrays by the expand path, which later answers with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as PLAYLIST_LOADED, but there is no explicit save here, because
                // expandPlaylist asked the manager to save after expanding.
                Playlist child;
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = repeatModeOff();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                child = Radio3366_PlaylistManager.getLoadedPlaylist();
                if (child != null) {

                    playlist = child;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    attachPlaylist(playlist);

                    setupList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The refresh spinner is stopped even when no expanded list came back, so it never
                // keeps spinning after an expand attempt ends.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the STATUS extra is not a constant name. Only
                // ERROR_EXPANDING has a visible effect, which is ending the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Used to restore the scroll position saved as listIndex and to read the first fully visible
     * row when saving it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

	/**
	 * True while track-info dialog 2 should be visible. The dialog's OK and cancel handlers clear
	 * it, and it survives recreation through the saved instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog's ScrollView. It is captured in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are filled by showTrackInfo and read by onPrepareDialog. A null or
	 * empty value hides that row's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so the fetch restarts after recreation, and cleared when the fetch ends or is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info came back empty. isNewHtml uses it to skip refetching
	 * that stream. It is volatile because listener callbacks write it.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	/**
	 * Refresh action item. It is null until the options menu is built and stays null when
	 * needRefreshAction is false, so refresh-animation calls must tolerate null.
	 */
	private MenuItem refreshItem;

	/**
	 * When true, the next service connection or setupList call starts track 0 and then clears the
	 * flag.
	 */
	private boolean refreshPending;
	/**
	 * Records a refresh-animation request that arrived before the menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is set for expandable playlists and
	 * persisted across recreation.
	 */
	private boolean needRefreshAction;
	private boolean configChanging;

	/**
	 * The list shown in the RecyclerView. On service connection it may be replaced by the
	 * service's own instance when both describe the same list.
	 */
	private Playlist playlist;
	private CacheLoader cacheStatusHandle;

    /**
     * Sound-type request code (1 ringtone, 2 notification, 3 alarm) and track position carried
     * across permission dialogs and results; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

	/**
	 * These views are looked up lazily on first use. trackTitleView and seekBar are cleared in
	 * onStop so they are fetched again later.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state and
	 * compared against the no_track string by the receivers.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Set from the binder on connection and cleared only in onDestroy; onServiceDisconnected
	 * resets serviceBound alone.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

    private PlayerMode playbackMode = PlayerMode.STREAM;

	private static boolean enabled = true;
	/**
	 * Shared, static checker consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * A single Toast is reused, so each new message replaces the current text rather than queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor during onCreate and again when the toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    int appNameResId = -1;

    /**
     * bindRequested stops onStart from issuing a second bind while the first is still waiting for
     * onServiceConnected. Both flags are reset when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean playlistExpandable;

    /**
     * These flags gate both the context-menu entries and the handlers for groups 1 to 4 (ringtone,
     * notification, alarm and share).
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase read and flipped on each titleBlinker tick.
     */
    private boolean titleVisible = false;

    /**
     * Created during construction on the main thread, so the runnables it posts run on the UI
     * thread, including those posted from fetch callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, with -1 meaning none. It is consumed once,
     * either by the service connection or by setupList, whichever can play first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read from the binder's serviceReference; the null checks
            // that follow cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds no list, or an empty one, it is given this one without
                // auto-start. If it holds an equivalent list, the service's instance is adopted,
                // so both sides share the same current index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's own object means index and state changes the service
                    // makes show directly in the list rows.
                    playlist = serviceList;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);

                }

                // A launch-requested track takes priority over a pending refresh. Both are
                // cleared, so each fires only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;

                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at its data files and starts a CacheSyncTask that
     * reconciles cache records with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Radio3366_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio3366.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusHandle = null;
        }
    };

    // Toggles the elapsed time label on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = trackInfoDialogBuilder.create();

                break;

            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the pending item.
                // removeDialog discards the instance, so the next showDialog(3) creates a fresh
                // one.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoProgressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView text;
        if (id == 2) {
            if (!showingTrackInfo)
                return;

            if (trackInfoView != null) {
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional row's heading, divider and text are shown or hidden together. The
                // same pattern repeats for album, year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null)
                        artistHead.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHead != null)
                        artistHead.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);

                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null)
                        albumHead.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHead != null)
                        albumHead.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);

                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null)
                        yearHead.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHead != null)
                        yearHead.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);

                }

                final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);

                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null)
                        descriptionHead.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }

                } else {
                    if (descriptionHead != null)
                        descriptionHead.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);

                }
            }
        } else if (id == 3) {
            // With no pending item there is nothing to fetch. The removal is posted rather than
            // run inside onPrepareDialog, which is still showing the dialog.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                return;
            }

            // Live streams have their server info fetched, unless the URI is the one last recorded
            // as returning nothing.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(ShoutcastInfo info) {
                            // Empty results are recognised by null or by identity with
                            // ShoutcastInfo.empty(). An empty result records the URI in
                            // lastBadHtml; any real result clears it.
                            if (info == null || info == ShoutcastInfo.empty()) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                                lastBadHtml = item.uri;

                            } else {
                                lastBadHtml = null;
                                showTrackInfo(item, info);
                            }
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);

                } else {
                    // A stream already known to return nothing goes straight to the info dialog
                    // with no server details and no network request.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }

            } else {
                // For non-stream items the fetched title, album, artist and year are not passed
                // on; the dialog is built from the item's own title and description.
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };

                // Asset paths are prefixed with the playlist folder when one is set. For example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    trackInfoTask = infoTask;

                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            filename = folder + "/" + filename;

                        AssetFileDescriptor assetFd = getAssets().openFd(filename);
                        infoTask.execute(assetFd);

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                    }
                } else {
                    RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                    trackInfoTask = infoTask;
                    infoTask.execute(item.uri);

                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3366_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            View playerControlsView = stub.inflate();
            if (playerControlsView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean restoredTrackInfo;
        // A non-null saved pendingTrackItem means a fetch was interrupted; restoredTrackInfo is
        // then set as if the dialog were showing.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity does
        // not replay the same track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading, no new request is made. The spinner is shown and the
        // outcome arrives through PlaylistManagerReceiver.
        if (Radio3366_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio3366_track_types, R.array.Radio3366_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio3366_PlaylistManager.isLoading(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3366_track_types, R.array.Radio3366_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is being restored, and 86,400,000 ms
                // (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0L : 86400000L);
            } else {
                // For a non-expandable list the playlist is built synchronously. At this point
                // playlist and audioService are both still null, so getPlaylistMode yields
                // SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio3366/radio_playlist_146353_130378_3366";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Radio3366_track_files, R.array.Radio3366_track_titles, R.array.Radio3366_track_descriptions, R.array.Radio3366_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColor to derive the text color from the toolbar theme instead of an
        // accent color.
        applyThemeColor(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // The key string must match the one read in onCreate, or lastBadHtml is lost across
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    /**
     * Chooses the control color from the accent argument or, when it is -1, from the toolbar
     * theme's text color. Play, pause and stop are tinted with SRC_IN, which replaces icon color
     * while keeping its alpha.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            textColor = accentColor;
        }

        secondaryColor = textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3, the same extra the play
            // commands send.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter f;
            f = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, f);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, f);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, f);
        }

        // Does nothing until the service is bound; the connection callback calls it again.
        refreshPlaybackUi();
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
     * at once; otherwise it is requested directly or after a rationale, and
     * onRequestPermissionsResult finishes under the same request code.
     */
    private void checkPermissionThenSet(int requestCode, int requestExtra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = requestExtra;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read at click time, so the request code
                                // matches what onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Radio3366.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

            }

        } else {
            // Request codes map to RingtoneManager types: 1 to ringtone, 2 to notification and 3
            // to alarm. Pending values are cleared afterwards in every case.
            switch (requestCode) {
                case 1:
                    setAsSound(requestExtra, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(requestExtra, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(requestExtra, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that the device has a phone. It then hands the
     * item, folder and type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position yields null and lands on the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException;
     * setAsSound only receives those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Asks the manager to load Radio3366_playlist.json. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED on the local broadcast manager.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.LOAD", null, this, Radio3366_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3366_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Seeds the manager's static slot with an empty list carrying this activity's path and modes,
     * then passes the resource array ids to fill it. Saving after expanding is requested, and the
     * spinner starts until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3366_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio3366/radio_playlist_146353_130378_3366";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist list = builder.build();

        Radio3366_PlaylistManager.setLoadedPlaylist(list);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3366_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3366_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3366_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3366_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3366_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static slot, so it has to be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3366.PlaylistManager.action.SAVE", null, this, Radio3366_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3366_playlist.json");

        Radio3366_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
    private void attachPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list differs from the current field but is equivalent to the
                // new one, the service's current index is kept. If that index's item differs from
                // what the service is playing, it is searched by item and then by URI. For
                // example, with the service playing item X at index 2 of its list, and X at index
                // 5 of the new one, 5 becomes current.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(list))
                        return;

                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(list.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1)
                                index = list.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so rows and saved state agree
                // with the service.
                list.state = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first call, or swaps its list, then scrolls to the saved listIndex.
     * Once the service is bound it may also start a pending launch track or refresh.
     */
    private void setupList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3366));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisOne = playlist.isSameAs(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on some other list. For example,
                // it does nothing while the service is actively playing any list, or is paused on
                // this one.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisOne)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingThisOne = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisOne)) {
                    playTrack(0);
                }

            } else
                return;

            refreshPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is saved as 0. The value goes to
            // this activity's own preferences and setupList reads it back.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The guard used by the receivers and controls: true only when the service is bound, a
        // playlist exists and the service holds an equivalent list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The write-settings permission applies from API 23; earlier versions count as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone, so only a reported
        // PHONE_TYPE_NONE disables ringtone setting.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the user to the system write-settings screen for this package. onActivityResult picks
     * up request code 50 and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestExtra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = requestExtra;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues to the storage permission check only if write access is now granted and both
        // pending values are set; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1)
                    checkPermissionThenSet(pendingRequestCode, pendingRequestExtra);
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updatePlayPauseButtons(boolean animate) {
        // The pause button shows only when the argument is true and the service plays this list;
        // otherwise the play button shows. For example, true while another list is playing still
        // shows play.
        boolean enable = animate && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);

            }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio3366_PlaylistManager.isBusy(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;

        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;

        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are looked up again; a cleared trackTitleView also lets
        // refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean deferred = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        startProgressWhenReady = deferred;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else
                    consumed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else
                    consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before the list is rebuilt, so setupList can
                // restore it after the expand.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            // While the service is active, the text is the listening_to string for the now-playing
            // title plus the item URI when it is public. Otherwise it is built from this list's
            // current item, and if still empty it names the app.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasPublicUrl()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += item.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = getListeningText(item);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, plus the URI when public,
     * all wrapped in listening_to. For example, title "T" with artist "A" and year "Y" gives "T
     * (A, Y)". A titleless item uses its URI alone.
     */
    private String getListeningText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                if (item.hasPublicUrl()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3366_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        return reachability.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The switch uses the current repeat mode, so each press moves to the next mode.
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

        }
    }

    /**
     * Applies the mode to the service and to this list, stores it under REPEAT_MODE in the shared
     * audio preferences, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Loaded and expanded playlists always take this value, so repeat starts OFF after each swap.
     */
    private Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on both this list and the service's list, which may be the same object, and
     * stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the playlist, then the service, and defaults to SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Empty messages are ignored; otherwise the reused toast's text is replaced and shown.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting pendingTrackItem before showDialog(3) is what makes onPrepareDialog start
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(id);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 1 to 3 first ensure write-settings access, then storage permission, and only
            // then set the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, id);
                        return true;
                    }
                    checkPermissionThenSet(1, id);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, id);
                        return true;
                    }
                    checkPermissionThenSet(2, id);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, id);
                        return true;
                    }
                    checkPermissionThenSet(3, id);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);

                        if (shareItem != null) {
                            String shareText = getListeningText(shareItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            startActivity(intent);

                            return true;
                        }

                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Queues a download that plays when finished. The play request is wrapped in a
            // PendingIntent with a fresh request code, because PendingIntents differing only in
            // extras would otherwise be merged. It also carries a PendingIntent that reloads the
            // playlist file.
            case 11:
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
                        int pendingIntentId = RequestCodes.next();
                        Playlist listToPlay = playlist;
                        String trackTitle = track.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (listToPlay != null)
                            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", listToPlay.id);
                        serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio3366_PlaylistManager.getNamePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", trackTitle);

                        Intent loadIntent = Radio3366_PlaylistManager.createLoadIntent(this, "Radio3366_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
                        if (pendingIntent != null) {

                            // The bound cache service is used directly when available; otherwise a
                            // DOWNLOAD intent starts the cache service with the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.queueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);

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
            }

            // Downloads without autoplay, either through the bound cache service or a DOWNLOAD
            // intent.
            case 12:
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);

                        startService(intent);

                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing is cancelled.
            case 13:
            {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16:
            {
                // Pause applies only when the service plays this list and the row is its current
                // track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);

                    return true;
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);

                    return true;
                }

                break;
            }

            // For the current track, playback seeks to 0 and the cached progress is reset. For any
            // other row, only the cached progress is reset, which needs the cache service.
            case 18:
            {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);

                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);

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
            }

            case 19:
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", track.uri);

                        startService(intent);

                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above ends here as handled, even when its conditions failed and
        // nothing happened.
        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhone())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio3366_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isNewHtml(String uri) {
        // False for a null URI or for the URI last recorded as giving no stream info. For example,
        // with lastBadHtml "u1", "u1" gives false and "u2" gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Marks the position current, then sends a PLAY intent with that index if the adapter has the
     * item and the service exists. If not yet bound, it binds with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else
                refreshPlaybackUi();
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the service's playback state. It returns whether anything changed, and onPostExecute then
     * redraws the list. radio must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio3366 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean syncNeeded = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // When isCacheAvailable is false, every exists check below is false, so preserved
                // entries lose preservation and downloaded entries are reset to NONE.
                boolean wifi = NetworkState.isCacheAvailable();
                boolean wifiDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean same = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // If the service plays a different list, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = same ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); ++i) {

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (radio.cacheService.isReady(uri)) {
                                CacheItem file = radio.cacheService.getItem(uri);
                                // A preserved entry whose file is missing loses its preserved
                                // flag.
                                if (file.preserved) {
                                    boolean exists = wifi && radio.cacheService != null
                                            && file.fileName != null && file.fileName.length() > 0
                                            && (new File(radio.cacheService.getPath(file.fileName))).exists();
                                    if (!exists) {
                                        radio.cacheService.setPreserved(uri, false);
                                        syncNeeded = true;
                                    }

                                } else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = wifi && radio.cacheService != null
                                            && file.fileName != null && file.fileName.length() > 0
                                            && new File(radio.cacheService.getPath(file.fileName)).exists();
                                    if (exists) {
                                        radio.cacheService.setPreserved(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    }
                                    syncNeeded = true;

                                }

                                CacheItem.CacheState state = file.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (wifiDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is turned into STOPPED.
                                    boolean playing = same && isCurrent;
                                    if (!playing) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncNeeded = true;
                                    }

                                }
                            }

                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (same && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    radio.cacheService.setStatus(uri, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    syncNeeded = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncNeeded = true;
                                }
                            }
                        }

                    }

                } else {
                    for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (!radio.cacheService.isReady(uri))
                                continue;

                            CacheItem file = radio.cacheService.getItem(uri);
                            if (file.preserved) {
                                boolean exists = wifi && radio.cacheService != null
                                        && file.fileName != null && file.fileName.length() > 0
                                        && (new File(radio.cacheService.getPath(file.fileName))).exists();
                                if (!exists) {
                                    radio.cacheService.setPreserved(uri, false);

                                    syncNeeded = true;
                                }

                            } else {
                                if (file.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                boolean exists = wifi && radio.cacheService != null
                                        && file.fileName != null && file.fileName.length() > 0
                                        && new File(radio.cacheService.getPath(file.fileName)).exists();
                                if (exists) {
                                    radio.cacheService.setPreserved(uri, true);
                                } else {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                }

                                syncNeeded = true;

                            }

                        }
                    }
                }

            }

            return new Boolean(syncNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object syncNeeded) {
            // A cancelled task, or a pass that changed nothing, does not redraw the list.
            if (!isCancelled() && (Boolean) syncNeeded && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the fetch state, then on the UI thread drops the progress dialog, fills the trackInfo
     * fields and shows dialog 2. For example, song title "S" gives the item title, a blank line,
     * then "S".
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A nonzero status is shown as online; listener counts and bitrate follow
                        // on separate lines.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;

                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Stores the text in statusText and shows it in the cached or newly looked-up title view.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Runs only while the service is bound and plays this list. The title is rewritten only when
     * the title view is not cached yet. A position of -1 shows "0:00", and progressUpdater is
     * scheduled one second later while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService == null)
            return;

        if (!isPlayingThisPlaylist())
            return;

        if (audioService.isActive()) {

            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int portion = audioService.getPosition();
            if (portion != -1)
                setTimeText(TimeFormatter.format(portion));
            else
                setTimeText("0:00");

            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressUpdater, 1000);

        } else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Runs once per second while the service is playing and reposts itself; once playback stops it
     * is not rescheduled. A position of -1 shows "0:00", and the SeekBar clamps -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            int portion;

            if (seekBar != null) {
                portion = audioService.getPosition();
                if (portion != -1) {
                    seekBar.setProgress(portion);
                    setTimeText(TimeFormatter.format(portion));
                } else {
                    seekBar.setProgress(portion);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

            } else {
                portion = audioService.getPosition();
                if (portion != -1) {
                    setTimeText(TimeFormatter.format(portion));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

}
