/*
 * Fills the activity's track-info fields for one audio item, then closes dialog 3 and shows dialog
 * 2. Title and description always come from the audio item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null, and the Shoutcast field is always cleared
 * before the views are updated and the state is saved.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    Radio31703 activity;
    AudioItem audioItem;

    TrackInfoLoadCallback( Radio31703 activity, 
                           AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        {
            activity.removeDialog( 3 );
            activity.clearTrackInfo();
            activity.trackInfoTitle = audioItem.title;
            if( trackInfo != null ) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.saveTrackInfoState();
            activity.showDialog( 2 );
        }

        return;
    }
}
