package com.mivorio.dev130378.app146353;

final class Radio31704$16
implements TrackInfoListener {

	final Radio31704 radio;
	final AudioItem item;


	Radio31704$16(Radio31704 radio31704, AudioItem audioitem) {
		super();
		radio = radio31704;
		item = audioitem;
	}

	/**
	 * Fills the track info fields from the received info, or blanks them when it is null, then
	 * shows dialog 2.
	 */
	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio31704.access$5200(radio);
		// Title and description always come from the item, never from the received track info.
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// There is no shoutcast text for this source, so it is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio31704.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio31704.access$5400(radio);
		radio.showDialog(2);
	}
}
