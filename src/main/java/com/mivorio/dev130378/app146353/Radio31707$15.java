/*
 * Receives download events for an AudioItem on behalf of Radio31707, passing the finished
 * LoadResult to showTrackInfo.
 */
package com.mivorio.dev130378.app146353;

final class Radio31707$15
	implements Fetcher.DownloadListener2
{

	final Radio31707 radio;
	final AudioItem item;

	Radio31707$15(Radio31707 _radio, AudioItem audioitem)
	{
		super();
		radio = _radio;
		item = audioitem;
	}

	@Override
	public final void onDownloadFinished(LoadResult reslt)
	{
		radio.showTrackInfo(item, reslt);
	}

	@Override
	public final void onFileResult(String s, int i)
	{
		// Only result codes -3 and -1 store the string in lastBadHtml; other codes are ignored.
		if(i == -3 || i == -1)
		{
			radio.lastBadHtml = s;
		}
	}
}
