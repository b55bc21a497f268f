/*
 * Closes the activity's dialog with id 3 and shows a toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    Radio31703 activity;

    TrackInfoErrorRunnable( Radio31703 activity ) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        {
            activity.removeDialog( 3 );
            Toast.makeText( activity, R.string.unable_to_get_track_info, 1 ).show();
        }

        return;
    }
}
