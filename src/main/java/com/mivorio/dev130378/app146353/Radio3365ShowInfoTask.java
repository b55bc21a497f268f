/*
 * Runnable that shows dialog 2 with info for an AudioItem built only from the item itself, after
 * removing dialog 3 and ending the loading state on the Radio3365 activity.
 */
package com.mivorio.dev130378.app146353;

final class Radio3365ShowInfoTask implements Runnable {

    final Radio3365 outer; final AudioItem item;

    Radio3365ShowInfoTask(Radio3365 radio3365, AudioItem audioitem)
    {
        this.outer = radio3365;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.dismissLoadingState();
        this.outer.refreshTrackInfoView();
        // Title and URL come from the item; artist, album, genre and comment are overwritten with
        // empty strings so values left from an earlier track are not shown.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        this.outer.applyTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
