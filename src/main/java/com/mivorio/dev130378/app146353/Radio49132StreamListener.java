/*
 * Forwards stream info for one item to the outer object; a null result first records the item's
 * URI as the error filename, and only error codes -3 and -1 store a filename.
 */
package com.mivorio.dev130378.app146353;

final class Radio49132StreamListener implements StreamInfoTask.Listener {
	final Radio49132 outer;
	final AudioItem item;
	
	Radio49132StreamListener(Radio49132 o, AudioItem i) { 
		outer = o; 
		item = i; 
	}
	
	@Override
	public final void onStreamInfo(ShoutcastInfo info) {
		if (info == null) onError(item.uri, -1);
		outer.onShoutcastInfo(item, info);
	}
	
	public final void onError(String filename, int error) {
		switch (error) {
		case -3:
		case -1:
			outer.errorFilename = filename;
			break;
		}
	}
}
