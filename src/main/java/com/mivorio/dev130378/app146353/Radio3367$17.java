/*
 * Runnable that shows the track-info dialog from the item alone. It removes dialog 3, prepares and
 * resets the views, takes the title and description from the item, and blanks artist, album, year
 * and the Shoutcast field. It then updates the views, marks the info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev130378.app146353;

/** Shows the track info of the item without downloaded metadata. */
final class Radio3367$17 implements Runnable {
    final Radio3367 radio;
    final AudioItem item;;

    Radio3367$17(Radio3367 radio, final AudioItem item) {
        this.radio= radio;
        this.item = item;
    }
    
    @Override
    public final void run() {        
        radio.removeDialog(3);
        radio.prepareTrackInfo();
        radio.resetTrackInfoViews();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
