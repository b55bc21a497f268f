/*
 * Callback that removes dialog 3, fills the radio's track-info fields from the audio item and the
 * received TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio71071$16 implements TrackInfoCallback {
    final Radio71071 radio;
    final AudioItem item;
    
    Radio71071$16(Radio71071 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();

            this.radio.trackInfoTitle = this.item.title;
            // A null TrackInfo still shows the dialog, with artist, album and year blank and the
            // item's title and description kept.
            if(trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.updateTrackInfoFields();
            // The fields and this flag are all set before prepareTrackInfoDialog and showDialog
            // run.
            this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
