/*
 * Shows dialog 2 without any lookup result. Title and description come from the captured track and
 * all other info fields are blank; here the position is saved before those fields are filled.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoDefaultRunnable implements Runnable
{
	final Radio31702 radio;
	final AudioItem val$track;

	TrackInfoDefaultRunnable(Radio31702 radio, AudioItem audioitem)
	{
		this.radio = radio;
		val$track = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio31702.resetTrackInfo(radio);
		Radio31702.savePosition(radio);
		radio.trackInfoTitle = val$track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$track.description;
		Radio31702.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
