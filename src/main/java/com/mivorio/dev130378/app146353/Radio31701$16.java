/*
 * Fills the track-info fields of Radio31701 for one audio item when its lookup completes, then
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146353;

final class Radio31701$16 implements TrackInfoCallback {
	final Radio31701 radio;
	final AudioItem item;
	
	Radio31701$16(
			final Radio31701 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);

		Radio31701.access$5200(radio);

		radio.trackInfoTitle = item.title;

		// A null info still shows the dialog, with artist, album and year blanked so values from
		// an earlier item don't remain.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio31701.access$5000(radio);
		radio.showingTrackInfo = true;

		Radio31701.access$5400(radio);
		radio.showDialog(2);
	}
}
