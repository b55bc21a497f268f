package com.mivorio.dev130378.app146353;

final class Radio3370$16 implements TrackInfoCallback
{
	final Radio3370 this$0;
	final AudioItem item;

	Radio3370$16(Radio3370 radio3370, AudioItem audioitem)
	{
		this$0 = radio3370;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is dismissed before dialog 2 shows the info.
		this$0.removeDialog(3);
		Radio3370.access$5200(this$0);
		this$0.infoItemTitle = item.title;
		// A null result still opens the dialog, with the item's title and URL but empty track
		// fields.
		if(trackinfo != null)
		{
			this$0.infoTitle = trackinfo.title;
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
		} else
		{
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoItemUrl = item.url;
		Radio3370.access$5000(this$0);
		// The info is marked ready before the dialog is shown, so the dialog finds its fields
		// filled.
		this$0.infoReady = true;
		Radio3370.access$5400(this$0);
		this$0.showDialog(2);
	}
}
