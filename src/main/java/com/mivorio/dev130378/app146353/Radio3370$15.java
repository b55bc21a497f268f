/*
 * Listens for the Shoutcast info download of one AudioItem and passes the result to Radio3370,
 * storing the error text for codes -1 and -3.
 */
package com.mivorio.dev130378.app146353;

final class Radio3370$15 implements ShoutcastInfoDownloader.DownloadListener2
{
	final Radio3370 radio;
	final AudioItem item;

	Radio3370$15(Radio3370 radio3370, AudioItem audioitem)
	{
		radio = radio3370;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastinfo)
	{
		Radio3370.access$3100(radio, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other code is ignored and leaves streamInfoError unchanged.
		switch(i)
		{
			case -3:
				// Fall through
			case -1:
			{
				radio.streamInfoError = s;
				break;
			}
		}
	}
}
