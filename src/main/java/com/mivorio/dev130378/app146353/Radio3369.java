/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, binds to AudioService to play
 * them and to AudioCacheService to track downloads, and reacts to local broadcasts from the audio
 * service, the playlist manager service and the ringtone service. The playlist is either built
 * straight from array resources or, when expandable, loaded, expanded and saved in the background
 * by Radio3369_PlaylistManager. That manager's broadcasts swap in the new playlist, align it with
 * whatever the audio service already holds, and refresh the list. Service bindings and receivers
 * are set up in onStart and released in onStop, so the service references and receivers are live
 * only between those calls. Track info is fetched by a background task behind a progress dialog
 * and then shown in a second dialog whose fields survive recreation through the saved-instance
 * bundle.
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

/**
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * listener that refreshPlaylistView hands to PlaylistAdapter.
 */
public class Radio3369 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Keeps state whether the parent activity exists or not
      */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Assigned in onCreate. Click, context-menu and broadcast handlers call recycler.getAdapter()
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The value -1 means the app-name resource has not been resolved yet. onCreate fills it in
     * through AppInfo, and the share paths use it for the fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * Set while the activity is retained across a configuration change
     */
    private boolean retainingInstance;
    /**
     * Playlist data
      */
    private Playlist playlist;
    /**
     * Caching
      */
    private AudioCacheService audioCacheService;
    /**
     * A new task is created on every cache-service connection and is cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheController;
    /**
     * Basic playback controls
      */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means nothing is pending. It holds the context-menu group of the ringtone
     * action (1 ringtone, 2 notification, 3 alarm) while a write-settings or storage permission
     * round trip is in progress. It is cleared on denial, on cancel and once the action has been
     * dispatched.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that goes with pendingRequestCode. Both must be set (not -1) for
     * onActivityResult to resume the action.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * Toast messages
      */
    private Toast toast = null;
    /**
     * Themed colors
      */
    private int toolbarColor;
    /**
     * An ARGB literal: white with alpha 0xdf (223 of 255). It holds until applyThemeColors
     * resolves a colour from the toolbar theme or from a palette swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Binding to the service that plays audio
     * and it's Broadcast Receiver
      */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by playerConnection and cleared on disconnect or in onStop. It decides whether
     * playTrack refreshes the UI or binds again.
     */
    private boolean playerBound = false;
    /**
     * Stops onStart and playTrack from issuing a second bind while one is already in flight.
     * onStop resets it only when a binding existed.
     */
    private boolean playerBindRequested = false;
    /**
     * Ringtone setting control
      */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconShown = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Broadcast communication
     * For talking to PlaylistManager
      */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which must run before onStart registers the three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager. It is saved in the bundle and decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Audio display
      */
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in the bundle so the title can be
     * restored in onCreate before the service reconnects.
     */
    private String statusText;
    /**
     * Audio position
      */
    private TextView currentTimeView;
    /**
     * Track position
      */
    private SeekBar progressBar;
    private boolean blinkState = false;
    /**
     * Created during construction on the main thread, so everything posted to it runs on the UI
     * thread. showTrackInfo and the dialog-removal paths depend on this.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Records a request to show the refresh progress when the refresh menu item does not exist
     * yet. onCreateOptionsMenu honours it and startRefreshSpinner clears it once the progress is
     * drawn.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    /**
     * Autoplay track
      */
    private boolean pendingFirstPlay;
    /**
     * The track index from the "AutoPlayTrack" launch extra, or -1. It takes precedence over
     * pendingFirstPlay and is reset to -1 once it has been played.
     */
    private int autoPlayTrack = -1;
    /**
     * For track info dialog
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onCreate uses it to force an immediate playlist reload after
     * recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    /**
     * Non-null while a track-info fetch is in progress. It is saved as a parcelable so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. Task callbacks act only while this is still set, so nulling it (on
     * cancel, destroy or completion) makes late results be ignored.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI of the last stream whose status page gave no usable info. isNewBadHtml compares
     * against it so the same stream is not queried again. It is saved in the bundle.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the binder is a ServiceBinder and takes the service from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            playerBound = true;
            Radio3369.this.updateNowPlayingUi();
            // When the service is paused on this playlist, stops the time blinker, as the Paused
            // broadcast does, because no Paused broadcast arrives for a pause that happened before
            // binding.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTicker != null) {
                        blinkTicker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // An empty service receives this activity's playlist without starting playback,
                // since auto-start is switched off.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(existingPlaylist)) {
                    // Continue with the playlist the service already holds
                    playlist = existingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(existingPlaylist);
                    }
                }
                // A pending autoplay index wins over pendingFirstPlay. Both are cleared so that
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstPlay = false;
                } else if (pendingFirstPlay) {
                    // playlist wasn't ready when the activity started, play it now
                    playTrack(0);
                    pendingFirstPlay = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at its data files before the sync task starts reading cache
            // state.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Radio3369_cache.dat");
            // The activity must be attached before execute, because doInBackground reads the
            // playlist and both services through this field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio3369.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };
    private boolean cacheBound;
    /**
     * Blinking the current time
     *
      */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing
      */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports isPlaying, so the
            // loop ends by itself after a pause or stop. A position of -1 shows as 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Performs basic actions such as playing/pausing
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the current playlist to the service before the PLAY intent, so the
                    // TRACK_INDEX extra refers to this list. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the step is forwarded to it.
                // Otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Force a redraw
                        RecyclerView.Adapter adapter = recycler.getAdapter();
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
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Force a redraw
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the saved preference rather
                // than the playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // the current mode is treated as OFF, so the first tap selects ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * Callback when the user presses one of the context menu items.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the playlist position as the item id and the action as the
        // group id, so the item id is used as a track position throughout this method.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: { // ringtone
                // Writing system sound settings needs the write-settings permission first. Without
                // it the action is parked in the pending fields and resumed from onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setMediaAsRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }

            case 2: { // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setMediaAsRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }

            case 3: { // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setMediaAsRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }

            case 4: { // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Falls back to the app-name message when the built text is empty.
                            String shareMessage = buildNowPlayingText(item1);
                            if (shareMessage.length() == 0) {
                                // always have something not empty to avoid confusing
                                // the user with an empty message
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Stream and file tracks take the same path here. onPrepareDialog later picks the
            // fetch strategy from the item type.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (!item1.type.isLiveStream()) {
                            trackInfoItem = item1;
                            showDialog(3);
                        } else {
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                }
                return true;
            }

            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Live streams and items that are not downloadable are ignored silently.
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            return true;
                        }
                        // Fresh request codes keep each PendingIntent distinct. With flags 0, an
                        // existing PendingIntent with the same code and a matching intent (extras
                        // are not compared) would be returned with its old extras, and would play
                        // the wrong track.
                        int nextRequestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev130378.app146353.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            audioIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_ID", current.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_MANAGER_PREFIX", Radio3369_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev130378.app146353.extra.TITLE", title);
                        }
                        // A PendingIntent that loads the saved playlist file travels inside the
                        // play intent, so the audio service receives a way to reload this playlist
                        // when the download finishes.
                        Intent loadIntent = Radio3369_PlaylistManager.createLoadIntent(this, "Radio3369_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        audioIntent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, audioIntent, 0);
                        if (pendingIntent != null) {
                            // If the cache service is bound, the download is queued directly with
                            // the play intent attached. Otherwise the service is started with a
                            // DOWNLOAD intent that carries the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // We start the player once the download completes, so store the intent
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Leaves the switch instead of returning, so this path also reaches the
                        // analytics calls at the end.
                        break;
                    }
                }
                return true;
            }
            case 12: {
                // Download (without play)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both play groups fall through to the analytics calls after the switch.
            case 14: // play
            case 15:
                playTrack(position);
                break;
            case 16: {
                boolean playing = false;
                // Pause, stop and restart act only when the chosen row is the current track of the
                // playlist the service is playing. For any other row they do nothing except
                // possibly reset stored progress.
                if (audioService != null && playlist != null) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing) {
                        playing = playlist.isCurrentIndex(position);
                    }
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 17: {
                boolean playing = false;
                if (audioService != null && playlist != null) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing) {
                        playing = playlist.isCurrentIndex(position);
                    }
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 18: {
                boolean playing = false;
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing) {
                        playing = playlist.isCurrentIndex(position);
                    }
                    // For the current track, playback seeks to 0 and the stored cache progress is
                    // reset. For any other row only the stored progress is reset, and only while
                    // the cache service is bound. The list is redrawn when either happened.
                    if (playing) {
                        audioService.playerType = 3;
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
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound service, or otherwise by starting the cache
                        // service with a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146353.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146353.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            default: return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the music controls, sets up control clicks and loads the playlist
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio3369_activity_title);
        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation because they live inside the inflated
        // controls. updatePlayPauseButtons repeats the lookup if they are still null.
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
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingInfo = false;
        // Restoring the track-info fields lets onPrepareDialog refill the info dialog after
        // rotation. gettingInfo is set when the dialog was showing or a fetch was still running.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // See if we are opening from the notification
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstPlay = false;
        // The playlist is loaded by a service
        if (!Radio3369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3369_track_types, R.array.Radio3369_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // If this is a new instance, or user is getting track information,
                // then we want to do it right away so the user sees song title.
                boolean forceRefresh = trackInfoShowing || gettingInfo;
                // A max age of 0 makes any saved file count as stale, so the playlist is rebuilt
                // at once when info is being shown or fetched.
                loadPlaylist(forceRefresh ? 0 : 86400000); // max age of one day

            } else {
                // Don't need to manage updates of playlist file
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio3369/radio_playlist_146353_130378_3369";
                Playlist.PlaylistBuilder builder1 = playlistBuilder
                        .addTracks(this, R.array.Radio3369_track_files, R.array.Radio3369_track_titles, R.array.Radio3369_track_descriptions, R.array.Radio3369_track_types);
                builder1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder1.shuffleMode = getPlaylistMode();
                builder1.repeatMode = Playlist.RepeatMode.OFF;
                builder1.id = this.getClass().getName();
                playlist = builder1.build();
                refreshPlaylistView();
            }
        } else {
            // After the process was killed the flags are recomputed from resources, because no
            // bundle is available to restore them.
            if (savedInstanceState == null) {
                // Starting after killed
                // Update the UI
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio3369_track_types, R.array.Radio3369_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Don't reload, but make sure we get the spinning updated
            if (Radio3369_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }
        // Passing -1 asks applyThemeColors to derive the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * For adding a context menu to each row view
     * Part of PlaylistAdapter.ContextMenuListener Interface
     *
     * @param menu
     * @param position
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. The group ids used here must match the cases
        // in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware (see hasPhone). The notification
            // and alarm entries do not.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3369_activity_title);
    }

    /**
     * activity type for filtering in Analytics
     */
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Handles the return from the system write settings screen.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The value 50 is the request code used by requestWriteSettingsPermission. The permission
        // is checked directly, not through resultCode. If granted, the parked action continues to
        // the storage-permission step in setMediaAsRingtone.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Great, now do the request
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setMediaAsRingtone(pendingRequestCode, pendingItemId);
                }
            } else {
                // Permission not granted, clear out the pending request
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current index to the activity preferences
        // each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Creates the track info dialog and the progress dialog shown while getting track info
     *
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while info is fetched. Dialog 2 is the info
        // dialog. Any other id goes to super.
        if (id != 2) {
            if (id == 3) {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the task and clears the fetch state, so a late
                // result finds no task and is dropped.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            return super.onCreateDialog(id);
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
        }
    }

    /**
     * Creates the options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share appears as an always-visible toolbar icon when shareIconShown is set. Otherwise
        // the item is removed.
        if (shareIconShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // When the refresh item is kept, a spinner request recorded earlier (refreshSpinning)
        // starts now that the item exists.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Nulling the task makes any result that arrives later fail the listeners' task check.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Receives the menu option presses
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Saves the list position, then requests a full expansion with the spinner running.
            // PlaylistManagerReceiver stops the spinner on EXPANDED or on an expansion error.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.share) {
            String shareMessage = "";
            // Prefers the service's now-playing text while it is active, skips the no_track
            // placeholder, and appends the item's URI when it is public. Otherwise the message is
            // built from the local current item.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasPublicUrl()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current1 = playlist.getCurrentItem();
                shareMessage = buildNowPlayingText(current1);
            }
            if (shareMessage.length() == 0) {
                // always have something not empty to avoid confusing
                // the user with an empty message
                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            handled = true;

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (id == R.id.shuffle_mode_off) {
            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Prepare the content of the dialog; for the progress dialog,
     * starts the task that gets the track info
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A stream is queried again only if its URI differs from the last one that
                    // failed. For a repeat failure, empty info is shown straight away without a
                    // request.
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isNewBadHtml(url)) {
                            trackInfoItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo result) {
                                    // Results from a task that has since been replaced or
                                    // cancelled are ignored.
                                    // A null result (no status page) is the task's error.
                                    if (trackInfoTask != null && result != null) {
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        ShoutcastInfo info = result;
                                        if (info == null || info == ShoutcastInfo.empty()) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    } else if (trackInfoTask != null) {
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        showToast(getString(R.string.toast_error_getting_track_info));
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, null);
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { url });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // For file tracks, the listener ignores the tag values it receives and
                        // opens the dialog with empty stream info. fillTrackInfo then uses the
                        // item's own title and description.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                if (trackInfoTask != null) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    ShoutcastInfo info = ShoutcastInfo.empty();
                                    showTrackInfo(item, info);
                                }
                            }
                            // The tag tasks report no error (a file they cannot read has no
                            // tags), so nothing calls this.
                            public void taskError(TrackInfoTask sender, String msg, String html) {
                                if (trackInfoTask == sender) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    showToast(getString(R.string.toast_error_getting_track_info) + ": " + msg);
                                    showTrackInfo(item, null);
                                }
                            }
                        };
                        // Bundled assets are opened by descriptor under the playlist folder. For
                        // example, folder "radio" and uri "a.mp3" open "radio/a.mp3". Other items
                        // are fetched by URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The dialog is removed through the handler, after this prepare
                                // step has returned, and the info dialog is shown without stream
                                // data.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }

        } else if (trackInfoShowing && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String trackTitle;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitle = trackInfoTitle;
                } else {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                tv.setText(trackTitle);
            }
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
            // With no description the method returns here, so the scroll position is restored only
            // when a description is present.
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    final ScrollView final_scrollView = scrollView;
                    // Scrolling is posted so that it runs after the ScrollView has laid out the
                    // new text. Scrolling earlier would be clamped to the old content height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            final_scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *
     * Callback received when a permissions request has been completed.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These request codes are the context-menu group numbers that setMediaAsRingtone passes to
        // requestPermissions. The pending fields are cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Called when the activity is just starting again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
        // and SAVED reloads the file if it is under a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio3369_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // max age of one day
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and playlist state
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate or onRestoreInstanceState if the process is
        // killed and restarted
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // Reads the live scroll offset of the info dialog so that onPrepareDialog can return to
        // it.
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerMode(this);
        // Binds to the audio service with a START intent that carries the player type.
        // playerBindRequested blocks duplicate binds until onServiceConnected or onStop.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146353.audio.action.START", (android.net.Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and set to null in onStop. The null checks
        // keep registrations matched with the unregister calls.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146353.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev130378.app146353.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }
        // Refreshes controls from a service that is still bound. Before binding completes this
        // does nothing, because audioService is null.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist when leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio3369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also resets playerBindRequested, so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // The cached views are dropped so that they are looked up again on the next update.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * Add colours to the toolbar when ready
     *
     * @param toolbarColor
     * @param textColor
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A colour of -1 means no swatch colour. The text colour is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats the item as title, then artist/album/year in parentheses, then the public URI. For
     * example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". With no
     * title, only the URI is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            // Track Title
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Artist, Album, Year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Add the track info
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    // No artist, album or year, just use the title
                    trackInfo = title;
                }

                // Append the URL
                if (item.hasPublicUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }

            } else {
                // No track Title, so just use URL if we have one
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Shows the track info dialog once the info has been gathered
     *
     * @param item    track the info belongs to
     * @param info    stream metadata, or null
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once so that late callbacks and onSaveInstanceState see no
        // fetch running. The dialog work is posted to the main-thread handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A fresh dialog starts at the top. Only a restored dialog reuses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // With real stream info, the title gains the current song after a blank line, and the
        // stream section lists status, listeners, peak, maximum and bitrate on separate lines.
        // Otherwise the stream section is empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty here, so those dialog sections are hidden. The
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true if the url differs from the last one whose info could not be read
     */
    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so no stream request is made for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE rules the
        // device out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 system settings can be written without this runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parks the action, then asks for confirmation. OK opens the system write-settings page with
     * request code 50, and any other choice or a cancel clears the parked action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        String permissionText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146353"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Applies the toolbar text color to the music controls
     */
    private void applyThemeColors(int textColor) {
        // A textColor of -1 means derive it from the toolbar theme. That colour is cached in
        // toolbarTextColor and also serves as the default for toolbarIconColor.
        if (textColor == -1) {
            // Calculate based on the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                // Cache it
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        toolbarIconColor = toolbarTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        // Play, pause and stop are tinted with the text colour, and so are the title and time
        // texts.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.stop);
        if (imageView2 != null) {
            imageView2.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Getting the event name for analytics
     *
     * @return    event name for analytics
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * RecyclerView Clicks
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the clicked track
     *
     * @param position    index of clicked track
     */
    private void playTrack(int position) {
        // The track is taken from the adapter, not the playlist. Playback starts only when that
        // item exists and the service reference is set.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146353.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateNowPlayingUi fetch the service's
                // now-playing text.
                trackTitleView = null;
                if (playerBound) {
                    updateNowPlayingUi();
                } else {
                    // When the service is not bound, binding with the play intent brings the
                    // activity back in sync once onServiceConnected fires.
                    playerBindRequested = true;
                    bindService(intent, playerConnection, 1);
                }
            }
        }
    }

    /**
     * Save the current index in the playlist to preferences so we can pick back up where we left
     * off when the activity is redisplayed.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row for refreshPlaylistView to scroll back to. When
            // no row is fully visible (-1), 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Returns true if the audio service is playing from this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The saved preference wins. Without one, the mode comes from the local playlist, then from
     * the service, and finally defaults to SEQUENTIAL. valueOf throws if the stored name is not a
     * known mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146353.AudioActivity", MODE_PRIVATE);
    }

    /**
     * User chose a different shuffle mode
     *
     * @param shuffleMode sequential or shuffle
     * @param msg         null, or message about shuffle state
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Update local state
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // update the playing service if any
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        // Update preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor txn = prefs.edit();
            if (txn != null) {
                txn.putString("PLAYLIST_MODE", shuffleMode.name());
                txn.commit();
            }
        }
        // Display change to user
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * User chose a different repeat mode
     *
     * @param repeatMode off, single track, all tracks
     * @param msg null, or message about repeat state
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update local state
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor txn = prefs.edit();
            if (txn != null) {
                txn.putString("REPEAT_MODE", repeatMode.name());
                txn.commit();
            }
        }
        // Display change to user
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * For populating and setting the play time, seek bar and current track
     *
     */
    private void updateNowPlayingUi() {
        // Acts only when the service is playing this playlist. Each call while playing schedules
        // progressRunnable one second later.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int positionValue = audioService.getPosition();
                setCurrentTimeText(positionValue != -1 ? TimeFormatter.format(positionValue) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows or hides the Play and pause buttons
     *
     * @param playing   whether the current service is playing or not
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the service is playing
        // this playlist.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.SAVE", (Uri) null, this, Radio3369_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3369_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // because only the file name travels in the intent.
        Radio3369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.EXPAND", (Uri) null,
                this.getApplicationContext(), Radio3369_PlaylistManager.class);
        // The manager receives an empty shell (path, modes, id) plus the resource array ids to
        // expand into it, and saves the result when done.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio3369/radio_playlist_146353_130378_3369";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio3369_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3369_track_files);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3369_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio3369_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3369_track_types);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3369_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // If the refresh item does not exist yet, the request is recorded so onCreateOptionsMenu
        // can start the progress later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false; // progress bar drawn
        } else {
            refreshSpinning = true; // start progress bar when drawing action
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * maxAge is in milliseconds. A saved file older than this is not used, and the manager then
     * broadcasts PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.action.LOAD", (Uri) null,
                this, Radio3369_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.FILENAME", "Radio3369_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Copies the current track and playback state from the service's playlist
     * and hands the new playlist to the service
     *
     * @param newPlaylist    playlist that was loaded or expanded
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a playlist with the same identity, the current track is
                // carried over. For example, if the service index is 3 but the new item 3 differs
                // from the playing item, the item is looked up by identity and then by URI; if
                // found at 5, index 5 becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Totally different playlist, the service is not maintaining state
                        return;
                    }
                    // Same playlist id, but maybe the index or the track itself has shifted.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service, and the new playlist then
                // replaces the service's one.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the Recycler View with the current playlist
     *
     * This maintains the state of the application if playing
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter. Later calls swap the playlist into the existing
        // adapter, then scroll back to the saved row.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3369);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Start the service playing
            if (autoPlayTrack >= 0) {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(existingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingFirstPlay) {
                return;
            } else {
                Playlist existingPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(existingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            pendingFirstPlay = false;
        }
    }

    /**
     * Empty or null messages are ignored. The single cached Toast is retargeted for each message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setMediaAsRingtone(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Setting a sound also needs external storage write access. When a rationale is due,
        // confirmation is asked first. The pending request code doubles as the permission request
        // code, so onRequestPermissionsResult can tell the actions apart.
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String permissionText = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission from the user
                                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                String[] perms = new String[] { permission };
                                ActivityCompat.requestPermissions(Radio3369.this, perms, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Request permission from the user
                String[] permissions = new String[] { permission };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Set the ringtone type
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Shows the confirmation dialog
     *
     * @param message                   message to display in dialog
     * @param listener                  handles click on buttons
     * @param cancelledListener         handles cancel
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelledListener) {
        // Both buttons share one listener, which tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelledListener)
                .create()
                .show();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the value survives into
        // the saved bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Requires mounted external storage. Live streams, and ringtones on devices without
        // telephony, are rejected with a toast. The item and its folder are sent to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives state changes from the Audio Service.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist()) {
                // Playing something else, just ignore
                return;
            }
            if ("com.mivorio.dev130378.app146353.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146353.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a known state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is blanked unless it currently shows the no_track
                        // placeholder.
                        if (Radio3369.this.statusText != null &&
                                !Radio3369.this.statusText.equals(Radio3369.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && currentTimeView != null) {
                            blinkTicker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.stop();
                        }
                        break;
                }
                // Update visible row
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146353.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app146353.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, real
                // text is blanked unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app146353.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146353.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for cache events; they are not handled here
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held the old playlist or none.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Copy over state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio3369_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Each successful load is saved again, which refreshes the file's age for the
                    // next max-age check.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTicker != null) {
                                    blinkTicker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed or the file was too old, so the playlist is rebuilt from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Copy over state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio3369_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // Not saved here, because expansion was requested with SAVE_AFTER_EXPANDING.
                    refreshPlaylistView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app146353.Radio3369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app146353.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status is not a known PlaylistStatus name. Only an
                    // expansion error needs the spinner stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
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

    /**
     * Runs over the playlist off the UI thread to reconcile each item's cache state with the files
     * on disk and with what the audio service is playing. It returns a Boolean that tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio3369 activity;

        /**
         * Brings the cache state of each playlist item in line with the files on disk
         * and the playback state of the audio service.
         *
         * @param params The parameters of the task.
         * @return true if any cache state changed
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean retval = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowPreserve = NetworkState.isCacheAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    // When the service plays another playlist, an empty item serves as the current
                    // item, so no row counts as the current track.
                    boolean inSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (inSameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    retval = false;
                    // The cancel flag is checked on every item, so cancelling in onStop stops the
                    // pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isReady(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A preserved entry whose file is missing, or whose preservation
                                // is not allowed, loses the flag. A DOWNLOADED entry becomes
                                // preserved if its file exists and otherwise resets to NONE, and
                                // either outcome counts as a change.
                                if (cacheItem.preserved) {
                                    boolean retained = allowPreserve && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (retained == false) {
                                        // File not found, reset the preserved flag
                                        activity.audioCacheService.setPreserved(trackUrl, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean retained = allowPreserve && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (retained) {
                                        activity.audioCacheService.setPreserved(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the network allows it
                                // and the item can be downloaded.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the current track is set to STOPPED.
                                    if (!inSameList || !isCurrentTrack) {
                                        // This item is no longer the one being played
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        retval = true;
                                    }

                                }

                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (inSameList && isCurrentTrack) {
                                boolean isChanged = false;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }

                                if (isChanged) {
                                    retval = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-validity pass runs.
                    int count = activity.playlist.size();
                    retval = false;
                    // Just go through the list looking for validity
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.isReady(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.preserved) {
                                    boolean retained = allowPreserve && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (retained == false) {
                                        // File not found, reset the preserved flag
                                        activity.audioCacheService.setPreserved(trackUrl, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean retained = allowPreserve && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (retained) {
                                        activity.audioCacheService.setPreserved(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(retval);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list if any cache state changed.
         *
         * @param result The result of the computation.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and some cache state
            // changed.
            if (!isCancelled() && b) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
