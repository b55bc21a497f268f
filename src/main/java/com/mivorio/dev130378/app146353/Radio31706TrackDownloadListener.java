/*
 * Receives StreamInfoTask results for one AudioItem and passes them to Radio31706.showTrackInfo.
 */
package com.mivorio.dev130378.app146353;

final class Radio31706TrackDownloadListener implements StreamInfoTask.Listener {
    final Radio31706 outer;
    final AudioItem item;

    Radio31706TrackDownloadListener(Radio31706 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo result) {
        // A null result records the item's uri through onError with code -1, then is still passed
        // to showTrackInfo.
        if (result == null) onError(item.uri, -1);
        outer.showTrackInfo(item, result);
    }

    public final void onError(String url, int errorCode) {
        switch (errorCode) {
        // Code -3 falls through to -1, so both store the url in lastBadHtml; other codes are
        // ignored.
        case -3:
        case -1:
            outer.lastBadHtml = url;
        }
    }
}
