/*
 * Passes Shoutcast info downloaded for an AudioItem on to Radio71072. When the result code is -3
 * or -1, it stores the URL in the radio's lastBadUrl; any other code is ignored.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoDownloadListener
    implements StreamInfoTask.DownloadListener2 {

    final Radio71072 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio71072 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        Radio71072.access$3100(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onDownloadResult(String url, int result) {
        if (result == -3 || result == -1)
            this.radio.lastBadUrl = url;
    }
}
