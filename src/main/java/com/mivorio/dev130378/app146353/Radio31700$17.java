package com.mivorio.dev130378.app146353;

/**
 * Shows the track info dialog with only the item's own title and description, without any lookup.
 */
final class Radio31700$17 implements Runnable {
	
	final Radio31700 owner;
	
	final AudioItem item;

	Radio31700$17(Radio31700 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		// Close dialog 3 before showing the track info dialog
		owner.removeDialog(3);

		// Prepare the track info dialog
		owner.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled; refreshTrackInfoViews below
		// pushes the new values to the views.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Update the views
		owner.refreshTrackInfoViews();

		// Show the dialog
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
