/*
 * Fills the outer activity's track fields from one audio item and its looked-up TrackInfo, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item, and artist, album
 * and year come from trackInfo or are blank when the lookup returned null. The Shoutcast field is
 * cleared, and the display updates only after prepareTrackInfo runs and the flag is set.
 */
package com.mivorio.dev130378.app146353;

final class Radio31699$16 implements TrackInfoCallback {
    final /* synthetic */ Radio31699 outer;
    final /* synthetic */ AudioItem item;

    Radio31699$16(final Radio31699 radio, final AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio31699.clearTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Radio31699.prepareTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        Radio31699.updateTrackDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
