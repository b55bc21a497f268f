/*
 * Fills the track-info fields of a Radio71072 when track details arrive, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the AudioItem, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev130378.app146353;

final class ShowTrackInfoCallback
    implements TrackInfoCallback {

    final Radio71072 radio;
    final AudioItem item;

    ShowTrackInfoCallback(Radio71072 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio71072.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo is handled as missing details: artist, album and year are set empty
        // instead of failing.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71072.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio71072.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
