/*
 * Fills the owner's track-info fields from one AudioItem plus an optional TrackInfo, then opens
 * the track-info dialog.
 */
package com.mivorio.dev130378.app146353;

final class Audio25859$17
implements TrackInfoListener
{

    final Audio25859 owner;
    final AudioItem item;

    Audio25859$17(Audio25859 audio25859, AudioItem audioitem)
    {
        owner = audio25859;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier item remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every trackInfo field is assigned before the views refresh; the showing flag, the reset
        // and the dialog come after.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
