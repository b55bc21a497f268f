/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio71071$18 implements Runnable {
    final Radio71071 radio;
    
    Radio71071$18(Radio71071 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
