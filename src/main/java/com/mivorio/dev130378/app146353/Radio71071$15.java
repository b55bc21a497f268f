/*
 * Download listener that hands received Shoutcast info and its audio item to the radio, and on
 * failure records the URL only for status codes -3 and -1.
 */
package com.mivorio.dev130378.app146353;

final class Radio71071$15 implements ShoutcastInfoFetcher.DownloadListener2 {
    final Radio71071 radio;
    final AudioItem item;
    
    Radio71071$15(Radio71071 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onSuccess(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onFailure(String url, int statusCode) {
        if (statusCode != -3 && statusCode != -1) {
            return;
        } else {
            this.radio.lastFailedUrl = url;
        }
    }
}
