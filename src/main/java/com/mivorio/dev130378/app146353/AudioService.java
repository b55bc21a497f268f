/*
 * Owns one MediaPlayer and the playlist the screens hand it, and runs a Preparing, Playing,
 * Paused, Stopped state machine whose every move goes through setPlaybackState. startCurrentTrack
 * replaces the player and prepares it asynchronously. onPrepared moves to Playing, onCompletion
 * advances the playlist, and onError stops with an error broadcast. Playlist managers reach the
 * running instance through static hooks that post onto the main thread. Audio focus is requested
 * when playback starts and given up when it stops, and a foreground notification is shown while a
 * track plays.
 */
package com.mivorio.dev130378.app146353;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist in the background for the player screens: live streams, asset files under the
 * playlist's folder, remote files and cached downloads. A screen binds to it with the START
 * intent, drives it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and follows it through
 * the local broadcasts it sends. On completion it moves on through the playlist under the
 * playlist's shuffle and repeat modes. While it plays it holds the audio focus and shows a
 * notification that reopens the screen owning the playlist (a playlist's id is that screen's
 * class name).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    enum AudioFocusState {
        FOCUSED,
        NO_FOCUS
    }

    private static final String PREFIX = "com.mivorio.dev130378.app146353.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' static hooks reach. */
    private static volatile AudioService instance;

    /** Sent back with each state broadcast; the screens set it with every command. */
    public int playerType;

    /**
     * The screens read this through getState. Only setPlaybackState changes it, after it has moved
     * the player.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Records whether the service holds the focus, so a request or an abandon is each sent only
     * when it would change something.
     */
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    AudioFocusListener audioFocusListener;
    /** The player's commands besides the transport intents. */
    PlayerCommand adHelper;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private boolean autoStart;
    private String nowPlayingText = "";
    /** True while paused because another app took the focus for a while. */
    private boolean pausedForFocusLoss;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * A main-thread handler that the static playlist hooks use to move their work off the
     * managers' worker threads.
     */
    private Handler handler;

    // A play request whose playlist is being loaded by its playlist manager.
    private String pendingPlaylistId;
    /**
     * This only has meaning while pendingPlaylistId is non-null. dropPendingPlay clears the id and
     * title but leaves this value, which the next loadAndPlay overwrites.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    /**
     * This receiver is registered only when the request carried a manager prefix. It is
     * unregistered in dropPendingPlay, which every end of the wait passes through.
     */
    private BroadcastReceiver pendingLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        audioFocusListener = new AudioFocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        adHelper = new PlayerCommand(this);
        // The instance is published last, after the handler and broadcast manager exist, because
        // keepInStep reads the handler through it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points at this object, so a newer instance that
        // has already registered is not erased.
        if (instance == this) {
            instance = null;
        }
        // The pending receiver is unregistered first so it cannot fire into a destroyed service.
        // The player and the focus are released after it.
        dropPendingPlay();
        releasePlayer();
        releaseAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    /** The bind intent is the START intent, which carries the screen's player type. */
    @Override
    public IBinder onBind(Intent intent) {
        // The current player type is kept when the intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the start mode is still returned.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // With START_NOT_STICKY, a service whose process is killed is not recreated until
        // something starts it again.
        return getStartMode();
    }

    /** What onStartCommand returns. */
    int getStartMode() {
        return START_NOT_STICKY;
    }

    /** The content type of the audio attributes the player and the focus request use. */
    int getMediaType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The action that runs skip(): here the next action; SoundboardService has its own. */
    public String getSkipAction() {
        return getNextAction();
    }

    /** The action that runs rewind(): here the previous action; SoundboardService has its own. */
    public String getRewindAction() {
        return getPreviousAction();
    }

    // ------------------------------------------------------------------ what the screens read

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto start on, a stopped service starts the new playlist's current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A current index of -1 means no track is chosen, so nothing starts. playTrack(-1) plays
        // the playlist's current track.
        if (autoStart && playlist != null && playlist.getCurrentIndex() != -1 && isStopped()) {
            playTrack(-1);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /** True while the active track is a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isActive() && item != null && item.type.isLiveStream();
    }

    /** The position in the track in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // Preparing is left out because the player is not yet prepared and cannot report a
        // position.
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? mediaPlayer.getDuration() : -1;
    }

    /** Seeks within a prepared file and reports the new position. */
    public void seekTo(int milliseconds) {
        // Live streams and unprepared tracks cannot seek. The broadcast carries the requested
        // time, not the position the player ends up at.
        if (canSeek()) {
            mediaPlayer.seekTo(milliseconds);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
            broadcastManager.sendBroadcast(intent);
        }
    }

    boolean canSeek() {
        AudioItem item = getCurrentItem();
        return (isPlaying() || isPaused()) && item != null && !item.type.isLiveStream();
    }

    /** The track's title while a track is active, else empty. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    // --------------------------------------------------------------- the playlist managers' hooks

    /** A playlist manager loaded a playlist (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist loaded) {
        keepInStep(loaded);
    }

    /**
     * A playlist manager expanded this playlist (called on its worker thread); the screen hands
     * the expanded one over itself.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        keepInStep(expanded);
    }

    private static void keepInStep(final Playlist updated) {
        final AudioService service = instance;
        if (service == null || updated == null) {
            return;
        }
        // Posting to the main looper moves the work off the manager's worker thread, so
        // takePlaylist touches playlist and the pending fields on the same thread as the commands.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(updated);
            }
        });
    }

    /**
     * Plays a play request that waited for this playlist; otherwise takes it in place of the
     * service's playlist with the same id, on the same current track.
     */
    private void takePlaylist(Playlist updated) {
        // The pending index is saved before dropPendingPlay ends the wait. The loaded playlist
        // then becomes the service's own and that track plays; an index of -1 plays its current or
        // first track.
        if (updated.id != null && updated.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            dropPendingPlay();
            playlist = updated;
            playTrack(index);
            return;
        }
        // The held playlist is replaced only by a different object that Playlist.isSameAs calls
        // the same playlist.
        if (playlist == null || playlist == updated || !playlist.isSameAs(updated)) {
            return;
        }
        AudioItem current = playlist.getCurrentItem();
        // The current track is found in the new list by indexOf; for example, a track that moved
        // from index 2 to 4 leaves the new playlist at 4. When the current track is gone from the
        // new list, the old playlist stays in place.
        int index = current != null ? updated.indexOf(current) : -1;
        if (current == null || index != -1) {
            updated.setCurrentIndex(index);
            playlist = updated;
        }
    }

    // ------------------------------------------------------------------------ transport

    /**
     * Plays the track at TRACK_INDEX, or the current track without one; a paused current track
     * resumes. A request for a playlist the service does not hold (PLAYLIST_ID) is kept while
     * PLAYLIST_LOAD_INTENT has the playlist manager load it, and played when the manager hands the
     * playlist over through onPlaylistLoaded.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A request goes to loadAndPlay only when it names a playlist id, carries a load intent,
        // and the held playlist is absent or has another id. A request for the held playlist plays
        // at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // With no index, or the current index while a track is active, a paused track resumes, a
        // stopped one restarts and a preparing or playing one is left alone. Any other index
        // starts that track.
        if (index == -1 || (playlist.isCurrentIndex(index) && isActive())) {
            if (isPaused()) {
                resume();
            } else if (isStopped()) {
                playTrack(-1);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Sends the load intent and waits for the playlist. The manager's not-loaded and error
     * broadcasts (under its prefix) end the wait with an error naming the track.
     */
    private void loadAndPlay(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        // A new wait replaces any earlier one and unregisters its receiver, so only the latest
        // request plays when its playlist arrives.
        dropPendingPlay();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        if (managerPrefix != null) {
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The title is read before dropPendingPlay clears it. Either broadcast from
                    // the manager ends the wait with the same message.
                    String message = getString(R.string.audio_unable_to_play, pendingTitle != null ? pendingTitle : "");
                    dropPendingPlay();
                    sendError(message);
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // An intent matches only if the filter lists all of its categories, so broadcasts that
            // carry CATEGORY_DEFAULT need it here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        try {
            // A cancelled PendingIntent ends the wait at once with the error, since no playlist
            // will arrive.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropPendingPlay();
            sendError(getString(R.string.audio_unable_to_play, title != null ? title : ""));
        }
    }

    private void dropPendingPlay() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /**
     * Pauses a playing track. A pause the user asks for gives up the audio focus; one for a
     * passing focus loss keeps the request, so that the focus comes back to the service.
     */
    void pause(boolean releaseFocus) {
        // Only a playing track pauses. A preparing or stopped one ignores the call and no state
        // broadcast is sent.
        if (isPlaying()) {
            setPlaybackState(PlaybackState.Paused);
            if (releaseFocus) {
                releaseAudioFocus();
            }
            // stopForeground(false) gives up foreground status but leaves the notification up, so
            // a paused service still shows its track.
            stopForeground(false);
            notifyStateChanged();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // The intent goes through play like a normal play request, but only a paused service
            // acts on it.
            play(intent);
        }
    }

    /** Stops playback; the playlist keeps its current track. */
    void stop() {
        // This is read before the state changes, so stopping a service that is already stopped
        // sends no state broadcast.
        boolean wasActive = isActive();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        if (wasActive) {
            notifyStateChanged();
        }
        setNowPlayingText("");
        // This stops the started service. A screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    /** Moves on to the next track; an active service plays it. */
    void skip() {
        // When next reports no move, nothing changes and no broadcast is sent.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    /** Moves back to the previous track; an active service plays it. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    private void changeTrack() {
        // An idle service only moves the playlist's current track and tells the screens; it does
        // not start playback.
        if (isActive()) {
            startCurrentTrack();
        } else {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        }
    }

    /** Plays a URL (the intent's data) on its own, titled by the TITLE extra. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A one-track remote playlist with no id or folder is built, titled by the URL when TITLE
        // is missing. Without an id, its notification opens no screen.
        setPlaylist(new Playlist.PlaylistBuilder(null, null).addTracks(new String[]{url},
                new String[]{title != null ? title : url}, new String[]{""}, new String[]{"remote"}).build());
        playTrack(0);
    }

    /** Plays the track at the index, or the current (else the first) track for -1. */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        // With no current track, next(MANUAL) is asked to choose one. When it cannot, nothing
        // plays.
        if (playlist.getCurrentIndex() == -1 && !playlist.next(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        startCurrentTrack();
    }

    private void resume() {
        // setPlaybackState(Playing) requests the focus and restarts the paused player. The
        // notification is shown again through startForeground because pause took the service out
        // of the foreground.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        notifyStateChanged();
    }

    /** Opens the current track in a new player and prepares it; onPrepared starts it. */
    private void startCurrentTrack() {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before anything else so two players never play at once. The
        // title and track-changed broadcasts go out before preparing, so the screens update early.
        releasePlayer();
        setNowPlayingText(getTrackTitle());
        onTrackChanged(item.uri);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // setAudioAttributes exists from API 21 on; older devices get the plain music stream type.
        if (Build.VERSION.SDK_INT >= 21) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks lie under the playlist's folder unless it is null or empty; for
                // example, folder music and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor file = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // The player keeps its own hold on the file once setDataSource returns, so the
                    // descriptor is closed here in every case.
                    file.close();
                }
            } else {
                String cached = getCachedFile(item);
                mediaPlayer.setDataSource(cached != null ? cached : item.uri);
            }
            // Preparing is broadcast before prepareAsync so the screens can show a loading state
            // until onPrepared or onError ends it.
            setPlaybackState(PlaybackState.Preparing);
            notifyStateChanged();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    /**
     * The local file of a downloaded copy of a remote track, or null to play it from its URL. The
     * screens keep their downloads in the shared cache file, audio_cache.dat.
     */
    String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only a record marked preserved whose file still exists is used; otherwise the track
        // streams from its URL.
        if (cache != null && cache.isCached(item.uri) && new java.io.File(cache.getPath(item.uri)).exists()) {
            return cache.getPath(item.uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The subclass hook runs before the notification and the broadcast, with the prepared
        // track's length in milliseconds.
        onTrackLoaded(getCurrentItem().uri, mp.getDuration());
        setNotificationText(getTrackTitle());
        notifyStateChanged();
    }

    /** Moves on under the playlist's modes; past the end of the playlist the service stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The completion hook runs before the playlist advances, so it still sees the finished
        // track as current.
        onPlaybackCompleted();
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Stops and reports the track that could not be played. */
    private void failTrack() {
        // The message is built from the current item, which the stop leaves in place in the
        // playlist.
        String message = getString(R.string.audio_unable_to_play, getTrackTitle());
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        notifyStateChanged();
        setNowPlayingText("");
        sendError(message);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Moves the player into the state: Playing starts it with the audio focus, Paused pauses it and
     * Stopped releases it with the focus.
     */
    void setPlaybackState(PlaybackState state) {
        switch (state) {
            case Playing:
                // The focus is asked for before the player starts. Playing needs a player that has
                // been prepared or paused.
                requestAudioFocus();
                mediaPlayer.start();
                // Every start, including a resume after a passing loss, clears the flag, so a
                // later focus gain does not resume on its own.
                pausedForFocusLoss = false;
                onPlaybackStarted();
                break;
            case Paused:
                mediaPlayer.pause();
                onPlaybackPaused();
                break;
            case Stopped:
                // Stopped releases the player, so the next play builds a new one in
                // startCurrentTrack.
                releasePlayer();
                releaseAudioFocus();
                pausedForFocusLoss = false;
                onPlaybackStopped();
                break;
            default:
                break;
        }
        // The field is set after the player calls, so the hooks called above still see the
        // previous state.
        playbackState = state;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Hooks for subclasses, called as playback goes on.
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onTrackChanged(String uri) {
    }

    protected void onTrackLoaded(String uri, long duration) {
    }

    // ------------------------------------------------------------- broadcasts and notification

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so the screens' filters must list it to
        // receive them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void notifyStateChanged() {
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Unchanged text sends nothing, so repeated stops send at most one empty-text broadcast.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The current track's title, or its uri when it has none; empty without a track. */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** Shows the playing notification with this text; tapping it reopens the playlist's screen. */
    void setNotificationText(String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created again on each call. Creating a channel that already exists
            // keeps its settings apart from its name and description.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The playlist id is a screen's class name, opened by name. The fromNotification extra
            // tells the screen where it was opened from.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        Notification notification = builder.build();
        // Calling startForeground on every play or resume both posts the notification under
        // NOTIFICATION_ID and keeps the service in the foreground while audio plays.
        startForeground(NOTIFICATION_ID, notification);
    }

    // ------------------------------------------------------------------------ audio focus

    void requestAudioFocus() {
        // A request is sent only when the focus is not already held. The state becomes FOCUSED
        // only on a grant, so a denied request is tried again at the next start.
        if (audioFocusState != AudioFocusState.FOCUSED && audioFocusListener != null
                && (Build.VERSION.SDK_INT >= 26 ? audioFocusListener.requestFocus(buildAudioFocusRequest())
                : audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    void releaseAudioFocus() {
        // An abandon is sent only while the focus is held, and the state drops to NO_FOCUS only
        // when the abandon succeeds.
        if (audioFocusState == AudioFocusState.FOCUSED && audioFocusListener != null
                && (Build.VERSION.SDK_INT >= 26 ? audioFocusListener.abandonFocus(buildAudioFocusRequest())
                : audioFocusListener.abandonFocus())) {
            audioFocusState = AudioFocusState.NO_FOCUS;
        }
    }

    /** Built once, so that the request and the abandon use the same object. */
    @TargetApi(26)
    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            // AUDIOFOCUS_GAIN asks for the focus for an unknown length of time. The listener set
            // here receives the changes that onAudioFocusChange handles.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        return focusRequest;
    }

    @TargetApi(21)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(getMediaType())
                .build();
    }

    /**
     * Asks the audio manager for the focus and follows its changes: a lasting loss pauses and
     * gives up the focus, a passing one pauses until the focus comes back.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        @TargetApi(26)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // Before API 26 the focus is requested per stream with this listener, and abandonFocus
            // gives it up with the same listener.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(26)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // pause(true) gives up the focus only if a track was playing. Setting NO_FOCUS
                // afterwards keeps the state correct when the loss arrives while already paused.
                pause(true);
                audioFocusState = AudioFocusState.NO_FOCUS;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (isPlaying()) {
                    // pause(false) keeps the focus request alive. The flag is set only when a
                    // track was playing, so a later gain never starts a track the user paused.
                    pause(false);
                    pausedForFocusLoss = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // A gain restores the state. Only a pause caused by a passing loss is undone, and
                // only if the track is still paused.
                audioFocusState = AudioFocusState.FOCUSED;
                if (pausedForFocusLoss && isPaused()) {
                    resume();
                }
            }
        }
    }
}
