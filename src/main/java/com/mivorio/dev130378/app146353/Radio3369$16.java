/*
 * Track info listener that removes dialog 3, fills the owner's track info fields from the
 * retrieved TrackInfo and the audio item, refreshes the views, prepares the dialog and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app146353;

// Shows the track info dialog once the track info has been retrieved
final class Radio3369$16
	implements TrackInfoListener {

	final AudioItem item;

	final Radio3369 owner;	

	Radio3369$16(Radio3369 radio3369, AudioItem audioitem)
	{
		super();
		owner = radio3369;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoRetrieved(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
        Radio3369.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio3369.refreshTrackInfoViews(owner);
		owner.trackInfoShowing = true;
        Radio3369.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
	}
}
