/*
 * A Runnable that fills the track-info fields of a Radio71072 from the AudioItem alone, with
 * artist, album, year and shoutcast set empty, then shows dialog 2. Unlike ShowTrackInfoCallback,
 * it calls access$5400 before setting the fields.
 */
package com.mivorio.dev130378.app146353;

final class ShowTrackInfoRunnable
    implements Runnable {

    final Radio71072 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio71072 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio71072.access$5200(this.radio);
        Radio71072.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71072.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
