/*
 * Reports the outcome of a download for one AudioItem back to the owning Radio3365: a successful
 * load shows that item's track info, and certain errors store the returned content.
 */
package com.mivorio.dev130378.app146353;

final class Radio3365DownloadListener implements Fetcher.DownloadListener2 {
    final Radio3365 outer;
    final AudioItem item;

    Radio3365DownloadListener(Radio3365 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        outer.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String content, int info) {
        // Only info codes -3 and -1 fall through to store the content in lastBadHtml; any other
        // code returns and leaves it unchanged.
        switch (info) {
         default:
            return;
         case -3:
         case -1:
            break;
        }
        outer.lastBadHtml = content;
    }
}
