/*
 * Passes a stream-info download outcome for one audio item back to Radio3368, which displays any
 * loaded info.
 */
package com.mivorio.dev130378.app146353;

final class Radio3368$15 implements StreamInfoTask.DownloadListener2 {
	final Radio3368 radio;

	Radio3368$15(Radio3368 radio3368, AudioItem item) {
		 super();
		this.radio = radio3368;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadFailed(String result, int error) {
		// Codes -3 and -1 store result in lastBadHtml; all other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			radio.lastBadHtml = result;
			return;
		case -2:
		case 0:
			return;
		}
	}
}
