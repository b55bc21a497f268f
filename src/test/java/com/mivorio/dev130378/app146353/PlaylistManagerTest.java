/*
 * Drives each screen's playlist manager, an IntentService found by reflection, through load,
 * expand, save and cancel. For each step it checks both the local broadcasts the manager sends and
 * the status it leaves in shared preferences. Each intent runs in a fresh service, so only the
 * saved playlist file and the preferences carry over between steps, and the log list collects
 * every broadcast in the order received. The steps depend on each other: the seed saved after the
 * first load is what the later loads, the stale check and the expansion all read, and the service
 * playing that seed sees the expansion.
 */
package com.mivorio.dev130378.app146353;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev130378.app146353.AudioServiceTest.P;
import static com.mivorio.dev130378.app146353.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each name must have a matching class named name + "_PlaylistManager" in this package, or
     * Class.forName throws and the test fails at that screen.
     */
    private static final String[] SCREENS = {"Audio25858", "Audio25859", "Radio31697", "Radio31698", "Radio31699",
            "Radio31700", "Radio31701", "Radio31702", "Radio31703", "Radio31704", "Radio31705", "Radio31706",
            "Radio31707", "Radio31708", "Radio31710", "Radio32084", "Radio3360", "Radio3361", "Radio3362", "Radio3363",
            "Radio3364", "Radio3365", "Radio3366", "Radio3367", "Radio3368", "Radio3369", "Radio3370", "Radio3371",
            "Radio49132", "Radio71071", "Radio71072"};
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed to every load as its
     * maximum age.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: the action's last word, then the status or playlist id. */
    private final List<String> log = new ArrayList<String>();

    private StationServer station;

    /** The station the Radio3361 arrays name, so that their remote playlist expands. */
    @Before
    public void startStation() throws IOException {
        // Bound to the fixed port 8930 before each test and stopped after it, so the port is free
        // again for the next test that binds it.
        station = new StationServer(8930, new java.io.File("stubs/station/media")).start();
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Every manager, driven with the intents its screen sends, through the same protocol. */
    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        // One AudioService instance serves every screen in the loop; the expand step sets its
        // playlist and then checks that the manager replaced it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : SCREENS) {
            // Receivers from earlier screens stay registered, but each listens only under its own
            // screen's prefix, so clearing the shared log is enough to start each screen fresh.
            log.clear();
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
            String prefix = P + screen + ".PlaylistManager.";
            listen(prefix);
            String file = screen + "_playlist.json";

            // No playlist file exists yet for this screen, so the first load must report
            // NOT_FOUND.
            run(manager, load(manager, prefix, file, DAY));
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), log);
            assertEquals(screen, "NOT_FOUND", status(screen));

            Playlist seed = AudioServiceTest.radio3361();
            // Giving the seed this id makes the LOADED and EXPANDED broadcasts carry it, which the
            // expected log entries below rely on.
            seed.id = P + screen;
            new Playlist.PlaylistLoader(seed).save(app, file);
            run(manager, load(manager, prefix, file, DAY));
            // The second load finds a fresh file and sends PLAYLIST_LOADED; rewriting the
            // timestamp then makes the third load see the file as older than DAY and report STALE.
            saveTwoDaysAgo(file);
            run(manager, load(manager, prefix, file, DAY));
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_LOADED " + seed.id,
                    "PLAYLIST_NOT_LOADED STALE"), log.subList(0, 3));
            assertEquals(screen, "STALE", status(screen));

            // Every screen's manager gets the Radio3361 resource arrays, so they all expand the
            // same tracks, including the remote playlist served by the station.
            Intent expand = intent(manager, prefix, "EXPAND").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio3361_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio3361_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio3361_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio3361_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            service.setPlaylist(seed);
            run(manager, expand);
            // the service playing that playlist takes the expanded one with its added tracks
            assertTrue(screen, service.getPlaylist() != seed && service.getPlaylist().size() > seed.size());
            // Saving after expanding sends one PLAYLIST_SAVED, and this explicit save sends the
            // second one expected below.
            run(manager, intent(manager, prefix, "SAVE").putExtra(EXTRA + "FILENAME", file));
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED " + seed.id, "PLAYLIST_SAVED", "PLAYLIST_SAVED"),
                    log.subList(3, 6));
            assertEquals(screen, "SAVED", status(screen));

            // Built around a load intent but not yet run: the CANCEL intent goes to onStartCommand
            // first, then handleIntent runs the load, and the only broadcast expected after that
            // is the cancellation error.
            IntentServiceController<? extends IntentService> cancelled =
                    Robolectric.buildIntentService(manager, load(manager, prefix, file, DAY)).create();
            cancelled.get().onStartCommand(intent(manager, prefix, "CANCEL"), 0, 1);
            cancelled.handleIntent();
            idle(0);
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_LOADING"), log.subList(6, log.size()));
            assertEquals(screen, "CANCELLED_LOADING", status(screen));
        }
    }

    private Intent intent(Class<?> manager, String prefix, String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(Class<?> manager, String prefix, String file, long maxAge) {
        return intent(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * A fresh service for each intent; handleIntent calls the service's handler on this thread, so
     * the intent is processed before the test goes on.
     */
    private void run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        idle(0);
    }

    /** Dates the saved file two days back, past a day's maximum age. */
    private void saveTwoDaysAgo(String file) throws IOException, JSONException {
        // Edits the saved JSON in place: only timestamp changes, to now minus 172,800,000 ms,
        // which is more than the one-day maximum age of 86,400,000 ms.
        byte[] data = Files.readAllBytes(app.getFileStreamPath(file).toPath());
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        Files.write(app.getFileStreamPath(file).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the manager has never written STATUS for this screen.
     */
    private String status(String screen) {
        return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the screen's prefix so entries read like "PLAYLIST_SAVED"; the status
                // extra wins over the playlist id, and with neither the entry is the bare action.
                String action = intent.getAction().substring((prefix + "broadcast.").length());
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                log.add(action + (status != null ? " " + status : id != null ? " " + id : ""));
            }
        }, filter);
    }
}
