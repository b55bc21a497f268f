/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio31705 radio;

    TrackInfoErrorRunnable(Radio31705 radio31705) {
        radio = radio31705;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
