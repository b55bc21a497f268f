/*
 * Reads a remote audio file's tags off the main thread and hands them to the listener on the main
 * thread. doInBackground points a MediaMetadataRetriever at the URL and lets readTags fill a
 * TrackInfo; onPostExecute passes its title, album, artist and year on.
 */
package com.mivorio.dev130378.app146353;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server, from its URL. StreamTagsTask is this task under
 * another name.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read, and it goes out with an empty map of request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot reach or read has no tags.
            return new TrackInfo();
        } finally {
            // Runs on success and on failure, so release is reached even when readTags throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is never null here, since a failed read still returns an empty TrackInfo.
        listener.onTrackInfo(info.title, info.album, info.artist, info.year);
    }
}
