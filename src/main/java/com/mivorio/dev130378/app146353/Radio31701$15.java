/*
 * Listens for stream-info resolution of one audio item, passing a resolved result together with
 * that item to Radio31701.
 */
package com.mivorio.dev130378.app146353;

import com.mivorio.dev130378.app146353.StreamInfoTask.DownloadListener2;

final class Radio31701$15 implements DownloadListener2 {
	final Radio31701 radio;
	final AudioItem item;
	
	Radio31701$15(
			final Radio31701 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onItemResolved(ShoutcastInfo info) {
		Radio31701.access$3100(radio, item, info);
	}

	@Override
	public final void onResolveFailed(
			final String badHtml,
			final int responseCode)
	{
		// Only codes -3 and -1 store badHtml; any other failure leaves lastBadHtml unchanged.
		if (responseCode == -3 ||
				responseCode == -1)
		{
			radio.lastBadHtml = badHtml;
		}
	}
}
