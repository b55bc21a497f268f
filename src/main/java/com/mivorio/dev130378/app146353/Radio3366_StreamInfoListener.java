/*
 * Fetch callback that forwards received stream info, together with the item, to
 * Radio3366.showTrackInfo.
 */
package com.mivorio.dev130378.app146353;

final class Radio3366_StreamInfoListener implements ShoutcastInfoFetcher.DownloadListener2 {
    private final Radio3366 owner;
    private final AudioItem item;

    Radio3366_StreamInfoListener(final Radio3366 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo streamInfo) {
        Radio3366.showTrackInfo(owner, item, streamInfo);
    }

    @Override
    public final void onFailure(final String html, final int errorCode) {
        // Error codes -3 and -1 keep the returned HTML in owner.lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
                owner.lastBadHtml = html;
                break;
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
