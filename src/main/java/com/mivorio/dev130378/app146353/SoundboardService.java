/*
 * Soundboard playback service built on AudioService. onStartCommand maps action-string intents to
 * the matching playback operations. While the service exists, a receiver for
 * ACTION_AUDIO_BECOMING_NOISY sends a pause through that same dispatch. Audio focus is requested
 * and released through audioFocusListener, and audioFocusState tracks whether focus is held so
 * that repeated calls do nothing. On API 26 and later, one cached AudioFocusRequest is used for
 * both requesting and abandoning focus.
 */
package com.mivorio.dev130378.app146353;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  /**
   * Built lazily by buildAudioFocusRequest and then reused, so requesting and abandoning focus
   * pass the same object.
   */
  protected AudioFocusRequest audioFocusRequest = null;

  @Override
  public void onCreate()
  {
    super.onCreate();
    try {
      // Registered on the application context, and onDestroy unregisters on that same context. Any
      // exception is swallowed so that service creation still completes.
      getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    catch (Exception ex){
    }
  }

  private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      {
        // The pause intent is passed straight to onStartCommand instead of being started through
        // the system, so the pause runs at once inside this receiver call.
        Intent playerIntent = new Intent("com.mivorio.dev130378.app146353.soundboard.action.PAUSE", null, context, AudioService.class);
        playerIntent.putExtra("com.mivorio.dev130378.app146353.extra.IGNORE_PAUSE_IF_STOPPED", true);
        onStartCommand(playerIntent, 0, 0);
      }
    }
  };

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    try {
      // unregisterReceiver throws if the receiver was never registered, for example when
      // registration failed in onCreate; the catch keeps onDestroy from failing.
      getApplicationContext().unregisterReceiver(noisyReceiver);
    }
    catch (Exception ex){
    }
  }

  @Override
  final void play(Intent playIntent) {
    // If a track is already playing, restart it from the beginning.
    if (playbackState == PlaybackState.Playing && adHelper != null && adHelper.supports(PlayerCommand.Action.SEEK_TO)) {
      adHelper.seekTo(0);
    }
    super.play(playIntent);
  }

  /**
   * These playback and track callbacks have empty bodies, so nothing in this class reacts to them.
   */
  @Override
  protected final void onPlaybackCompleted() {
  }

  @Override
  protected final void onPlaybackPaused() {

  }

  @Override
  protected final void onPlaybackStarted() {

  }

  @Override
  protected final void onPlaybackStopped() {
  }

  @Override
  protected final void onTrackChanged(String v) {

  }

  @Override
  protected final void onTrackLoaded(String v, long f) {
  }

  @Override
  final int getStartMode() {
    return 1;
  }

  @Override
  final int getMediaType()
  {
    return 2;
  }

  @Override
  public final String getPlayAction() {
    // The action strings must match the literals in onStartCommand exactly, since dispatch
    // compares by string equality.
    return "com.mivorio.dev130378.app146353.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.mivorio.dev130378.app146353.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.mivorio.dev130378.app146353.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.mivorio.dev130378.app146353.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.mivorio.dev130378.app146353.soundboard.action.REWIND";
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent dispatches nothing, and so does an action matching none of the branches.
    if(intent != null) {
      String action = intent.getAction();

      if ("com.mivorio.dev130378.app146353.soundboard.action.PLAY".equals(action)) {
        play(intent);
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.SKIP".equals(action)) {
        skip();
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.STOP".equals(action)) {
        stop();
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.REWIND".equals(action)) {
        rewind();
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.URL".equals(action)) {
        loadUrl(intent);
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.mivorio.dev130378.app146353.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
    // request arrives.
    return START_NOT_STICKY;
  }

  //---------------------------------------------------------------------------
  // The Binder
  //---------------------------------------------------------------------------
  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new binder wrapping this service, which gives clients direct access to
    // it.
    return new ServiceBinder<SoundboardService>(this);
  }

  //---------------------------------------------------------------------------
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // The state is set before the notification text and notifyStateChanged, so listeners see
    // Playing. The text is the track title followed by the audio_notification_playing string in
    // parentheses.
    setPlaybackState(PlaybackState.Playing);

    setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    notifyStateChanged();
  }

  //---------------------------------------------------------------------------
  @SuppressLint("InlinedApi")
  @Override
  final void requestAudioFocus()
  {
    // API 26 and later use the AudioFocusRequest object; older versions request focus by passing
    // STREAM_MUSIC.
    if(Build.VERSION.SDK_INT >= 26) {
      if (audioFocusState != AudioFocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(buildAudioFocusRequest())) {
        // The state changes only when the request succeeds, so after a failure a later call tries
        // again.
        audioFocusState = AudioFocusState.FOCUSED;
      }
    }
    else {
      if (audioFocusState != AudioFocusState.FOCUSED && audioFocusListener != null && audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
        audioFocusState = AudioFocusState.FOCUSED;
      }
    }
  }

  @SuppressLint("InlinedApi")
  @Override
  final void releaseAudioFocus()
  {
    if(Build.VERSION.SDK_INT >= 26) {
      // Focus is abandoned with the same cached request object that was used to request it.
      if (audioFocusState == AudioFocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonFocus(buildAudioFocusRequest())) {
        audioFocusState = AudioFocusState.NO_FOCUS;
      }
    }
    else {
      if (audioFocusState == AudioFocusState.FOCUSED && audioFocusListener != null && audioFocusListener.abandonFocus()) {
        audioFocusState = AudioFocusState.NO_FOCUS;
      }
    }
  }

  @TargetApi(26)
  @Override
  final AudioFocusRequest buildAudioFocusRequest() {
    // Built only on first use, so the attributes and listener captured then are reused for the
    // life of the service. setWillPauseWhenDucked(true) has the system notify the listener instead
    // of ducking playback itself.
    if(audioFocusRequest == null) {
      audioFocusRequest = new AudioFocusRequest.Builder(
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(getAudioAttributes())
        .setAcceptsDelayedFocusGain(true)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(audioFocusListener)
        .build();
    }
    return audioFocusRequest;
  }

  //---------------------------------------------------------------------------
}
