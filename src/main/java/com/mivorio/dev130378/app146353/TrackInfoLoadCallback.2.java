/*
 * Callback that receives looked-up track info for the current item, fills the activity's
 * track-info fields from it and from the item's title and description, then prepares and shows the
 * info dialog.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio31705 radio;
    final AudioItem val$currentItem;

    TrackInfoLoadCallback(Radio31705 radio31705, AudioItem currentItem) {
        radio = radio31705;
        val$currentItem = currentItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = val$currentItem.title;
        // A null info is treated as a lookup with no results: artist, album and year become empty
        // strings, while the title and description still come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$currentItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
