/*
 * Callback that fills the owner's track info fields from the item and the received info, then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio3366_TrackInfoHandler implements TrackInfoCallback {
    private final Radio3366 owner;
    private final AudioItem item;

    Radio3366_TrackInfoHandler(final Radio3366 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo info) {
        owner.removeDialog(3);
        Radio3366.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank rather than failing.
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
        Radio3366.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Called here after the views are updated; Radio3366_ShowTrackInfoTask calls it before
        // filling the fields.
        Radio3366.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
