package com.mivorio.dev130378.app146353;

/**
 * Posted by Audio25858 when an asset's tags cannot be read: the track info dialog shows what the
 * playlist knows about the track, its title and description.
 */
class TrackInfoErrorNotifier implements Runnable {
    private final Audio25858 activity;
    private final AudioItem item;

    TrackInfoErrorNotifier(Audio25858 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.showTrackInfo(item, null);
    }
}
