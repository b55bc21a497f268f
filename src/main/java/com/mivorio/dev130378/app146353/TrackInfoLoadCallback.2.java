package com.mivorio.dev130378.app146353;

/**
 * Fills the track info dialog for one item from loaded track info, falling back to empty fields.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio31705 this$0;
    final AudioItem val$currentItem;

    TrackInfoLoadCallback(Radio31705 radio31705, AudioItem currentItem) {
        this$0 = radio31705;
        val$currentItem = currentItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown with the new values.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$currentItem.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
