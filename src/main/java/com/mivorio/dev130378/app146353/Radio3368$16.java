/*
 * Shows track info for one audio item: removes dialog 3, fills Radio3368's fields from the lookup
 * result and the item, then shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio3368$16 implements TrackInfoCallback {
	final Radio3368 radio;

	Radio3368$16(Radio3368 radio3368, AudioItem item) {
		 super();
		this.radio = radio3368;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoFields();
		radio.trackInfoTitle = item.title;
		// A null lookup result leaves artist, album and year as empty strings; title and
		// description always come from the item.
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
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
