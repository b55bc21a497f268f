package com.mivorio.dev130378.app146353;

final class Radio3360$16 implements TrackInfoCallback {
	final Radio3360 radio;
	
	final AudioItem item;
    
    Radio3360$16(Radio3360 radio, AudioItem item) {
    	this.radio = radio;
    	
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The dialog with id 3 is removed before dialog 2 is shown with the fields filled in here.
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.setTrackInfoLoading();
        radio.showDialog(2);
    }
}
