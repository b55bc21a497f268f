/*
 * Passes fetched stream info, possibly null, to Radio3371.showTrackInfo for the item; a null info
 * is first reported through onError with status -1.
 */
package com.mivorio.dev130378.app146353;

final class StreamInfoListener implements StreamInfoTask.Listener {
    final Radio3371 radio;
    final AudioItem item;

    StreamInfoListener(Radio3371 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo info) {
        if (info == null) onError(item.uri, -1);
        radio.showTrackInfo(item, info);
    }

    public final void onError(String url, int httpStatus) {
        // Only statuses -3 and -1 record the URL as lastFailedUrl; any other status is ignored.
        switch (httpStatus) {
            case -3:
            case -1:
                radio.lastFailedUrl = url;
        }
    }
}
