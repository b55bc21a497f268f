/*
 * Shows the track-info dialog for one audio item without lookup data: title and description come
 * from the item, and the other fields are blank.
 */
package com.mivorio.dev130378.app146353;

final class Radio3368$17 implements Runnable {
	final Radio3368 radio;

	Radio3368$17(Radio3368 radio3368, AudioItem item) {
		 super();
		this.radio = radio3368;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoFields();
		// Unlike Radio3368$16, the dialog is prepared before the fields are filled.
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
