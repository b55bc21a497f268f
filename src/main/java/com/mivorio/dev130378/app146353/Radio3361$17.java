/*
 * Replaces dialog 3 with dialog 2 for one AudioItem, filling Radio3361's track-info fields from
 * the item's title and description only and clearing artist, album, year and the shoutcast field.
 */
package com.mivorio.dev130378.app146353;

final class Radio3361$17 implements Runnable {
	final Radio3361 radio;
	final AudioItem item;
	
	Radio3361$17(Radio3361 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio3361.access$5200(radio);
        Radio3361.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio3361.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
