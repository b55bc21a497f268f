/*
 * Fills Radio3360's track-info fields from a track-info lookup on one AudioItem and then switches
 * from dialog 3 to dialog 2. The title and description always come from the item; the artist,
 * album and year come from the lookup.
 */
package com.mivorio.dev130378.app146353;

final class Radio3360$16 implements TrackInfoTask.Listener {
	final Radio3360 radio;
	
	final AudioItem item;
    
    Radio3360$16(Radio3360 radio, AudioItem item) {
    	this.radio = radio;
    	
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        // If all four values are null, the artist, album and year become empty strings. Otherwise
        // they are copied as received, so any of them may still be null.
        if (title != null || album != null || artist != null || year != null) {
            radio.trackInfoArtist = artist;
            radio.trackInfoAlbum = album;
            radio.trackInfoYear = year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Called after the views are refreshed and the showingTrackInfo flag is set, which is the
        // reverse of the order used in Radio3360$17.
        radio.setTrackInfoLoading();
        radio.showDialog(2);
    }
}
