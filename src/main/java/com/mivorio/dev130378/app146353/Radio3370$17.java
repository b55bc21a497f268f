package com.mivorio.dev130378.app146353;

final class Radio3370$17 implements Runnable
{
	final Radio3370 this$0;
	final AudioItem item;

	Radio3370$17(Radio3370 radio3370, AudioItem audioitem)
	{
		this$0 = radio3370;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that opens the info dialog with only the item's title and URL.
		this$0.removeDialog(3);
		Radio3370.access$5200(this$0);
		Radio3370.access$5400(this$0);
		this$0.infoItemTitle = item.title;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoItemUrl = item.url;
		Radio3370.access$5000(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
