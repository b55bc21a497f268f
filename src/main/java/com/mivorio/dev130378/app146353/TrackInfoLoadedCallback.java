/*
 * Takes fetched track tags, removes dialog 3, hides the loading dialog, stores the item's title
 * and description with the tags in Radio3371, then refreshes the views and prepares and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoLoadedCallback implements TrackInfoTask.Listener {
    final Radio3371 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio3371 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        radio.removeDialog(3);
        radio.hideLoadingDialog();
        radio.trackInfoTitle = item.title;
        // If any tag is non-null all three are copied as given, so the others may stay null; only
        // when all three are null are empty strings used.
        if (artist != null || album != null || year != null) {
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
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
