/*
 * Receives the stream info for one AudioItem and passes it to Radio3360 to show. A null result is
 * first reported through onError with the item's URI and -1.
 */
package com.mivorio.dev130378.app146353;

final class Radio3360$15 implements StreamInfoTask.Listener {
	final Radio3360 radio;
	
	final AudioItem item;
    
    Radio3360$15(Radio3360 radio, AudioItem item) {
    	this.radio = radio;
    	
    	this.item = item;
    }
    
    @Override
    public final void onStreamInfo(ShoutcastInfo result) {
        if (result == null) onError(item.uri, -1);
        // Runs for a null result too, after onError has recorded the URI.
        radio.showTrackInfo(item, result);
    }
    
    public final void onError(String html, int chunkSize) {
        // Only codes -1 and -3 store the text; any other code is ignored.
        switch (chunkSize) {
            case -3 :
            case -1 :
                radio.lastBadHtml = html;
                break;
        }
    }
}
