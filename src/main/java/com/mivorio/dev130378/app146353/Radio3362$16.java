/*
 * Once a track lookup completes, closes dialog 3, fills the radio's trackInfo fields and opens
 * dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio3362$16 implements TrackInfoCallback {

	final Radio3362 radio;
	final AudioItem audioItem;

	Radio3362$16(Radio3362 radio, AudioItem audioitem) {
		this.radio = radio;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio3362.access$5200(radio);
		radio.trackInfoTitle = audioItem.title;
		// A null TrackInfo blanks artist, album and year; title and description always come from
		// the AudioItem, and the Shoutcast field is always cleared.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio3362.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio3362.access$5400(radio);
		radio.showDialog(2);

	}
}
