/*
 * Takes the result of a track-info lookup for one AudioItem, copies it into the info fields of the
 * Radio3365 activity and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146353;

final class Radio3365TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio3365 outer;
    final AudioItem item;

    Radio3365TrackInfoCallback(Radio3365 radio3365, AudioItem audioitem)
    {
        this.outer = radio3365;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.outer.removeDialog(3);
        this.outer.dismissLoadingState();
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and genre become empty strings
        // rather than null, while the title always comes from the item.
        if (trackinfo != null)
        {
            this.outer.infoArtist = trackinfo.artist;
            this.outer.infoAlbum = trackinfo.album;
            this.outer.infoGenre = trackinfo.genre;
        } else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is never taken from the lookup result and is always cleared.
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        this.outer.applyTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoView();
        this.outer.showDialog(2);
    }
}
