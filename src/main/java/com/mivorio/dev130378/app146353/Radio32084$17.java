/*
 * Removes dialog 3, then shows dialog 2 for an item using only its title and description, with
 * artist, album, year and Shoutcast text left blank.
 */
package com.mivorio.dev130378.app146353;

final class Radio32084$17 implements Runnable {
    final Radio32084 owner;
    final AudioItem item;
    Radio32084$17(Radio32084 radio32084, AudioItem item) {
        this.owner = radio32084;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike the
        // TrackInfoCallback path.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoLayout();

        // Switch to that dialog
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
