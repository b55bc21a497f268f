package com.mivorio.dev130378.app146353;

/**
 * Download listener for stream info; it shows Shoutcast details for the given item.
 */
final class Radio31700$15 implements
		StreamInfoTask.Listener {
	
	final Radio31700 owner;
	
	final AudioItem item;

	Radio31700$15(Radio31700 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(ShoutcastInfo info) {
		if (info == null) onFailure(item.uri, -1); // no status page: the stream is remembered
		owner.showTrackInfo(item, info);
	}

	public final void onFailure(String html, int reason) {
		// Only these two failure codes keep the returned text
		switch (reason) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
