package com.mivorio.dev130378.app146353;

/**
 * Audio25858's listener for the tags of an asset or remote file. It clears the pending fetch, so a
 * later rotation does not restart it, closes the "getting track info" dialog and shows the track
 * info dialog with the tags; a missing title falls back to the item's.
 */
class TrackInfoCallback implements TrackInfoTask.Listener {
    private final Audio25858 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio25858 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(String title, String album, String artist, String year) {
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.removeDialog(Audio25858.DIALOG_GETTING_INFO);
        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        activity.trackInfoAlbum = album;
        activity.trackInfoArtist = artist;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio25858.DIALOG_ITEM_INFO);
    }
}
