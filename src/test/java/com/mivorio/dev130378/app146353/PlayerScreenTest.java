/*
 * Runs the shared player checks once for each screen in screens, and the third parameter says
 * whether track info shows a file's artist and year. Each test starts from the screen the
 * inherited setup opened, picks a track by type with first, and drives it with taps, menu clicks
 * and context-menu entries. host.run delivers the service intents that follow, and waitFor
 * advances the main looper in 50 ms steps for work that finishes later. Some tests reopen the
 * screen through Screens.open with the same host, so services and saved preferences carry over
 * between visits. Differences between screens live in showsTags and in the class lists next to the
 * tests that use them.
 */
package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.mivorio.dev130378.app146353.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every player screen offers, run on each screen as the home screen opens it, with the
 * station stand-in serving the streams and remote files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest extends ScreenTest {

    /** Each screen, its title on the home screen, and whether its track info shows a file's tags. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio25858.class, "Audio 25858", true},
                {Audio25859.class, "Audio 25859", true},
                {Radio3360.class, "Radio 3360", true},
                {Radio3361.class, "Radio 3361", true},
                {Radio3362.class, "Radio 3362", false},
                {Radio3363.class, "Radio 3363", true},
                {Radio3364.class, "Radio 3364", false},
                {Radio3365.class, "Radio 3365", true},
                {Radio3366.class, "Radio 3366", false},
                {Radio3367.class, "Radio 3367", true},
                {Radio3368.class, "Radio 3368", false},
                {Radio3369.class, "Radio 3369", false},
                {Radio3370.class, "Radio 3370", false},
                {Radio3371.class, "Radio 3371", true},
                {Radio31697.class, "Radio 31697", true},
                {Radio31698.class, "Radio 31698", false},
                {Radio31699.class, "Radio 31699", true},
                {Radio31700.class, "Radio 31700", true},
                {Radio31701.class, "Radio 31701", true},
                {Radio31702.class, "Radio 31702", true},
                {Radio31703.class, "Radio 31703", true},
                {Radio31704.class, "Radio 31704", true},
                {Radio31705.class, "Radio 31705", false},
                {Radio31706.class, "Radio 31706", true},
                {Radio31707.class, "Radio 31707", false},
                {Radio31708.class, "Radio 31708", true},
                {Radio31710.class, "Radio 31710", true},
                {Radio32084.class, "Radio 32084", true},
                {Radio49132.class, "Radio 49132", true},
                {Radio71071.class, "Radio 71071", true},
                {Radio71072.class, "Radio 71072", false},
        });
    }

    /**
     * True where the info dialog fills artist and year from the file's metadata; the other screens
     * show nothing in those fields.
     */
    private final boolean showsTags;

    public PlayerScreenTest(Class<? extends Activity> type, String title, boolean showsTags) {
        super(type, title);
        this.showsTags = showsTags;
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void waitFor(BooleanSupplier condition) {
        // Allows at most 200 rounds of 50 ms, 10 s of looper time in all. Each round is followed
        // by host.run, so main-thread posts and service deliveries can take turns; the final
        // assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the track's info dialog and returns it once the info has arrived. */
    private Dialog trackInfo(int position) {
        // Android prepares a managed dialog each time it shows it; Robolectric only when it creates
        // it, so the dialogs are made anew for each request.
        screen.removeDialog(2);
        screen.removeDialog(3);
        // Entry 6 of the track's context menu asks for the info.
        assertTrue(contextMenu(position, 6));
        // The title view tells the info dialog apart from dialog 3, the progress dialog, which may
        // show first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as an empty string, the same as a blank visible one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String savedPlaylistStatus() {
        // The preferences file is named from the screen's simple name plus .PlaylistManager; a
        // missing STATUS reads as UNKNOWN.
        return screen.getSharedPreferences(P + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN");
    }

    @Test
    public void thePlaylistShows() {
        assertTrue(adapter().getItemCount() > 0);
        TextView firstTitle = (TextView) row(0).findViewById(R.id.row_title);
        assertEquals(adapter().getItem(0).title, firstTitle.getText().toString());
        if (savedPlaylistStatus().equals("SAVED")) {
            // An expandable playlist was expanded and saved; the next visit loads the saved file.
            int count = adapter().getItemCount();
            // Taking the screen down to destroy makes the reopened one start over, while the
            // host's services stay as they were.
            controller.pause().stop().destroy();
            host.delivered.clear();
            controller = Screens.open(type, title, host);
            screen = controller.get();
            // Actions are the manager's full name, then .action. and a verb.
            String manager = P + type.getSimpleName() + ".PlaylistManager.action.";
            assertTrue(host.delivered.toString(), host.delivered.contains(manager + "LOAD"));
            assertFalse(host.delivered.toString(), host.delivered.contains(manager + "EXPAND"));
            // Loading the saved file gives as many tracks as the expanded list had.
            assertEquals(count, adapter().getItemCount());
        }
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleStateAndTime() {
        int asset = first(AudioItem.TrackType.ASSET);
        play(asset);
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentItem().isSameTrack(adapter().getItem(asset)));
        assertEquals(adapter().getItem(asset).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // 2100 ms of looper time brings the shown position to two whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseResumeAndStop() {
        play(first(AudioItem.TrackType.ASSET));
        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // While paused the time label blinks; Radio3369 and Radio71071 blink it while playing
        // instead and hold it still while paused.
        boolean visible = shown(R.id.time_current);
        // After 600 ms the label's visibility is compared with its earlier value; a blinking label
        // shows the opposite.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(type == Radio3369.class || type == Radio71071.class ? visible : !visible, shown(R.id.time_current));
        tap(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.pause));
        if (screen.findViewById(R.id.stop) != null) {
            tap(R.id.stop);
        } else { // the Audio screens' controls have no stop button; their options menu stops
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.run();
        }
        // Stopping resets the shown time to 0:00 and brings the play button back.
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleStaysOnWhenTheScreenIsOpenedAgain() {
        play(first(AudioItem.TrackType.ASSET));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The screen is destroyed, so the reopened one must recover shuffle from state kept
        // outside the activity.
        controller.pause().stop().destroy();
        controller = Screens.open(type, title, host);
        screen = controller.get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void theMenuSetsShuffleAndRepeatAndStops() {
        play(first(AudioItem.TrackType.ASSET));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The mode is saved at once under PLAYLIST_MODE in the shared AudioActivity preferences,
        // not in a per-screen file.
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player().isStopped());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Only checks that some toast appears once the player has stopped.
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextWithTheTracksUrl() {
        int remote = first(AudioItem.TrackType.REMOTE);
        play(remote);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with listening_to, formatted with the track title, and end with the
        // track's URI.
        assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, adapter().getItem(remote).title)));
        assertTrue(text, text.endsWith(adapter().getItem(remote).uri));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        if (!savedPlaylistStatus().equals("SAVED")) {
            return; // a playlist built from the arrays alone has no refresh action
        }
        int count = adapter().getItemCount();
        host.delivered.clear();
        // Clicking expands the refresh action view before anything is delivered; run then delivers
        // EXPAND, and the view collapses once the expansion is over.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertTrue(host.delivered.contains(P + type.getSimpleName() + ".PlaylistManager.action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        // Expanding again gives the same number of tracks.
        assertEquals(count, adapter().getItemCount());
    }

    @Test
    public void trackInfoForALiveStreamShowsTheStationsStatus() {
        int stream = first(AudioItem.TrackType.STREAM);
        Dialog dialog = trackInfo(stream);
        assertTrue(text(dialog, R.id.title_text).startsWith(adapter().getItem(stream).title));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 24)));
    }

    @Test
    public void trackInfoForAnAssetShowsItsTags() throws IOException {
        int asset = first(AudioItem.TrackType.ASSET);
        // Robolectric keys descriptor data sources by the transform's string. Mapping every
        // descriptor to asset@offset makes the key depend only on the offset, so the tags set here
        // match the source the screen opens for this asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Assets sit under the playlist's folder, with the track URI as the path inside it.
        String folder = player().getPlaylist().folder;
        try (AssetFileDescriptor file = screen.getAssets().openFd(folder + "/" + adapter().getItem(asset).uri)) {
            tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), "Tone Artist");
        }
        Dialog dialog = trackInfo(asset);
        // Screens whose showsTags is false show nothing here even though the metadata exists.
        assertEquals(showsTags ? "Tone Artist" : "", text(dialog, R.id.artist_text));
        assertEquals(showsTags ? "1999" : "", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoForARemoteFileShowsItsTags() {
        int remote = first(AudioItem.TrackType.REMOTE);
        // A remote file's data source is keyed by its URI string.
        tag(DataSource.toDataSource(adapter().getItem(remote).uri), "Chime Artist");
        Dialog dialog = trackInfo(remote);
        assertEquals(showsTags ? "Chime Artist" : "", text(dialog, R.id.artist_text));
        // The description comes from the playlist item on every screen, whatever showsTags is.
        assertEquals(adapter().getItem(remote).description, text(dialog, R.id.description_text));
    }

    private static void tag(DataSource source, String artist) {
        // Title, artist and year are registered for the same source; the tests check the artist
        // and the year.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** The screens that stop asking a stream's server for its status once its page failed (lastBadHtml). */
    private static final List<Class<?>> REMEMBER_A_FAILED_STATUS_PAGE = Arrays.asList(Radio31697.class, Radio31699.class,
            Radio31701.class, Radio31702.class, Radio3363.class, Radio3364.class, Radio3366.class, Radio3367.class, Radio3369.class,
            Radio3360.class, Radio49132.class, Radio31700.class, Radio31704.class, Radio3371.class, Radio31706.class);

    @Test
    public void aStreamWhoseStatusPageFailedIsAskedAgainOnlyWhereTheScreenDoesNotRememberIt() throws IOException {
        if (type == Radio71072.class) {
            return; // it shows no dialog for a failed status page: Radio71072Test
        }
        int stream = first(AudioItem.TrackType.STREAM);
        // With the station stopped, the first info request cannot fetch the status page, so its
        // status field stays empty.
        station.stop();
        assertEquals("", text(trackInfo(stream), R.id.shoutcast_text));
        // Only Radio3369 also shows the info error toast.
        if (type == Radio3369.class) {
            assertEquals(screen.getString(R.string.toast_error_getting_track_info), ShadowToast.getTextOfLatestToast());
        }
        ShadowDialog.getLatestDialog().dismiss();
        // A new server on port 8930 serving stubs/station/media replaces the stopped one and is
        // kept in station.
        station = new StationServer(8930, new File("stubs/station/media")).start();
        String status = text(trackInfo(stream), R.id.shoutcast_text);
        // The status must be empty exactly for the listed screens, which do not ask again; the
        // others fetch it from the new server.
        assertEquals(status, REMEMBER_A_FAILED_STATUS_PAGE.contains(type), status.isEmpty());
    }

    @Test
    public void theInfoDialogSurvivesARotation() {
        int stream = first(AudioItem.TrackType.STREAM);
        String shownTitle = text(trackInfo(stream), R.id.title_text);
        // recreate destroys and rebuilds the activity as a rotation does, and the managed dialog
        // must come back with the same title.
        controller.recreate();
        screen = controller.get();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shownTitle, text(dialog, R.id.title_text));
    }

    /** The screens whose error runnable tells the user that no info came. */
    private static final List<Class<?>> SAY_NO_INFO_CAME = Arrays.asList(Radio3360.class, Radio49132.class,
            Radio31700.class, Radio31704.class, Radio3371.class, Radio31706.class);

    /**
     * A progress dialog restored with its fetch already over (a rotation just as the info came)
     * has nothing to fetch: some screens close it and say no info came.
     */
    @Test
    public void anInfoDialogWithNothingToFetchSaysSo() {
        if (!SAY_NO_INFO_CAME.contains(type)) {
            return; // the other screens only close it
        }
        // Showing dialog 3 directly, with no fetch started, reproduces a restore that happens
        // after the info has already arrived.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteFileIsDownloadedPlayedFromTheCacheAndDeleted() {
        int remote = first(AudioItem.TrackType.REMOTE);
        String uri = adapter().getItem(remote).uri;
        // Taken from the host, so the test inspects the same instance the screen is bound to.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A stream offers no entry 12, while entry 11 on a remote file starts the download.
        assertFalse(contextMenu(first(AudioItem.TrackType.STREAM), 12));
        assertTrue(contextMenu(remote, 11));
        // Waits for the cache to mark the URI as DOWNLOADED before checking the file at its path.
        waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(new File(cache.getPath(uri)).exists());
        waitFor(() -> player().isPlaying());
        assertTrue(player().getCurrentItem().isSameTrack(adapter().getItem(remote)));
        // The player must play the cached path rather than the remote URI.
        assertEquals(cache.getPath(uri), player().getCachedFile(player().getCurrentItem()));

        // Entry 19 removes the cached copy; after that the player reports no cached file for the
        // current item.
        assertTrue(contextMenu(remote, 19));
        waitFor(() -> !new File(cache.getPath(uri)).exists());
        assertNull(player().getCachedFile(player().getCurrentItem()));
    }

    @Test
    public void leavingAndComingBackWhilePlayingKeepsThePlayer() {
        int asset = first(AudioItem.TrackType.ASSET);
        play(asset);
        // Pausing and stopping without destroying is what leaving the screen does; run delivers
        // whatever the screen sent as it stopped.
        controller.pause().stop();
        host.run();
        // The same activity comes back through restart, start and resume, and playback and
        // controls must be as they were.
        controller.restart().start().resume();
        host.run();
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.pause));
        assertEquals(adapter().getItem(asset).title, text(R.id.track_title));
    }
}
