/*
 * Handles a Shoutcast info fetch for one AudioItem: a result goes to Radio3362.access$3100 with
 * the radio and the item, while error codes -1 and -3 keep the returned html in radio.lastBadHtml
 * and other codes are ignored.
 */
package com.mivorio.dev130378.app146353;

final class Radio3362$15 implements ShoutcastInfoFetcher.DownloadListener2 {
    final Radio3362 radio;
    final AudioItem audioItem;

    Radio3362$15(Radio3362 radio, AudioItem audioitem) {
        this.radio = radio;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Radio3362.access$3100(radio, audioItem, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
        case -1: 
        case -3: 
            radio.lastBadHtml = html;
            break;

        default:
            return;
        }
    }
}
