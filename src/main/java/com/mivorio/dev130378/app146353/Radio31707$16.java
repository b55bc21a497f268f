/*
 * Fills the track-info fields of Radio31707 when track info for an AudioItem arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev130378.app146353;

final class Radio31707$16
	implements TrackInfoListener
{

	final Radio31707 radio;
	final AudioItem item;

	Radio31707$16(Radio31707 _radio, AudioItem audioitem)
	{
		super();
		radio = _radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings instead of null.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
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
