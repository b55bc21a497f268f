/*
 * Runnable that replaces dialog 3 with track info dialog 2 for an item when no metadata was
 * fetched. Title and description come from the item, the other fields are blanked, and the views
 * are refreshed before the dialog is shown.
 */
package com.mivorio.dev130378.app146353;

final class Radio3366_ShowTrackInfoTask implements Runnable {
    private final Radio3366 owner;
    private final AudioItem item;

    Radio3366_ShowTrackInfoTask(final Radio3366 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio3366.resetTrackInfo(owner);
        Radio3366.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Pushes the fields set above into the dialog views, so it must follow the assignments.
        Radio3366.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
