/*
 * Callback for one AudioItem that fills Radio3361's track-info fields when track info arrives,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio3361$16 implements TrackInfoCallback {
	final Radio3361 radio;
	final AudioItem item;
	
	Radio3361$16(Radio3361 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo fromTrackInfo) {
		radio.removeDialog(3);
        Radio3361.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (fromTrackInfo != null) {
            radio.trackInfoArtist = fromTrackInfo.artist;
            radio.trackInfoAlbum = fromTrackInfo.album;
            radio.trackInfoYear = fromTrackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The title and description always come from the item, and the shoutcast field is always
        // cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio3361.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio3361.access$5400(radio);
        radio.showDialog(2);
	}
}
