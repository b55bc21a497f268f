/*
 * Forwards stream info for the captured track to Radio31702.showTrackInfo. It stores the error
 * text in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev130378.app146353;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
	final Radio31702 radio;
	final AudioItem val$track;

	TrackInfoDownloadListener(Radio31702 radio, AudioItem audioitem)
	{
		this.radio = radio;
		val$track = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo streaminfo)
	{
		Radio31702.showTrackInfo(radio, val$track, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
