/*
 * Download listener that hands fetched shoutcast info for the current item to the activity's
 * track-info dialog, and keeps the failure text for some error codes.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoDownloadListener implements Fetcher.DownloadListener2 {
    final Radio31705 radio;
    final AudioItem val$currentItem;

    TrackInfoDownloadListener(Radio31705 radio31705, AudioItem audioitem) {
        radio = radio31705;
        val$currentItem = audioitem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo s) {
        radio.showTrackInfoDialog(val$currentItem, s);
    }

    @Override
    public final void onDownloadFailed(String s, int i) {
        // Only codes -3 and -1 keep the failed text in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
