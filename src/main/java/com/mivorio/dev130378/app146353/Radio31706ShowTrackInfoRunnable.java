/*
 * Runnable that shows track info for one AudioItem on the Radio31706 activity, using only its
 * title and description: it removes dialog 3, blanks artist, album, year and shoutcast, refreshes
 * the views, then shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio31706ShowTrackInfoRunnable implements Runnable {
    final Radio31706 outer;
    final AudioItem item;

    Radio31706ShowTrackInfoRunnable(Radio31706 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // The flag is set before showDialog, after the views hold the new text.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
