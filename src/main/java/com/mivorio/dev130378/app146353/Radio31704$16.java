/*
 * Takes looked-up track details for one AudioItem, fills Radio31704's track-info fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio31704$16
implements TrackInfoTask.Listener {

	final Radio31704 radio;
	final AudioItem item;


	Radio31704$16(Radio31704 radio31704, AudioItem audioitem) {
		super();
		radio = radio31704;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// If even one value is non-null, all four are copied as they are, so some may stay null;
		// only when all are null do artist, album and year become empty strings.
		if (title != null || album != null || artist != null || year != null) {
			radio.trackInfoArtist = artist;
			radio.trackInfoAlbum = album;
			radio.trackInfoYear = year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
