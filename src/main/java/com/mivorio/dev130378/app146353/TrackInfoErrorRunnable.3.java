/*
 * Removes dialog 3 from the Radio3371 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio3371 radio;

    TrackInfoErrorRunnable(Radio3371 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
