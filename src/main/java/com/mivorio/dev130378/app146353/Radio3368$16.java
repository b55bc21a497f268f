package com.mivorio.dev130378.app146353;

/**
 * Fills the track info dialog from the track info lookup for one item, using empty fields when no
 * info is returned.
 */
final class Radio3368$16 implements TrackInfoCallback {
	final Radio3368 this$0;

	Radio3368$16(Radio3368 radio3368, AudioItem item) {
		 super();
		this.this$0 = radio3368;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this$0.clearTrackInfoFields();
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The track info is not from a Shoutcast stream, so the Shoutcast field is left blank.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
