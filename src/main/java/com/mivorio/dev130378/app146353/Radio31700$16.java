/*
 * Listener for track-info results that closes dialog 3, fills the owner's track-info fields from
 * the result and the audio item, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio31700$16 implements
		TrackInfoTask.Listener {
	
	final Radio31700 owner;
	
	final AudioItem item;

	Radio31700$16(Radio31700 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {

		// Close dialog 3 before showing the track info dialog
		owner.removeDialog(3);

		// Prepare the track info dialog
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// The title argument only takes part in this test; the displayed title always comes from
		// the item. Any non-null value copies artist, album and year as given, nulls included.
		if (title != null || album != null || artist != null || year != null) {
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Update the views
		owner.refreshTrackInfoViews();

		// Show the dialog
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
