/*
 * Drives the soundboard service through its intent actions and checks its playback state after
 * each one. Two URLs are registered with ShadowMediaPlayer first, and the service is created once.
 * Every command goes through AudioServiceTest.command, and idle lets time and broadcasts run. The
 * steps build on one another, so each command starts from the state the previous one left.
 */
package com.mivorio.dev130378.app146353;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.mivorio.dev130378.app146353.AudioServiceTest.command;
import static com.mivorio.dev130378.app146353.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix of the action names; e.g. intent("URL") gives ACTION + "URL".
     */
    private static final String ACTION = "com.mivorio.dev130378.app146353.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, app, SoundboardService.class);
    }

    @Test
    public void playsAUrlAndTakesItsOwnActions() {
        for (String sound : new String[]{"bell", "horn"}) {
            // Each URL gets a 5000 ms duration and no preparation delay; ShadowMediaPlayer rejects
            // a data source that was not registered this way.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/" + sound + ".ogg"),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();

        command(service, intent("URL").setData(Uri.parse("http://localhost/bell.ogg")));
        assertTrue(service.isPlaying());
        // The foreground notification's text is the URL with " (playing)" appended.
        assertEquals("http://localhost/bell.ogg (playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // PLAY restarts a playing sound from its start.
        idle(300);
        // After idle(300) the position reads 300, so the restart to 0 below can be told apart from
        // standing still.
        assertEquals(300, service.getPosition());
        command(service, intent("PLAY"));
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // Pausing twice is expected to leave the sound paused, not to toggle it back.
        command(service, intent("PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        command(service, intent("PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        command(service, intent("PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());

        // Unplugging the headset pauses a playing sound and leaves a stopped one alone.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());

        // The four arrays are read by index, so track 0 is Bell at the first URL and track 1 is
        // Horn at the second.
        service.setPlaylist(new Playlist.PlaylistBuilder(null, null).addTracks(
                new String[]{"http://localhost/bell.ogg", "http://localhost/horn.ogg"}, new String[]{"Bell", "Horn"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build());
        command(service, intent("PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // From track 0, SKIP moves to Horn and keeps playing; REWIND then goes back to Bell.
        command(service, intent("SKIP"));
        assertEquals("Horn", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        command(service, intent("REWIND"));
        assertEquals("Bell", service.getNowPlayingText());

        command(service, intent("STOP"));
        assertTrue(service.isStopped());
        // Once stopped, neither the noisy broadcast nor PLAY_IF_PAUSED is expected to change
        // playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isStopped());
        command(service, intent("PLAY_IF_PAUSED"));
        assertTrue(service.isStopped());
    }
}
