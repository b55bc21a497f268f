/*
 * Listener for one AudioItem that hands downloaded ShoutcastInfo, with the item, to
 * Radio3361.access$3100, and keeps the error text in lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev130378.app146353;

final class Radio3361$15 implements StreamInfoTask.DownloadListener2 {
	final Radio3361 radio;
	final AudioItem item;
	
	Radio3361$15(Radio3361 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		Radio3361.access$3100(radio, item, shoutcastInfo);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}
