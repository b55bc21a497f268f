package com.mivorio.dev130378.app146353;

final class Radio31706TrackInfoCallback implements TrackInfoCallback {
    final Radio31706 outer;
    final AudioItem item;

    Radio31706TrackInfoCallback(Radio31706 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        outer.removeDialog(3);
        Radio31706.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, showing only the title and the description from the
        // item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio31706.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio31706.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
