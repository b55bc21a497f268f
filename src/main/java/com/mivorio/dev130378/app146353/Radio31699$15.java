/*
 * Listens for stream info on one audio item and hands any received Shoutcast info to
 * Radio31699.showTrackInfo with that item; an error stores the returned HTML in lastBadHtml only
 * for codes -3 and -1.
 */
package com.mivorio.dev130378.app146353;

final class Radio31699$15 implements StreamInfoTask.DownloadListener2 {
    final /* synthetic */ Radio31699 outer;
    final /* synthetic */ AudioItem item;

    Radio31699$15(final Radio31699 radio, final AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(final ShoutcastInfo shoutcastInfo) {
        Radio31699.showTrackInfo(this.outer, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.lastBadHtml = html;
    }
}
