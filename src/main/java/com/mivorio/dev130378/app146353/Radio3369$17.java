/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the audio item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev130378.app146353;

// Shows the track info dialog with only the audio item's own details
final class Radio3369$17
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
        Radio3369.clearTrackInfo(owner);
        Radio3369.prepareTrackInfoDialog(owner);
        // Here the fields are set after prepareTrackInfoDialog, and refreshTrackInfoViews runs
        // once they are all set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
    	Radio3369.refreshTrackInfoViews(owner);
    	owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    final Radio3369 owner;

    final AudioItem item;

    Radio3369$17(Radio3369 radio3369, AudioItem audioitem)
    {
        super();
    	owner = radio3369;
    	item = audioitem;
    }
	
}
