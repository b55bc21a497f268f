/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the audio item's title and
 * description, leaving artist, album, year and Shoutcast text blank.
 */
package com.mivorio.dev130378.app146353;

final class Radio71071$17 implements Runnable {
    final Radio71071 radio;
    final AudioItem item;
    
    Radio71071$17(Radio71071 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
            // Unlike the TrackInfo callback, this calls prepareTrackInfoDialog before the fields
            // are assigned.
            this.radio.prepareTrackInfoDialog();
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.updateTrackInfoFields();
            this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
