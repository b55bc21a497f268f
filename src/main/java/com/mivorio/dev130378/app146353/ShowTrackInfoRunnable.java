/*
 * Runnable that fills the activity's track-info fields from a single audio item's title and
 * description, blanks the rest, and shows the info dialog.
 */
package com.mivorio.dev130378.app146353;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio31705 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio31705 radio31705, AudioItem audioitem) {
        radio = radio31705;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked because only the item itself is known
        // here, not any downloaded details.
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
