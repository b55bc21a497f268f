/*
 * Reads the title, album, artist and year of an asset in the background through a
 * MediaMetadataRetriever, then hands them to the listener. The task owns the descriptor it is
 * given and closes it in every case.
 */
package com.mivorio.dev130378.app146353;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file that the screen opened with getAssets().openFd(...), and closes
 * it. AssetTagsTask is this task under another name.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into the
            // packaged file, not at the start of a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags.
            return new TrackInfo();
        } finally {
            // This runs on success and on failure alike, so the retriever is released and the
            // descriptor closed even when an empty TrackInfo is returned.
            release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info.title, info.album, info.artist, info.year);
    }
}
