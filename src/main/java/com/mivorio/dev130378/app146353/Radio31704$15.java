/*
 * Passes stream info for one AudioItem to Radio31704, first saving the item's URI as
 * lastFailedHtml when the result is null.
 */
package com.mivorio.dev130378.app146353;

final class Radio31704$15
implements StreamInfoTask.Listener {

	final Radio31704 radio;
	final AudioItem item;


	Radio31704$15(Radio31704 radio31704, AudioItem audioitem) {
		super();
		radio = radio31704;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo loadresult) {
		if (loadresult == null) onStatus(item.uri, -1); // no status page: the stream is remembered
		radio.onInternetTrackInfoReceived(item, loadresult);
	}

	public final void onStatus(String s, int i) {
		// Only codes -1 and -3 overwrite lastFailedHtml; any other code is ignored.
		if (i == -1 || i == -3) {
			radio.lastFailedHtml = s;
		}
	}
}
