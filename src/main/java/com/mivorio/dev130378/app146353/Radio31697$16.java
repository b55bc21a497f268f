/*
 * Fills the Radio31697 track-info fields from a TrackInfo callback for one AudioItem, removing
 * dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev130378.app146353;

final class Radio31697$16 implements TrackInfoListener {
    final Radio31697 radio;
    final AudioItem item;

    Radio31697$16(Radio31697 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.mivorio.dev130378.app146353.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio31697.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track do not
        // remain; title and description always come from the item, and shoutcast is always blank.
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
        // The views are refreshed only after every field is assigned, so they show this item's
        // values.
        Radio31697.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio31697.showTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
