package com.mivorio.dev130378.app146353;

/**
 * Shows the track info dialog with only the item's title and description, leaving all other fields
 * empty.
 */
final class Radio3368$17 implements Runnable {
	final Radio3368 this$0;

	Radio3368$17(Radio3368 radio3368, AudioItem item) {
		 super();
		this.this$0 = radio3368;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoFields();
		// The dialog is prepared before its fields are set here; refreshTrackInfoViews then
		// updates the views.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
