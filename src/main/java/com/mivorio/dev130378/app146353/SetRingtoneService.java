/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, and copyToMediaStore writes the audio that openAudio opens into shared
 * storage. The uri of that copy then becomes the type's default sound. The outcome always goes
 * back as a local broadcast, so screens learn of it through a receiver rather than a return value.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. It copies the track's
 * audio (the asset under the playlist's folder, the file the audio cache keeps, or the remote
 * file) to the Ringtones, Notifications or Alarms folder of shared storage, adds the copy to the
 * MediaStore and makes it the default sound of the type with RingtoneManager. It then sends
 * RINGTONE_SET, or ERROR when any step fails. The screens check storage, permissions and the
 * track's type before they start it.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys for the three extras a caller sets and the two actions the reply can carry.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.mivorio.dev130378.app146353.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_TYPE",
            BROADCAST_RINGTONE_SET = "com.mivorio.dev130378.app146353.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.mivorio.dev130378.app146353.SetRingtoneService.ERROR";

    /** The cache file that every screen makes AudioCacheService's current one. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless both the copy and setActualDefaultRingtoneUri complete.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            // The failure is only printed here; the ERROR broadcast below is how the screens hear
            // of it.
            e.printStackTrace();
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager keeps the reply inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The track's audio: the asset, else the file the audio cache keeps, else the remote file. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads the uri from the asset root; otherwise folder "rock"
            // and uri "a.mp3" open "rock/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // When there is no cache, or the file it names no longer exists, the track falls through
        // to the network.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            File file = new File(cache.getPath(item.uri));
            if (file.exists()) return new FileInputStream(file);
        }
        // item.uri must then be a full URL; a malformed one throws MalformedURLException, an
        // IOException, so the request ends as ERROR.
        return new URL(item.uri).openStream();
    }

    /** Copies the track to shared storage as a sound of the type; returns its MediaStore uri. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Every type other than alarm or notification, TYPE_ALL included, goes to the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file takes the uri's last path segment, so "music/song.mp3" gives "song.mp3", and
        // two tracks with the same last segment get the same name.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Each flag records whether the copy is that kind of sound, matching the chosen type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Opened before either branch, so the finally below closes it whichever branch runs or
        // throws.
        InputStream in = openAudio(item, folder);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the MediaStore makes the file and hands out a stream to it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("The MediaStore did not add " + name);
                // copy closes the MediaStore output stream when it finishes or fails.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs returns false when the folder already exists, so its result is not
                // checked.
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Q the file is written first and only then registered with the MediaStore
                // through its DATA path.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the MediaStore table from the file's path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("The MediaStore did not add " + file);
            }
            return uri;
        } finally {
            // Closes the source on every path; the output side is closed by copy.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes out even if a read or write fails;
     * in is left open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
