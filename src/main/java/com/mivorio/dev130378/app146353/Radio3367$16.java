/*
 * When the track info lookup finishes, removes dialog 3 and fills the radio's track-info fields.
 * The title and description come from the item, and artist, album and year come from the lookup
 * result. It then refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev130378.app146353;

/** Receives the result of the track info lookup and shows it. */
final class Radio3367$16 implements TrackInfoCallback {
    final Radio3367 radio;
    final AudioItem item;
    
    Radio3367$16(Radio3367 radio, final AudioItem item) {
        this.radio= radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.prepareTrackInfo();

        /** AudioItem passes pre-loaded data. */
        radio.trackInfoTitle = item.title;
        // A null result is treated as no data: artist, album and year become empty strings, while
        // title and description still come from the item.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        
        radio.resetTrackInfoViews();
        radio.showDialog(2);
    }   
}
