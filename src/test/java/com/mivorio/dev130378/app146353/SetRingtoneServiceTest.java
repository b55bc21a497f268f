/*
 * Checks that the ringtone service copies a track into MediaStore, makes the copy the default
 * sound of the requested type, and broadcasts its outcome locally. A local HttpServer serves one
 * file, a receiver records the reply actions in order, and setAs starts and runs the service
 * synchronously. Three cases share one test and one replies list: a downloaded remote file, a
 * remote file found in the audio cache, and an asset the test expects to fail.
 */
package com.mivorio.dev130378.app146353;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra and action names; e.g. S + "ERROR" is the failure broadcast
     * the receiver listens for.
     */
    private static final String S = "com.mivorio.dev130378.app146353.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    /** Starts the service as a screen does and runs it as the system would. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", folder);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // Under Robolectric, startService only records the intent. The service is then built from
        // that recorded intent, its onHandleIntent runs on this thread through handleIntent(), and
        // it is destroyed.
        context.startService(intent);
        Robolectric.buildIntentService(SetRingtoneService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // sees the reply only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheCopyAsTheDefaultSoundOrReportsAFailedCopy() throws Exception {
        byte[] audio = "ID3 chime".getBytes();
        // Port 0 takes any free port; the URL below reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/chime.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // With CATEGORY_DEFAULT in the filter, a reply that carries that category still matches; a
        // filter that lacks a category the intent carries does not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        try {
            // The test expects the service's first MediaStore insert to get id 1 and the next one
            // id 2. registerOutputStream routes writes to that URI into the buffer, so the copied
            // bytes can be compared.
            Uri copy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStream(copy, written);
            String url = "http://localhost:" + server.getAddress().getPort() + "/chime.mp3";
            setAs(new AudioItem(url, "Chime", "", AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_ALARM);

            // Replies are appended in order: index 0 is this call's reply, index 1 the cached
            // copy's (not checked), and index 2 the failure below.
            assertEquals(S + "RINGTONE_SET", replies.get(0));
            assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
            assertArrayEquals(audio, written.toByteArray());
            // For TYPE_ALARM, the insert's RELATIVE_PATH is expected to be "Alarms".
            assertEquals("Alarms", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

            // a track the audio cache keeps is copied from its file; the server has no such track
            String cached = url.replace("chime", "kept");
            AudioCacheMap cache = new AudioCacheMap(null);
            File file = new File(context.getCacheDir(), "kept.mp3");
            Files.write(file.toPath(), audio);
            cache.setTempPath(cached, file.getPath());
            cache.setPreserved(cached, true);
            // The finally block puts null under the same name again, so this map does not reach
            // later tests.
            AudioCacheService.putCache("audio_cache.dat", cache);
            Uri keptCopy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2");
            ByteArrayOutputStream keptWritten = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStream(keptCopy, keptWritten);
            setAs(new AudioItem(cached, "Kept", "", AudioItem.TrackType.REMOTE), "", RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(keptCopy, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
            assertArrayEquals(audio, keptWritten.toByteArray());

            // An asset in folder "Radio3361" that the test expects to fail; it must broadcast
            // ERROR and leave the ringtone default unset.
            setAs(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), "Radio3361",
                    RingtoneManager.TYPE_RINGTONE);
            assertEquals(S + "ERROR", replies.get(2));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            server.stop(0);
        }
    }
}
