/*
 * Dismisses dialog 3 on Radio3360 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev130378.app146353;

import android.widget.Toast;

final class Radio3360$18 implements Runnable {
	final Radio3360 radio;
    
    Radio3360$18(Radio3360 radio) {
    	this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
