/*
 * Removes dialog 3, fills the radio's track info fields and shows dialog 2. Title and description
 * come from the captured track. Artist, album and year come from the result, or are empty strings
 * when the result is null, and the position is saved before the dialog opens.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio31702 radio;
	final AudioItem val$track;

	TrackInfoLoadedCallback(Radio31702 radio, AudioItem audioitem)
	{
		this.radio = radio;
		val$track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio31702.resetTrackInfo(radio);
		radio.trackInfoTitle = val$track.title;
		if (trackinfo != null)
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
		radio.trackInfoDescription = val$track.description;
		Radio31702.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio31702.savePosition(radio);
		radio.showDialog(2);
	}
}
