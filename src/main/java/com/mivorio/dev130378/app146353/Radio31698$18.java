/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio31698$18 implements Runnable {
    final Radio31698 radio;

    Radio31698$18(Radio31698 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
