/*
 * Handles the track-info result for one AudioItem: it closes dialog 3, fills Radio3370's info
 * fields (blank when trackinfo is null), marks the info as ready and shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio3370$16 implements TrackInfoCallback
{
	final Radio3370 radio;
	final AudioItem item;

	Radio3370$16(Radio3370 radio3370, AudioItem audioitem)
	{
		radio = radio3370;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio3370.access$5200(radio);
		radio.infoItemTitle = item.title;
		if(trackinfo != null)
		{
			radio.infoTitle = trackinfo.title;
			radio.infoArtist = trackinfo.artist;
			radio.infoAlbum = trackinfo.album;
		} else
		{
			radio.infoTitle = "";
			radio.infoArtist = "";
			radio.infoAlbum = "";
		}
		// The comment field is always blank, whatever the trackinfo holds.
		radio.infoComment = "";
		radio.infoItemUrl = item.url;
		Radio3370.access$5000(radio);
		radio.infoReady = true;
		Radio3370.access$5400(radio);
		radio.showDialog(2);
	}
}
