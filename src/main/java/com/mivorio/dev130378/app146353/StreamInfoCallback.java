/*
 * Ties the item to Audio25858, so a StreamInfoTask's result is shown for the track it was started
 * for.
 */
package com.mivorio.dev130378.app146353;

/**
 * Audio25858's listener for a live stream's status page: it shows the track info dialog with the
 * station's status, or with the item's title and description alone when the page gave none.
 */
class StreamInfoCallback implements StreamInfoTask.Listener {
    private final Audio25858 activity;
    private final AudioItem item;

    StreamInfoCallback(Audio25858 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfo(ShoutcastInfo info) {
        // info may be null when the page did not parse; showTrackInfo receives it unchanged.
        activity.showTrackInfo(item, info);
    }
}
