/*
 * Fills Radio31701's track-info fields for one audio item from its own title and description only,
 * blanking artist, album, year and the shoutcast field, then shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev130378.app146353;

final class Radio31701$17 implements Runnable {
	final Radio31701 radio;
	final AudioItem item;
	
	Radio31701$17(
			final Radio31701 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio31701.access$5200(radio);

		Radio31701.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio31701.access$5000(radio);
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
