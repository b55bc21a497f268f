/*
 * As a Runnable, shows dialog 2 holding only the AudioItem's title and description, with artist,
 * album, year and the shoutcast field blank, after removing dialog 3.
 */
package com.mivorio.dev130378.app146353;

final class Radio31707$17
    implements Runnable
{

	final Radio31707 radio;
	final AudioItem item;

	Radio31707$17(Radio31707 _radio, AudioItem audioitem)
	{
		super();
		radio = _radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, whereas Radio31707$16
		// calls it after refreshTrackInfoViews.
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
