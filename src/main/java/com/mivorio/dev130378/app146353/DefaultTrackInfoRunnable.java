/*
 * Fills the Radio3371 track-info fields from the item's title and description only, with artist,
 * album, year and shoutcast set to empty strings, after removing dialog 3, hiding the loading
 * dialog and preparing the info dialog; then refreshes the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class DefaultTrackInfoRunnable implements Runnable {
    final Radio3371 radio;
    final AudioItem item;

    DefaultTrackInfoRunnable(Radio3371 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideLoadingDialog();
        radio.prepareTrackInfoDialog();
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
