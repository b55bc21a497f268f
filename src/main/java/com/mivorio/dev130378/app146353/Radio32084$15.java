/*
 * Receives the results of a Shoutcast info request for one AudioItem and hands them to the owning
 * Radio32084.
 */
package com.mivorio.dev130378.app146353;

final class Radio32084$15 implements ShoutcastInfoFetcher.DownloadListener2 {
    final Radio32084 owner;
    final AudioItem item;
    Radio32084$15(Radio32084 radio32084, AudioItem item) {
        this.owner = radio32084;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        // Show the stream info
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only result codes -3 and -1 keep the returned text
        if (code != -3 && code != -1) {
            return;
        }
        // Other codes leave lastBadHtml holding whatever text was stored before.
        owner.lastBadHtml = html;
    }
}
