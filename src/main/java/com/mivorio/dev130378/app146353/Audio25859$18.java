/*
 * Shows track info with no fetched data: only the item's title and description are filled, and
 * every other field is set to an empty string.
 */
package com.mivorio.dev130378.app146353;

final class Audio25859$18
implements Runnable
{

    final Audio25859 owner;
    final AudioItem item;

    Audio25859$18(Audio25859 audio25859, AudioItem audioitem)
    {
        owner = audio25859;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // The reset runs here before the fields are assigned, while the TrackInfo listener resets
        // after refreshing the views.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
