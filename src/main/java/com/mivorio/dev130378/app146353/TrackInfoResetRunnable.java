/*
 * Closes dialog 3 and shows dialog 2 with only the audio item's title and description filled in,
 * leaving artist, album, year and Shoutcast empty.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoResetRunnable implements Runnable {
    Radio31703 activity;
    AudioItem audioItem;

    TrackInfoResetRunnable( Radio31703 activity, 
                            AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        {
            activity.removeDialog( 3 );
            activity.clearTrackInfo();
            // The state is saved right after clearTrackInfo, before these fields and
            // showingTrackInfo are set, whereas TrackInfoLoadCallback saves after filling them.
            activity.saveTrackInfoState();
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog( 2 );
        }

        return;
    }
}
