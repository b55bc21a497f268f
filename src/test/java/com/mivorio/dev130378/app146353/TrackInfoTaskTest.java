/*
 * Tests the background tasks that read a stream's status page or a file's tags; each task reports
 * once to a listener. Stream cases run against a StationServer, or a small HttpServer that serves
 * only a status page. Tag cases register metadata with ShadowMediaMetadataRetriever for the exact
 * data source the task will open. Every task goes through finish, which waits for the background
 * work and then runs the main looper so the listener fires before the assertions. Results land in
 * the fields streamInfo, reported and tags, which each helper resets first.
 */
package com.mivorio.dev130378.app146353;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * The same folder StationServer.main serves; the tests read its files from disk as well.
     */
    private static final File MEDIA = new File("stubs/station/media");

    private StationServer station;
    private HttpServer server;
    private ShoutcastInfo streamInfo;
    /**
     * Tells a listener called with null apart from one never called.
     */
    private boolean reported;
    private String[] tags;

    @After
    public void stopServers() {
        // Either server may be unset when a test does not use it, and statusPageRulesAndFailures
        // sets server to null itself.
        if (station != null) station.stop();
        if (server != null) server.stop(0);
    }

    /** Waits for the task's work, then runs the main looper so that its result reaches the listener. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits at most 20 seconds for the background work, then throws TimeoutException.
        // onPostExecute is only posted to the main looper, so without the idle the listener would
        // not have run yet.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastInfo streamInfo(String uri) throws Exception {
        reported = false;
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onStreamInfo(ShoutcastInfo info) {
                reported = true;
                streamInfo = info;
            }
        });
        task.execute(new String[]{uri});
        finish(task);
        // So a null return means the task reported null, not that it never reported.
        assertTrue(reported);
        return streamInfo;
    }

    private final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            tags = new String[]{title, album, artist, year};
        }
    };

    /** The tags an asset task reports for this file, with these (key, value) tags registered for it. */
    private String[] assetTags(File file, Object... keysAndValues) throws Exception {
        // The retriever shadow finds metadata by the DataSource that setDataSource receives, so
        // the key is built from the same descriptor, offset 0 and the whole file length.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        // Arguments come in pairs: index i = 0, 2, 4, ... is a key and i + 1 its value; an odd
        // count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(source, (Integer) keysAndValues[i], (String) keysAndValues[i + 1]);
        }
        // Reset so that a listener that never fires leaves null.
        tags = null;
        AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(new AssetFileDescriptor[]{afd});
        finish(task);
        return tags;
    }

    /** Serves this body as the status page of a server on localhost; returns the server's stream URL. */
    private String statusServer(final int code, final String body, final AtomicInteger requests) throws Exception {
        // Each call replaces the previous server, so only the newest page is served.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html has a context here. The returned URL points at /live/stream.ogg on the same
        // host and port, so the task must find the page from those, and any other path gets 404.
        server.createContext("/7.html", exchange -> {
            if (requests != null) requests.incrementAndGet();
            // Content length is the UTF-8 byte count, and the body is sent even with a 404 code.
            byte[] data = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/live/stream.ogg";
    }

    @Test
    public void aLiveStreamShowsTheStationsStatusListenersBitrateAndSong() throws Exception {
        station = new StationServer(0, MEDIA).start();
        String stream = "http://localhost:" + station.getPort() + "/stream";
        // Opening and reading one byte makes this connection a listener; the station counts it
        // before sending headers, so the status page shows 1.
        InputStream listening = new URL(stream).openStream();
        assertTrue(listening.read() >= 0);

        ShoutcastInfo info = streamInfo(stream);
        // Closed only after the task has reported, so the counts are still 1 when the page is
        // read.
        listening.close();
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(StationServer.MAX_LISTENERS, info.maxListeners);
        // 24 and the song title come from the Vorbis headers of the first media file. The station
        // turns them into nominal bit/s divided by 1000 and ARTIST + " - " + TITLE.
        assertEquals(24, info.bitrate);
        assertEquals("Mivorio Test Band - Station Tone", info.getSongTitle());
    }

    @Test
    public void aStationWhosePageDoesNotParseIsReportedAsFailing() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        String stream = statusServer(200, "<html><body><h1>Welcome to our radio</h1></body></html>", requests);
        assertNull(streamInfo(stream));
        // One request only: a page that does not parse is not fetched again.
        assertEquals(1, requests.get());
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        String[] tags = assetTags(new File(MEDIA, "station_tone.ogg"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Station Tone",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Test Band",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Sessions",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The listener gets title, album, artist, year in that order, whatever order the tags were
        // registered in.
        assertArrayEquals(new String[]{"Station Tone", "Stand-in Sessions", "Mivorio Test Band", "2024"}, tags);
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        station = new StationServer(0, MEDIA).start();
        String uri = "http://localhost:" + station.getPort() + "/files/two_chimes.ogg";
        // The key is the URL string itself, which must equal what the task gives setDataSource.
        DataSource source = DataSource.toDataSource(uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Two Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Test Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Sessions");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        tags = null;
        RemoteInfoTask task = new RemoteInfoTask(tagListener);
        task.execute(new String[]{uri});
        finish(task);
        assertArrayEquals(new String[]{"Two Chimes", "Stand-in Sessions", "Mivorio Test Band", "2023"}, tags);
    }

    @Test
    public void statusPageRulesAndFailures() throws Exception {
        // Fields are split by commas: current 7, status 0, peak 9, max 100, unique 5, bitrate 128.
        // The rest, commas and all, is the song, trimmed of its spaces. Upper-case tags and the
        // head fragment before BODY are accepted.
        ShoutcastInfo info = streamInfo(statusServer(200,
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY> 7,0,9,100,5,128,Band, The - Song, Part 2 </BODY></HTML>",
                null));
        assertEquals(7, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song, Part 2", info.getSongTitle());
        // A trailing comma with nothing after it gives an empty song title, not null.
        assertEquals("", streamInfo(statusServer(200, "<html><body>0,1,0,32,0,64,</body></html>", null)).getSongTitle());

        // Each page below lacks something the parser needs, and the task reports null for it.
        assertNull("no body", streamInfo(statusServer(200, "7,1,9,100,5,128,Song", null)));
        assertNull("too few fields", streamInfo(statusServer(200, "<html><body>7,1,9,100,5</body></html>", null)));
        assertNull("not a number", streamInfo(statusServer(200, "<html><body>7,1,x,100,5,128,Song</body></html>", null)));
        assertNull("not found", streamInfo(statusServer(404, "<html><body>7,1,9,100,5,128,Song</body></html>", null)));
        // The URL is taken first and then its server is stopped, so the request gets no reply at
        // all.
        String gone = statusServer(200, "", null);
        server.stop(0);
        server = null;
        assertNull("no reply", streamInfo(gone));
    }

    @Test
    public void tagRulesAndUnreadableFiles() throws Exception {
        File file = new File(MEDIA, "station_tone.ogg");
        // With no ARTIST tag, the ALBUMARTIST value is reported as the artist; album and year were
        // not registered and come back null.
        assertArrayEquals("the album artist stands in for a missing artist", new String[]{"Station Tone", null, "Band", null},
                assetTags(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station Tone",
                        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band"));

        String uri = "http://localhost:1/files/none.ogg";
        // addException makes setDataSource on this exact source throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("unreadable"));
        tags = null;
        RemoteInfoTask task = new RemoteInfoTask(tagListener);
        task.execute(new String[]{uri});
        finish(task);
        // new String[4] is four nulls: the listener is still called once the read fails.
        assertArrayEquals("an unreadable file still closes the dialog", new String[4], tags);
    }
}
