/*
 * Receives the Shoutcast metadata download result for one item. It passes the parsed info to the
 * radio's showTrackInfo, and for status -3 or -1 keeps the returned html in the radio's
 * lastBadHtml. Other statuses are ignored.
 */
package com.mivorio.dev130378.app146353;

/** Receives the result of the Shoutcast metadata download. */
final class Radio3367$15 implements ShoutcastInfoDownloader.DownloadListener2 {
    final Radio3367 radio;
    final AudioItem item;;

    Radio3367$15(Radio3367 radio, final AudioItem item) {
        this.radio= radio;
        this.item = item;
    }
    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }
    @Override
    public final void onDownloadStatus(final String html, final int status) {
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
