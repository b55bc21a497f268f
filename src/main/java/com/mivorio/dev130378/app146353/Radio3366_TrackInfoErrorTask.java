/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3366_TrackInfoErrorTask implements Runnable {
    private final Radio3366 owner;

    Radio3366_TrackInfoErrorTask(final Radio3366 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
