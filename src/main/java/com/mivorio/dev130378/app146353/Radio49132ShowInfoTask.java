/*
 * Shows info built only from the item's own title and description: it clears artist, year, album
 * and comment, refreshes the text, marks info ready, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app146353;

final class Radio49132ShowInfoTask implements Runnable {
	final Radio49132 outer;
	final AudioItem item;
	
	Radio49132ShowInfoTask(Radio49132 o, AudioItem i) { 
		outer = o; 
		item = i; 
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.cancelInfoRequest();
		outer.refreshPlayerState();
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoYear = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateInfoText();
		outer.infoReady = true;
		outer.showDialog(2);		
	}
}
