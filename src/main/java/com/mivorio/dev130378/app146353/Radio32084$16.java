/*
 * Closes dialog 3, fills the owner's track-info fields for an item from the looked-up TrackInfo,
 * or with blanks when none came back, and then shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio32084$16 implements TrackInfoCallback {
    final Radio32084 owner;
    final AudioItem item;
    Radio32084$16(Radio32084 radio32084, AudioItem item) {
        this.owner = radio32084;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoLayout();

        // Switch to that dialog
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are set and showingTrackInfo is true.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
