package com.mivorio.dev130378.app146353;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev130378.app146353.";
    static final String RADIO3361 = P + "Radio3361";
    static final String FOLDER = "Radio3361/radio_playlist_146353_130378_3361";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, one line each: the action's last word and its extra. */
    final List<String> log = new ArrayList<String>();

    @Before
    public void listen() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                String extra = state != null ? state : text != null ? text : error != null ? error
                        : intent.hasExtra(P + "extra.SEEK_POSITION") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1) : null;
                log.add(extra != null ? action + " " + extra : action);
            }
        }, filter);
        // Robolectric names a file descriptor data source by its offset, which differs per asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[]{"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/" + track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            file.close();
        }
    }

    /** The Radio3361 screen's two asset tracks, in a playlist of that screen. */
    static Playlist radio3361() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = RADIO3361;
        builder.path = FOLDER;
        return builder.addTracks(new String[]{"track1.ogg", "track2.ogg"}, new String[]{"Tone one", "Tone two"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    /** Creates the service and binds it with a screen's START intent. */
    static AudioService bind() {
        Intent start = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        return (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
    }

    /** Delivers a start intent as startService does and lets the main thread run. */
    static void command(AudioService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent play(int index) {
        return new Intent(P + "audio.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3);
    }

    static Intent action(AudioService service, String action) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
    }

    private AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void playsPausesResumesAndStopsATrackOfTheScreensPlaylist() {
        AudioService service = bind();
        assertEquals(3, service.playerType);
        service.setPlaylist(radio3361());
        service.setAutoStart(false);

        command(service, play(1));
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Tone two", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), log);
        assertTrue(service.isPlaying());
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(audioManager()).getLastAudioFocusRequest());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RADIO3361, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        idle(400);
        assertEquals(400, service.getPosition());
        service.seekTo(100);
        command(service, action(service, service.getPauseAction()));
        assertEquals(Arrays.asList("POSITION_CHANGED 100", "STATE_CHANGED Paused"), log.subList(4, log.size()));
        assertTrue(service.isPaused());
        assertEquals(100, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The play button sends the current index: the paused track resumes where it was.
        log.clear();
        command(service, play(1));
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), log);
        assertEquals(100, service.getPosition());

        command(service, action(service, service.getStopAction()));
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), log);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void nextPreviousAndTheEndOfTheListUnderEachRepeatMode() {
        AudioService service = bind();
        service.setPlaylist(radio3361());
        // Stopped, next only moves the current track.
        command(service, action(service, service.getNextAction()));
        assertEquals(Arrays.asList("TRACK_CHANGED"), log);
        assertTrue(service.isStopped());

        command(service, play(0));
        command(service, action(service, service.getPreviousAction()));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        command(service, action(service, service.getNextAction()));
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        command(service, action(service, service.getNextAction()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        idle(1000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, play(1));
        idle(1000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        command(service, action(service, service.getPreviousAction()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        log.clear();
        idle(1000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), log);
    }

    @Test
    public void aTrackThatCannotBePlayedIsReportedThroughError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone.ogg"), new IOException("404"));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(1000, 0);
        breaks.scheduleErrorAtOffset(300, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/breaks.ogg"), breaks);
        AudioService service = bind();
        service.setPlaylist(new Playlist.PlaylistBuilder("remote", null).addTracks(
                new String[]{"http://localhost/gone.ogg", "http://localhost/breaks.ogg"}, new String[]{"Gone", "Breaks"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build());

        command(service, play(0));
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Gone", "TRACK_CHANGED", "STATE_CHANGED Stopped",
                "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Gone"), log);

        log.clear();
        command(service, play(1));
        idle(300);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Breaks", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Breaks"), log);
    }

    @Test
    public void aPlayRequestForAPlaylistTheServiceLacksLoadsItFirst() throws IOException {
        AudioService service = bind();
        Intent load = Radio3361_PlaylistManager.createLoadIntent(app, "Radio3361_playlist.json");
        Intent autoplay = play(1).putExtra(P + "extra.PLAYLIST_ID", RADIO3361)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio3361_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "Tone two")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // No saved playlist: the manager cannot load it and the service reports the track.
        command(service, autoplay);
        Robolectric.buildIntentService(Radio3361_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        idle(0);
        assertEquals(Arrays.asList("ERROR Unable to play Tone two"), log);
        assertTrue(service.isStopped());

        new Playlist.PlaylistLoader(radio3361()).save(app, "Radio3361_playlist.json");
        command(service, autoplay);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Robolectric.buildIntentService(Radio3361_PlaylistManager.class, sent).create().handleIntent();
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(RADIO3361, service.getPlaylist().id);
        assertEquals("track2.ogg", service.getCurrentItem().uri);

        // A later load of the same playlist takes the place of the playing one, on the same track.
        Robolectric.buildIntentService(Radio3361_PlaylistManager.class, load).create().handleIntent();
        idle(0);
        assertSame(Radio3361_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPassingFocusLossPausesUntilTheFocusComesBack() {
        AudioService service = bind();
        service.setPlaylist(radio3361());
        command(service, play(0));
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audioManager()).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }
}
