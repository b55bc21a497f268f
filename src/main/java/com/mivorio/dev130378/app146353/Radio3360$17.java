/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving the
 * artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev130378.app146353;

final class Radio3360$17 implements Runnable {
	final Radio3360 radio;
	
	final AudioItem item;
    
    Radio3360$17(Radio3360 radio, AudioItem item) {
    	this.radio = radio;
    	
    	this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Called before the fields are filled and refreshTrackInfoViews runs.
        radio.setTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
