/*
 * Holds one reading of a server's status page, filled by StreamInfoTask.parse in the page's field
 * order. Every field is final, so a reading never changes after it is built.
 */
package com.mivorio.dev130378.app146353;

/**
 * What a SHOUTcast server's status page (/7.html) tells about its stream: whether a source is
 * on the air (status not 0), the listener counts, the bitrate in kbit/s and the song playing.
 * LoadResult is this class under another name.
 */
public class ShoutcastInfo {
    /**
     * Built once and shared, so a parsed page whose numbers are all zero is still a different
     * object from this one.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private behind getSongTitle, unlike the int fields, which are public.
     */
    private final String songTitle;

    /** The fields in the order of the status page. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no server data"; compared by reference. */
    public static ShoutcastInfo empty() {
        // Every call returns the same object, so info == ShoutcastInfo.empty() tells the two cases
        // apart.
        return EMPTY;
    }

    /** The song the station is playing; empty, never null, when it names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
