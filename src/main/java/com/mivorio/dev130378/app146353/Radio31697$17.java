/*
 * Shows the track-info dialog for one AudioItem with no looked-up details: only the item's title
 * and description are set, and the other fields are left empty.
 */
package com.mivorio.dev130378.app146353;

final class Radio31697$17 implements Runnable {
    final Radio31697 radio;
    final AudioItem item;

    Radio31697$17(Radio31697 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Radio31697.resetTrackInfo(radio);
        // Unlike the TrackInfo callback, the dialog setup runs before the fields are assigned;
        // updateTrackInfoViews below pushes the new values into the views.
        Radio31697.showTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio31697.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
