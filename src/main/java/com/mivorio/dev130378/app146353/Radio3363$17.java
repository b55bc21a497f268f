/*
 * Shows dialog 2 for one audio item with only its title and description, after removing dialog 3.
 */
package com.mivorio.dev130378.app146353;

final class Radio3363$17 implements Runnable
{
    final Radio3363 radio;
    final AudioItem val$a;
    
    Radio3363$17(final Radio3363 radio, final AudioItem val$a) {
        super();
        this.radio = radio;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio3363.access$5200(this.radio);
        Radio3363.access$5400(this.radio);
        this.radio.infoItemTitle = this.val$a.title;
        // Empty strings overwrite the track, artist, album and details fields so the dialog shows
        // nothing left from a previous item.
        this.radio.infoTrackTitle = "";
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoDetails = "";
        this.radio.infoItemDescription = this.val$a.description;
        Radio3363.access$5000(this.radio);
        this.radio.infoReady = true;
        this.radio.showDialog(2);
    }
}
