package com.mivorio.dev130378.app146353;

/**
 * Posted by Audio25858 when the "getting track info" dialog is shown with no track to fetch, for
 * example after the process was restored without one: it closes that dialog.
 */
class TrackInfoDialogCloser implements Runnable {
    private final Audio25858 activity;

    TrackInfoDialogCloser(Audio25858 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio25858.DIALOG_GETTING_INFO);
    }
}
