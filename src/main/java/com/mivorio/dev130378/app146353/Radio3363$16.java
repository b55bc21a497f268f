/*
 * Fills the info fields of a Radio3363 instance from a track info lookup for one audio item, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio3363$16 implements TrackInfoCallback
{
    final Radio3363 radio;
    final AudioItem val$a;
    
    Radio3363$16(final Radio3363 radio, final AudioItem val$a) {
        super();
        this.radio = radio;
        this.val$a = val$a;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio3363.access$5200(this.radio);
        this.radio.infoItemTitle = this.val$a.title;
        // A null result still opens the dialog, with empty track, artist and album fields so no
        // values from an earlier lookup remain.
        if (trackInfo != null) {
            this.radio.infoTrackTitle = trackInfo.title;
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
        }
        else {
            this.radio.infoTrackTitle = "";
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
        }
        this.radio.infoDetails = "";
        this.radio.infoItemDescription = this.val$a.description;
        Radio3363.access$5000(this.radio);
        // infoReady is set only after every field is filled, before dialog 2 opens.
        this.radio.infoReady = true;
        Radio3363.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
