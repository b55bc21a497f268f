/*
 * A Runnable that removes dialog 3 from the Radio71072 context and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {

    final Radio71072 radio;

    TrackInfoErrorRunnable(Radio71072 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
