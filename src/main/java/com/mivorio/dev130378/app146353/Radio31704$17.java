/*
 * Shows track info for one AudioItem with just its title and description, blanking the other
 * fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio31704$17
implements Runnable {

	final Radio31704 radio;
	final AudioItem item;


	Radio31704$17(Radio31704 radio31704, AudioItem audioitem) {
		super();
		radio = radio31704;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
