package com.mivorio.dev130378.app146353;

import android.widget.Toast;

/** Hides the progress dialog and reports that the track info is unavailable. */
final class Radio3367$18 implements Runnable {
    final Radio3367 radio;

    Radio3367$18(Radio3367 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure message is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
