package com.mivorio.dev130378.app146353;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks behind a screen's "Track info" entry: StreamInfoTask for a live stream,
 * AssetInfoTask and RemoteInfoTask for the tags of a file. A screen keeps the running task in one
 * field and cancels it with cancel(true); a cancelled task reports nothing. Each task gives its
 * result to its listener on the main thread. AudioInfoTask is this class under another name.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the tags of a file on the main thread. A tag the file lacks, or every tag of a file
     * that cannot be read, is null.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** The tags of the file the retriever was set to; a missing artist falls back to the album artist. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (info.artist == null || info.artist.length() == 0) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
