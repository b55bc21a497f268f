/*
 * Hands the result of a fetch for one AudioItem back to its Radio31697 activity: a result goes to
 * showTrackInfo with that item, and an error may only record the failing uri.
 */
package com.mivorio.dev130378.app146353;

final class Radio31697$15 implements Fetcher.DownloadListener2 {
    final Radio31697 radio;
    final AudioItem item;

    Radio31697$15(Radio31697 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.mivorio.dev130378.app146353.Fetcher.DownloadListener2
    public final void onResult(LoadResult loadResult) {
        Radio31697.showTrackInfo(radio, item, loadResult);
    }

    @Override // com.mivorio.dev130378.app146353.Fetcher.DownloadListener2
    public final void onError(String uri, int i) {
        // Codes -3 and -1 store the uri in radio.lastBadHtml; any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.radio.lastBadHtml = uri;
                return;
            default:
                return;
        }
    }
}
