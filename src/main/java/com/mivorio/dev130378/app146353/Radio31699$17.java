/*
 * Shows track info for an audio item using only its title and description, with artist, album,
 * year and Shoutcast blanked, after removing dialog 3. The display update runs right after
 * clearing and before the new fields are set, unlike the TrackInfo callback, and dialog 2 is shown
 * last.
 */
package com.mivorio.dev130378.app146353;

final class Radio31699$17 implements Runnable {
    final /* synthetic */ Radio31699 outer;
    final /* synthetic */ AudioItem item;

    Radio31699$17(final Radio31699 radio, final AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio31699.clearTrackInfo(this.outer);
        Radio31699.updateTrackDisplay(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Radio31699.prepareTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
