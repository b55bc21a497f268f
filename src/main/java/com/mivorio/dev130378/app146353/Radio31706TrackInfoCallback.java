/*
 * Receives TrackInfoTask results for one AudioItem, fills the Radio31706 track-info fields,
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146353;

final class Radio31706TrackInfoCallback implements TrackInfoTask.Listener {
    final Radio31706 outer;
    final AudioItem item;

    Radio31706TrackInfoCallback(Radio31706 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // If any of the three is non-null, all three are copied as given, so artist "X" with a
        // null album keeps the null; only when all three are null do they become empty strings.
        if (artist != null || album != null || year != null) {
            outer.trackInfoArtist = artist;
            outer.trackInfoAlbum = album;
            outer.trackInfoYear = year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Called after the fields and views are set here, whereas the ShowTrackInfo runnable calls
        // it before filling them.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
