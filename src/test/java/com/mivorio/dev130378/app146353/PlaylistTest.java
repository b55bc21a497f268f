/*
 * Checks Playlist and AudioItem on their own: building from parallel arrays, moving through tracks
 * under repeat and shuffle modes, lookups and comparisons, saving and loading, parcelling, and
 * expanding remote PLS and M3U lists fetched from a local HTTP server. The playlist helper builds
 * small playlists from track types alone. The serve helper starts the one server a test may use,
 * which stopServer shuts down after each test. A build that is still fetching can be cancelled
 * from another thread, and build then returns null.
 */
package com.mivorio.dev130378.app146353;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    static Playlist playlist(String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        String[] descriptions = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("asset") ? "track" + i + ".mp3" : "http://localhost/track" + i;
            titles[i] = "Track " + i;
            descriptions[i] = "";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "folder");
        return builder.addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void buildsFromArraysThatLineUp() {
        Playlist playlist = playlist("stream", "asset", "remote");
        assertEquals(3, playlist.size());
        assertEquals("owner", playlist.id);
        assertEquals("folder", playlist.folder);
        // A stream is live and has a public URL but isn't downloadable; an asset has no public
        // URL; a remote track is downloadable.
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(0).hasPublicUrl());
        assertFalse(playlist.getItem(1).hasPublicUrl());
        assertFalse(playlist.getItem(0).isDownloadable());
        try {
            // Titles has two entries while the other arrays have one, so the builder rejects them.
            new Playlist.PlaylistBuilder("owner", "folder").addTracks(new String[]{"a"}, new String[]{"A", "B"},
                    new String[]{""}, new String[]{"asset"});
            fail("arrays that do not line up");
        } catch (IllegalArgumentException expected) {
        }
        try {
            playlist("podcast");
            fail("an unknown track type");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist playlist = playlist("asset", "asset", "asset");
        // With the default modes, a fresh playlist's first next lands on index 0. Previous at
        // index 0 and a completed next at the last index both return false and leave the index
        // where it was.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // With all tracks repeating, both ends wrap: next from 2 goes to 0, and previous from 0
        // goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Repeating one track holds index 2 only when the track completed; a manual next from 1
        // still moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        Playlist playlist = playlist("asset", "asset", "asset", "asset", "asset", "asset");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Without repeat, next returns false once every track has played, and each index must come
        // up only once before then.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        int last = playlist.getCurrentIndex();
        // Starting a new round with repeat on and then stepping back returns to the last track of
        // the previous round, so the shuffle history reaches across rounds.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void lookUpsAndComparisons() {
        Playlist playlist = playlist("asset", "remote");
        assertEquals(1, playlist.indexOfUri("http://localhost/track1"));
        assertEquals(-1, playlist.indexOfUri("http://localhost/other"));
        // An empty item and null both count as absent, like an unknown URI.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(-1, playlist.indexOf(null));
        assertNull(playlist.getItem(2));
        assertNull(playlist.getUri(-1));
        // With two tracks, 5 is out of range; afterwards getCurrentIndex gives -1 and there is no
        // current item, yet isCurrentIndex(-1) is false.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
        assertNull(playlist.getCurrentItem());

        Playlist rebuilt = playlist("asset", "remote");
        // Two playlists built from the same arrays match and are the same. A different track type
        // breaks matches, and changing the id alone is enough to break isSameAs.
        assertTrue(playlist.matches(rebuilt));
        assertTrue(playlist.isSameAs(rebuilt));
        assertFalse(playlist.matches(playlist("asset", "asset")));
        rebuilt.id = "another screen";
        assertFalse(playlist.isSameAs(rebuilt));
        assertFalse(playlist.isSameAs(null));
        // isSame treats two nulls as the same, but not an item and null.
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(playlist.getItem(0), null));
        assertTrue(AudioItem.isSame(playlist.getItem(1), rebuilt.getItem(1)));
    }

    @Test
    public void savesAndLoadsWithItsTimestamp() throws Exception {
        Playlist playlist = playlist("stream", "asset");
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before saving, so the stored timestamp must fall between it and the time of the
        // check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "test_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Loading by file name alone restores the tracks, folder, current index, repeat mode and
        // the stream's live type.
        Playlist loaded = loader.getPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(loaded.matches(playlist));
        assertEquals("folder", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(0).type.isLiveStream());

        try {
            // For a missing file, load throws instead of returning.
            new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
            fail("no file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = playlist("asset", "remote").getItem(1);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // After writing, the read position must go back to 0, or readParcelable would start past
        // the data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertEquals("Track 1", copy.title);
        assertEquals("Band", copy.artist);
        assertTrue(copy.isDownloadable());
    }

    private String serve(String path, final String body, final CountDownLatch hold) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL uses the port actually
        // bound. Only one server per test is kept, for stopServer to shut down.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, exchange -> {
            try {
                // Given a latch, the handler waits up to 10 seconds before answering, which keeps
                // a fetch pending until the test counts the latch down.
                if (hold != null) hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] data = body.getBytes("UTF-8");
            // The exact body length is sent, and closing the body stream finishes the exchange.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    public void expandsARemotePlaylist() throws Exception {
        // Entry 1 has length -1 and an absolute URL; entry 2 has a relative file name and a length
        // of 200.
        String url = serve("/list.pls", "[playlist]\nFile1=http://localhost/live\nTitle1=Live\nLength1=-1\n"
                + "File2=song.mp3\nTitle2=Song\nLength2=200\nNumberOfEntries=2\n", null);
        // The playlist-type track is replaced by the list's two entries, so two input tracks
        // become three, with the asset first.
        Playlist playlist = new Playlist.PlaylistBuilder("owner", "folder").addTracks(
                new String[]{"intro.mp3", url}, new String[]{"Intro", "List"}, new String[]{"", "From the list"},
                new String[]{"asset", "playlist"}).build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Live", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        // The relative song.mp3 is resolved against the list's own URL, and the entries take the
        // description of the track that named the list.
        assertEquals(url.replace("list.pls", "song.mp3"), playlist.getItem(2).uri);
        assertTrue(playlist.getItem(2).isDownloadable());
        assertEquals("From the list", playlist.getItem(2).description);
    }

    @Test
    public void anM3uListsStreamsAndFiles() throws Exception {
        // The first entry's -1 marks the live stream. The third entry's duration is a decimal
        // followed by attributes, and its title is still the text after the comma.
        String url = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Live\nhttp://localhost/live\n#EXTINF:120,Song\nsong.mp3\n"
                + "#EXTINF:95.5 tvg-id=\"talk\",Talk\ntalk.mp3\n", null);
        Playlist playlist = new Playlist.PlaylistBuilder("owner", "folder").addTracks(
                new String[]{url}, new String[]{"List"}, new String[]{""}, new String[]{"playlist"}).build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertEquals("Song", playlist.getItem(1).title);
        assertFalse(playlist.getItem(1).type.isLiveStream());
        assertEquals("Talk", playlist.getItem(2).title);
        assertFalse(playlist.getItem(2).type.isLiveStream());
    }

    @Test
    public void aCancelledBuildGivesNoPlaylist() throws Exception {
        // The latch keeps the server from answering, so the fetch started by addTracks stays
        // pending.
        CountDownLatch hold = new CountDownLatch(1);
        String url = serve("/slow.m3u", "song.mp3\n", hold);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "folder").addTracks(
                new String[]{url}, new String[]{"List"}, new String[]{""}, new String[]{"playlist"});
        assertTrue(builder.isPending());
        // Cancels from another thread after 300 ms while build waits for the fetch on this one.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            builder.cancel();
        }).start();
        assertNull(builder.build());
        // Lets the held handler answer at once instead of waiting out its 10 seconds.
        hold.countDown();
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning());
    }
}
