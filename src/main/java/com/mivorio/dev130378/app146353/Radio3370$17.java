/*
 * Shows dialog 2 for an AudioItem with no track details: the title and URL come from the item, and
 * every track field is blank.
 */
package com.mivorio.dev130378.app146353;

final class Radio3370$17 implements Runnable
{
	final Radio3370 radio;
	final AudioItem item;

	Radio3370$17(Radio3370 radio3370, AudioItem audioitem)
	{
		radio = radio3370;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio3370.access$5200(radio);
		Radio3370.access$5400(radio);
		radio.infoItemTitle = item.title;
		radio.infoTitle = "";
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoItemUrl = item.url;
		Radio3370.access$5000(radio);
		radio.infoReady = true;
		radio.showDialog(2);
	}
}
