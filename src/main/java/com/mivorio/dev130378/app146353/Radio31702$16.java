package com.mivorio.dev130378.app146353;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio31702 this$0;
	final AudioItem val$track;

	TrackInfoLoadedCallback(Radio31702 this0, AudioItem audioitem)
	{
		this$0 = this0;
		val$track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before the track info dialog 2 opens.
		this$0.removeDialog(3);
		Radio31702.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$track.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		Radio31702.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Radio31702.savePosition(this$0);
		this$0.showDialog(2);
	}
}
