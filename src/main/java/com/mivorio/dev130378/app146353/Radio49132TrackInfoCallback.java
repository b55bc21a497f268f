/*
 * Fills the outer object's info fields from a track info result plus the item's title and
 * description, then shows dialog 2. If all four values are null, artist, year and album become
 * empty strings; otherwise they pass through as given, so a single null can still reach them.
 */
package com.mivorio.dev130378.app146353;

final class Radio49132TrackInfoCallback implements TrackInfoTask.Listener {
	final Radio49132 outer;
	final AudioItem item;
	
	Radio49132TrackInfoCallback(Radio49132 o, AudioItem i) { 
		outer = o; 
		item = i; 
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		outer.removeDialog(3);
		
		outer.cancelInfoRequest();
		
		outer.infoTitle = item.title;
		if (title != null || album != null || artist != null || year != null) {
			outer.infoArtist = artist;
			outer.infoYear = year;
			outer.infoAlbum = album;
		} else {
			outer.infoArtist = "";
			outer.infoYear = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateInfoText();

		outer.infoReady = true;
		
		outer.refreshPlayerState();
		outer.showDialog(2);
	}
}
