/*
 * Shows the same track dialog as Radio3362$16 without a lookup result: only title and description
 * come from the AudioItem and the other fields are blanked, and access$5400 runs before the fields
 * are set rather than after.
 */
package com.mivorio.dev130378.app146353;

final class Radio3362$17 implements Runnable {
	final Radio3362 radio;
	final AudioItem audioItem;

	Radio3362$17(Radio3362 radio, AudioItem audioitem) {
		this.radio = radio;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio3362.access$5200(radio);
		Radio3362.access$5400(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio3362.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
